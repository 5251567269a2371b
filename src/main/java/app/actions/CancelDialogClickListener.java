/*
 * Dialog button handler whose action is fixed at construction by cancelMode: mode 0 does nothing
 * itself, and every other value cancels the dialog the click came from.
 */
package app.actions;

import android.content.DialogInterface;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener {

    public final int cancelMode;

    public CancelDialogClickListener(int _cancelMode) {
        cancelMode = _cancelMode;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        // The button index n is ignored, so only cancelMode decides the action.
        switch (cancelMode) {
            case 0:
                // Mode 0 leaves the dialog to its default handling
                break;
            case 1:
                dialogInterface.cancel();
                break;
            default:
                dialogInterface.cancel();
                break;
        }
    }
}
