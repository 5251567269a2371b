/*
 * Static helpers that map small integer codes to fixed values or names, plus one that fills a list
 * with four entries. Each name lookup returns the text "null" for an unmatched code, except
 * indexToCode and kindName, which throw instead.
 */
package app.listeners;

import java.util.ArrayList;

public abstract class EnumLabels {

    /**
     * Returns the value unchanged when it lies between 1 and 4, throws otherwise.
     */
    public static int indexToCode(final int index) {
        if (index == 1) return 1;
        if (index == 2) return 2;
        if (index == 3) return 3;
        // Throwing null raises a NullPointerException, so any index outside 1 to 4, including 0,
        // fails here.
        if (index != 4) throw null;
        return 4;
    }

    public static void addFourEntries(final ArrayList list, final String value, final String value1, final String value2, final String value3) {
        // The entries are appended in argument order after whatever the list already holds.
        list.add(value);
        list.add(value1);
        list.add(value2);
        list.add(value3);
    }

    public static String kindName(final int kind) {
        if (kind == 1) {
            return "BASE";
        }
        // Codes other than 1 and 2 raise a NullPointerException.
        if (kind != 2)
            throw null;
        return "REALTIME";
    }

    public static String httpMethodName(final int kind) {
        if (kind == 1) return "HTTP_METHOD_UNKNOWN";
        if (kind == 2) return "GET";
        if (kind == 3) return "PUT";
        if (kind == 4) return "POST";
        if (kind == 5) return "DELETE";
        if (kind == 6) return "HEAD";
        if (kind == 7) return "PATCH";
        if (kind == 8) return "OPTIONS";
        if (kind == 9) return "TRACE";
        if (kind == 10) return "CONNECT";
        // An unmatched code, such as 0 or 11, yields the four-letter text "null", not a null
        // reference.
        return "null";
    }

    public static String overflowStrategyName(final int kind) {
        if (kind == 1) return "SUSPEND";
        if (kind == 2) return "DROP_OLDEST";
        if (kind == 3) return "DROP_LATEST";
        return "null";
    }

    public static String queueStateName(final int kind) {
        if (kind == 1) return "IDLE";
        if (kind == 2) return "QUEUING";
        if (kind == 3) return "QUEUED";
        if (kind == 4) return "RUNNING";
        return "null";
    }
}
