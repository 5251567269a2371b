/*
 * Lets a dialog button stop a running synchronisation by clearing keepRunning on the activity's
 * syncTask; neither kind nor the button index is read.
 */
package app.actions;

import android.content.DialogInterface;

import ch.drareren.naturalist.ui.HomeFragmentActivity;
import listeners.OneClickListener;

/**
 * Cancel button of the synchronisation progress (kind 0): the running sync stops before its next
 * send.
 */
public final class OkClickListener extends OneClickListener {
    public final HomeFragmentActivity activity;
    public final int kind;

    public OkClickListener(HomeFragmentActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onOneClick(DialogInterface dialog, int which) {
        // With no sync task there is nothing to stop, so the click does nothing.
        if (activity.syncTask != null) {
            activity.syncTask.keepRunning = false;
        }
    }
}
