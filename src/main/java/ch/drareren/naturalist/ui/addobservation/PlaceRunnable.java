/*
 * Runs on the UI thread and shows or dismisses the single ProgressDialog kept in
 * activity.progressDialog, so every instance shares that dialog's state.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.ProgressDialog;

import ch.drareren.naturalist.R;
import logging.AppLog;

/**
 * Protocol place map UI steps, on the UI thread: 0 shows the loading dialog while the page loads,
 * 1 closes it once the page and the map are ready (the page centres on the places), any other
 * action closes it when the screen goes.
 */
public final class PlaceRunnable implements Runnable {
    public final int action;
    public final ProtocolPlaceActivity activity;

    public PlaceRunnable(ProtocolPlaceActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (action == 0) {
            // Each action 0 builds a new dialog and overwrites the field, so a later run can
            // dismiss only the latest one.
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setMessage(activity.getString(R.string.map_progressdialog_loading));
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
            return;
        }
        try {
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
        } catch (Exception ex) {
            AppLog.d("FieldApp", "ProtocolPlaceActivity dismiss Exception");
            activity.errorReporter.report(ex);
        }
    }
}
