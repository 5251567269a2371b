/*
 * Holds integer codes for shortcut choices, map screens and mobile modes, and turns these
 * one-based codes into string resource ids, fixed names, zero-based indexes and long values. Each
 * converter tests its input against the known codes in order and throws NullPointerException for
 * any other value, zero included. The separate prefix helper copies the leading part of a shared
 * ten-element sequence.
 */
package ch.drareren.naturalist.util;

import ch.drareren.naturalist.R;

/**
 * Mappings of one-based choice values to names and resources.
 */
public abstract class ChoiceMappings {
    /**
     * Shortcut choice codes, read by shortcutChoiceLabelRes for a label resource and by
     * shortcutChoiceName for a fixed name.
     */
    public static final int SHORTCUT_CHOICE_NEW = 1;
    public static final int SHORTCUT_CHOICE_SAVE = 2;
    public static final int SHORTCUT_CHOICE_RENAME = 3;
    public static final int SHORTCUT_CHOICE_DELETE = 4;

    /**
     * Map screen codes for mapActivityName; the names returned do not always match these constant
     * names, e.g. MAP_ACTIVITY_SEGMENT yields "MAP_SHOW_ACTIVITY" and MAP_ACTIVITY_DOWNLOAD yields
     * "PREFERENCE_MAP_DOWNLOAD_MAP_ACTIVITY".
     */
    public static final int MAP_ACTIVITY_MAP = 1;
    public static final int MAP_ACTIVITY_SEGMENT = 2;
    public static final int MAP_ACTIVITY_DOWNLOAD = 3;
    public static final int MAP_ACTIVITY_SEGMENT_EDIT_FRAGMENT = 4;
    public static final int MAP_ACTIVITY_TWO_PANELS = 5;
    public static final int MAP_ACTIVITY_PLACE_PROTOCOL = 6;
    public static final int MAP_ACTIVITY_ADD_PLACE_WITH_RADIUS = 7;
    public static final int MAP_ACTIVITY_SET_NEW_LOCATION_PLACE = 8;

    /**
     * Mobile mode codes for mobileModeName, which returns each constant's own name as a string.
     */
    public static final int MOBILE_LIVE = 1;
    public static final int MOBILE_DELAYED = 2;
    public static final int MOBILE_FORM_LIVE = 3;
    public static final int MOBILE_FORM_DELAYED = 4;
    public static final int MOBILE_FORM_DELAYED_REALTIME = 5;
    public static final int MOBILE_FORM_DELAYED_REALTIME_MAP_EDITED = 6;

    /**
     * prefix copies from the start of this array, so its first elements decide what prefix
     * returns; the array is public and its elements can be written by any caller.
     */
    public static final int[] sequence = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

    /**
     * Only zero is rejected, by a NullPointerException thrown before the comparison; any other
     * value is compared as is, so matches(5, 2) is false and matches(7, 7) is true even outside a
     * known range.
     */
    public static boolean matches(int choice, int expected) {
        if (choice == 0) {
            throw new NullPointerException();
        }
        return choice == expected;
    }

    /**
     * Accepts only 1 and 2 and returns them unchanged; 0, 3 or any other value throws
     * NullPointerException.
     */
    public static int normalizeFlag(int storedValue) {
        if (storedValue == 1) {
            return 1;
        }
        if (storedValue == 2) {
            return 2;
        }
        throw new NullPointerException();
    }

    /**
     * Shifts 1..3 down by one into a long, e.g. index 2 gives 1L and index 3 gives 2L; every other
     * input throws.
     */
    public static long indexToLong(int index) {
        if (index == 1) {
            return 0L;
        }
        if (index == 2) {
            return 1L;
        }
        if (index == 3) {
            return 2L;
        }
        throw new NullPointerException();
    }

