package app.listeners;

/**
 * Marks the Plus screen's "hidden" button in its list of button targets: that button toggles the
 * observation's hidden flag in place instead of opening a screen.
 */
public final class HiddenToggleActivity {
}
