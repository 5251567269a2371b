/*
 * Handles a dialog button press by cancelling the dialog, then asks the activity to build and show
 * its trace dialog for the new single-presence value, but only when that value differs from the
 * stored old one.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.DialogInterface;

public final class FormCommentDialogListener implements DialogInterface.OnClickListener {
    public final FormCommentActivity activity;
    public final boolean oldValue;
    public final boolean newSinglePresence;

    public FormCommentDialogListener(FormCommentActivity formCommentActivity, boolean z, boolean z2) {
        this.activity = formCommentActivity;
        this.oldValue = z;
        this.newSinglePresence = z2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        if (this.oldValue != this.newSinglePresence) {
            this.activity.buildTraceDialog(this.newSinglePresence).show();
        }
    }
}
