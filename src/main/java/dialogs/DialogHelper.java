/*
 * show builds a dialog with the message and an OK button that only closes it, and adds the system
 * alert icon and title when the style's alert flag is set. showDialog and showMessage pass their
 * arguments to it unchanged.
 */
package dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a message in a dialog with an OK button.
 */
public final class DialogHelper {
    public static void show(Activity activity, String message, DialogStyle style) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null);
        if (style.alert) {
            builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(android.R.string.dialog_alert_title);
        }
        builder.show();
    }

    public static void showDialog(Activity activity, String message, DialogStyle style) { show(activity, message, style); }
    public static void showMessage(Activity activity, String message, DialogStyle style) { show(activity, message, style); }
}
