/*
 * One shared instance collects a user id and key-value pairs. recordException and its aliases
 * write one error line holding the user id, every current key and the stack trace, while the
 * one-argument log writes at the info level. All the two-argument aliases only store into
 * customKeys and never write anything on their own.
 */
package reporting;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import logging.AppLog;

/**
 * The app's crash-reporting wrapper. Crash reporting is an outside service, so this is a plain
 * stand-in: reports and messages go to the log through AppLog, and the custom keys are kept in a
 * map and written with every report.
 */
public final class ErrorReporter {
    public static final String TAG = "ErrorReporter";
    /**
     * Created when the class loads; getInstance always returns this same object.
     */
    public static final ErrorReporter instance = new ErrorReporter();

    /**
     * The synchronised wrapper guards each put and the printing of the map. Insertion order is
     * kept, so keys print in the order they were first set, and setting a key again replaces its
     * value in place.
     */
    public final Map<String, String> customKeys = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /**
     * null until setUserId is called, and written as the text null in reports until then.
     */
    public String userId;

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void recordException(Throwable throwable) {
        // The map prints as {key=value, ...} in insertion order, with the full stack trace on the
        // lines after it.
        AppLog.error(TAG, "user " + userId + ", keys " + customKeys + "\n" + Log.getStackTraceString(throwable));
    }

    public void report(Throwable throwable) { recordException(throwable); }
    public void reportException(Throwable throwable) { recordException(throwable); }
    public void logException(Throwable throwable) { recordException(throwable); }

    public void log(String message) {
        AppLog.info(TAG, message);
    }

    public void logMessage(String message) { log(message); }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    /**
     * Despite its name, this two-argument log stores a key instead of writing a message, as do all
     * the aliases below it.
     */
    public void log(String key, String value) { setCustomKey(key, value); }
    public void setKey(String key, String value) { setCustomKey(key, value); }
    public void report(String key, String value) { setCustomKey(key, value); }
    public void addInfo(String key, String value) { setCustomKey(key, value); }
    public void reportMessage(String key, String value) { setCustomKey(key, value); }
    public void reportError(String key, String value) { setCustomKey(key, value); }
    public void logError(String key, String value) { setCustomKey(key, value); }
}
