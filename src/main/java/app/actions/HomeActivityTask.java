/*
 * Runs one of several home-screen actions against a HomeFragmentActivity, chosen by the integer
 * given at construction: stopping location updates (0), building the synchronisation progress
 * dialog (1), starting a species load (2), dismissing that dialog (3), or, for any other value,
 * requesting location updates. The task touches the activity's fields directly, so it is posted to
 * the UI thread with runOnUiThread, as TaskCallback does with id 4.
 */
package app.actions;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import logging.AppLog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.HomeFragmentActivity;

public final class HomeActivityTask implements Runnable {
    /**
     * Selects the branch in run(); any value other than 0 to 3 reaches the default branch that
     * requests location updates.
     */
    public final int caseId;
    public final HomeFragmentActivity activity;

    public HomeActivityTask(HomeFragmentActivity activity, int id) {
        this.caseId = id;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (caseId) {
            case 0:
                AppLog.info("FieldNotes", "HomeFragmentActivity removeLocationUpdates");
                activity.locationClient.removeLocationUpdates(activity.syncHelper);
                return;

            case 1:
                // The dialog is created and configured here but show() is never called in this
                // branch; case 3 later dismisses whatever dialog this field holds.
                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.setCanceledOnTouchOutside(false);
                activity.progressDialog.setMessage(activity.getString(R.string.home_dialog_synchronisation_running_message));
                activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                activity.progressDialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new OkClickListener(activity, 0));
                return;

            case 2:
                // Failures while creating or starting the load task are logged and reported, not
                // rethrown, so the posted runnable never propagates them.
                try {
                    activity.loadTask = new SpecieLoadTask(activity, true);
                    activity.loadTask.execute();
                } catch (Exception e) {
                    AppLog.error("FieldNotes", "LoadSpecieDelayedError:" + e.getMessage());
                    activity.crashReporter.report(e);
                }
                return;

            case 3:
                // The null and isShowing checks let case 3 run safely even if case 1 never ran or
                // the dialog is already gone.
                if (activity.progressDialog != null && activity.progressDialog.isShowing())
                    activity.progressDialog.dismiss();
                return;

            default:
                // Without permission nothing is requested; the catch still handles the call being
                // refused despite this check.
                if (activity.permissionHelper.isGranted()) {
                    try {
                        // Passing the main looper makes syncHelper receive its location callbacks
                        // on the main thread.
                        activity.locationClient.requestLocationUpdates(
                                activity.locationRequest,
                                activity.syncHelper,
                                Looper.getMainLooper());
                    } catch (SecurityException e) {
                        AppLog.error("FieldNotes", "locationRequestUpdates SecurityException e: " + e.getMessage());
                        activity.crashReporter.report(e);
                    }
                }
        }
    }
}
