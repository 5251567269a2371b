package app.sync;

/**
 * Marks a screen that the trace service may hold and call back once its first position is stored.
 */
public interface ActivityRef {
}