    /**
     * Returns the string resource id of the label for a shortcut choice code; an unknown code
     * throws NullPointerException.
     */
    public static int shortcutChoiceLabelRes(int choice) {
        if (choice == SHORTCUT_CHOICE_NEW) {
            return R.string.shortcut_choice_new;
        }
        if (choice == SHORTCUT_CHOICE_SAVE) {
            return R.string.shortcut_choice_save;
        }
        if (choice == SHORTCUT_CHOICE_RENAME) {
            return R.string.shortcut_choice_rename;
        }
        if (choice == SHORTCUT_CHOICE_DELETE) {
            return R.string.shortcut_choice_delete;
        }
        throw new NullPointerException();
    }

    /**
     * Fixed upper-case name per shortcut choice, e.g. 3 gives "RENAME"; unknown codes throw.
     */
    public static String shortcutChoiceName(int choice) {
        if (choice == SHORTCUT_CHOICE_NEW) {
            return "NEW";
        }
        if (choice == SHORTCUT_CHOICE_SAVE) {
            return "SAVE";
        }
        if (choice == SHORTCUT_CHOICE_RENAME) {
            return "RENAME";
        }
        if (choice == SHORTCUT_CHOICE_DELETE) {
            return "DELETE";
        }
        throw new NullPointerException();
    }

    public static String mapActivityName(int choice) {
        if (choice == MAP_ACTIVITY_MAP) {
            return "MAP_ACTIVITY";
        }
        if (choice == MAP_ACTIVITY_SEGMENT) {
            return "MAP_SHOW_ACTIVITY";
        }
        if (choice == MAP_ACTIVITY_DOWNLOAD) {
            return "PREFERENCE_MAP_DOWNLOAD_MAP_ACTIVITY";
        }
        if (choice == MAP_ACTIVITY_SEGMENT_EDIT_FRAGMENT) {
            return "MAP_SHOW_FRAGMENT";
        }
        if (choice == MAP_ACTIVITY_TWO_PANELS) {
            return "MAP_TWO_PANELS";
        }
        if (choice == MAP_ACTIVITY_PLACE_PROTOCOL) {
            return "MAP_PROTOCOL_PLACE";
        }
        if (choice == MAP_ACTIVITY_ADD_PLACE_WITH_RADIUS) {
            return "MAP_ADD_PLACE_RADIUS";
        }
        if (choice == MAP_ACTIVITY_SET_NEW_LOCATION_PLACE) {
            return "MAP_LOCATION_PLACE";
        }
        throw new NullPointerException();
    }

    public static String mobileModeName(int mode) {
        if (mode == MOBILE_LIVE) {
            return "MOBILE_LIVE";
        }
        if (mode == MOBILE_DELAYED) {
            return "MOBILE_DELAYED";
        }
        if (mode == MOBILE_FORM_LIVE) {
            return "MOBILE_FORM_LIVE";
        }
        if (mode == MOBILE_FORM_DELAYED) {
            return "MOBILE_FORM_DELAYED";
        }
        if (mode == MOBILE_FORM_DELAYED_REALTIME) {
            return "MOBILE_FORM_DELAYED_REALTIME";
        }
        if (mode == MOBILE_FORM_DELAYED_REALTIME_MAP_EDITED) {
            return "MOBILE_FORM_DELAYED_REALTIME_MAP_EDITED";
        }
        throw new NullPointerException();
    }

    /**
     * Subtracts one, so 3 becomes 2; only zero is rejected, and negative inputs pass through, e.g.
     * -1 gives -2.
     */
    public static int toZeroBased(int oneBasedIndex) {
        if (oneBasedIndex == 0) {
            throw new NullPointerException();
        }
        return oneBasedIndex - 1;
    }

    /**
     * Returns a new array holding the first size values of sequence, e.g. prefix(3) is {1, 2, 3}
     * and prefix(0) is empty; a size above 10 makes arraycopy throw IndexOutOfBoundsException, and
     * a negative size makes the allocation throw NegativeArraySizeException.
     */
    public static int[] prefix(int size) {
        int[] result = new int[size];
        System.arraycopy(sequence, 0, result, 0, size);
        return result;
    }
}
