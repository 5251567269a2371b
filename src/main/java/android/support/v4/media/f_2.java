package android.support.v4.media;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import logging.AppLog;

/**
 * Small helpers that the compiler drew out of many call sites: string joins, a log of an error's
 * message, and showing a dialog with its negative button.
 */
public final class f_2 {
    public static String l(String a, String b) { return a + b; }
    public static String m(String a, String b, String c) { return a + b + c; }
    public static StringBuilder o(String s) { return new StringBuilder(s); }
    public static StringBuilder p(String a, int i, String b) { return new StringBuilder(a).append(i).append(b); }
    public static StringBuilder q(String a, String b) { return new StringBuilder(a).append(b); }

    public static void r(AlertDialog.Builder builder, int negativeText, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(negativeText, listener).create().show();
    }

    public static void u(Throwable e, StringBuilder message, String tag) {
        AppLog.error(tag, message.append(e.getMessage()).toString());
    }
}
