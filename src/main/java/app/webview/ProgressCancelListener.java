/*
 * Handles the cancel of two dialogs, chosen by kind. Kind 0 gets a WebPageListener as target and
 * stops its TileDownloadTask, and any other kind gets the download-map activity and stops its
 * place search. Both then post a DeferredActionRunnable to the UI thread.
 */
package app.webview;

import android.content.DialogInterface;

import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;

/**
 * Kind 0: Back on the map download dialog stops the download, as its Cancel button does
 * (ClickHandler 18), and closes the dialog (DeferredActionRunnable 2). Kind 1: cancelling the
 * place search dialog of the download map stops the search and closes the dialog
 * (DeferredActionRunnable 4).
 */
public final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    public final Object target;
    public final int kind;

    public ProgressCancelListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (kind == 0) {
            TileDownloadTask download = ((WebPageListener) target).state;
            download.cancel(true);
            // Setting the bridge flag as well as calling cancel(true) stops the download loop at
            // its next tile, because doInBackground checks both before each tile.
            download.taskHolder.cancelled = true;
            download.activity.runOnUiThread(new DeferredActionRunnable(this, 2));
            return;
        }
        PreferenceMapDownloadMapActivity activity = (PreferenceMapDownloadMapActivity) target;
        if (activity.mapDownloader != null) {
            activity.mapDownloader.cancel(true);
        }
        activity.runOnUiThread(new DeferredActionRunnable(this, 4));
    }
}
