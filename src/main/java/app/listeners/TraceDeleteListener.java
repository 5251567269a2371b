/*
 * Serves two buttons of the trace screen. Index 0 asks for confirmation before deleting, and every
 * other index closes the screen with an OK result.
 */
package app.listeners;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.TraceActivity;
import app.actions.ClickHandler;
import listeners.ClickListenerBase;

public final class TraceDeleteListener extends ClickListenerBase {
    public final int index;
    public final TraceActivity activity;


    public TraceDeleteListener(TraceActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View view) {
        switch (this.index) {
            case 0:
                (new AlertDialog.Builder(this.activity)).setTitle(R.string.plus_detail_dialog_delete_title).setMessage(R.string.plus_detail_dialog_delete_message).setPositiveButton(android.R.string.ok, new ClickHandler(this.activity, 15)).setNegativeButton(R.string.cancel, null).create().show();
                break;
            default:
                // -1 is Activity.RESULT_OK, and this listener deletes nothing on this path.
                this.activity.setResult(-1);
                this.activity.finish();
        }

    }
}
