/*
 * Many aliases lead into five level methods: d, info, warn, error and trace. These call Log.d,
 * Log.i, Log.w, Log.e and Log.v. Each message goes through String.valueOf, so a null message is
 * logged as the text null.
 */
package logging;

import android.util.Log;

/**
 * The app's log: every name the code calls writes one line to android.util.Log at its level. The
 * one-argument forms use the app's tag.
 */
public final class AppLog {
    /**
     * Used by the one-argument forms debug, info, log and warn. error and trace have no
     * one-argument form, so their callers always pass a tag.
     */
    public static final String TAG = "Drareren";

    /**
     * debug, logTag and logEvent all end here at the debug level, with the tag passed on exactly
     * as given.
     */
    public static void d(String tag, String message) { Log.d(tag, String.valueOf(message)); }
    public static void debug(String message) { d(TAG, message); }
    public static void debug(String tag, String message) { d(tag, message); }
    public static void logTag(String tag, String message) { d(tag, message); }
    public static void logEvent(String tag, String message) { d(tag, message); }

    /**
     * info, log and logInfo all end here, so log writes at the info level rather than the debug
     * level.
     */
    public static void info(String tag, String message) { Log.i(tag, String.valueOf(message)); }
    public static void info(String message) { info(TAG, message); }
    public static void log(String message) { info(TAG, message); }
    public static void log(String tag, String message) { info(tag, message); }
    public static void logInfo(String tag, String message) { info(tag, message); }

    public static void warn(String tag, String message) { Log.w(tag, String.valueOf(message)); }
    public static void warn(String message) { warn(TAG, message); }
    public static void logWarning(String tag, String message) { warn(tag, message); }

    public static void error(String tag, String message) { Log.e(tag, String.valueOf(message)); }
    public static void logError(String tag, String message) { error(tag, message); }

    public static void trace(String tag, String message) { Log.v(tag, String.valueOf(message)); }
    public static void t(String tag, String message) { trace(tag, message); }
    public static void logTrace(String tag, String message) { trace(tag, message); }
}
