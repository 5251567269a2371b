/*
 * Acts on a synchronisation result dialog button and reaches the activity through the task that
 * showed the dialog. Kinds 1 and 2 open the store listing through a market: URI. Any other kind
 * shows the progress dialog again and starts a new SynchronisationTask, stored in
 * activity.syncTask so the cancel button can reach it.
 */
package app.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ch.drareren.naturalist.ui.HomeFragmentActivity;
import listeners.OneClickListener;

/**
 * Buttons of the synchronisation result dialogs: kinds 1 and 2 open the app's store page to
 * update it, the others (0, 3, 4) try the synchronisation again.
 */
public final class SynchronisationDialogListener extends OneClickListener {
    public final SynchronisationTask task;
    public final int kind;

    public SynchronisationDialogListener(SynchronisationTask task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public final void onOneClick(DialogInterface dialog, int which) {
        HomeFragmentActivity activity = task.homeActivity;
        if (kind == 1 || kind == 2) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } else {
            activity.progressDialog.show();
            // A new task instance is needed because an AsyncTask can be executed only once.
            activity.syncTask = new SynchronisationTask(activity, activity);
            activity.syncTask.execute(new Void[0]);
        }
    }
}
