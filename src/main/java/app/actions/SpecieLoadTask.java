/*
 * Runs DrarerenSync.updateFromServer off the UI thread, then on the UI thread refreshes the
 * HomeFragment whose id matches the activity's current view. doInBackground returns true only when
 * the update finished without throwing, and onPostExecute does nothing otherwise.
 */
package app.actions;

import android.os.AsyncTask;

import app.sync.DrarerenSync;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import logging.AppLog;

/**
 * Updates the species of the websites chosen for each group in the background, as the login does
 * after the first install. With onlineOnly set, nothing is tried without a good connection. Once
 * the species are stored, the section shown lists again, with the rows of species it did not know.
 */
public final class SpecieLoadTask extends AsyncTask<Void, Void, Boolean> {
    public final HomeFragmentActivity activity;
    public final boolean onlineOnly;

    public SpecieLoadTask(HomeFragmentActivity activity, boolean onlineOnly) {
        this.activity = activity;
        this.onlineOnly = onlineOnly;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // With onlineOnly set, the task gives up when there is no connection or when the cached
        // check reports the server unreachable, the value CleanupTask records.
        if (onlineOnly && (!ObservationUtils.isNetworkConnected(activity) || ObservationUtils.checkNetworkCached(activity))) {
            return false;
        }
        try {
            new DrarerenSync(activity).updateFromServer();
            return true;
        } catch (Exception e) {
            AppLog.error("FieldNotes", "LoadSpecieError:" + e.getMessage());
            // Any failure, a refused login included, is logged and reported, and the task ends
            // with false so that no list is refreshed.
            activity.crashReporter.report(e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean stored) {
        // These guards skip the refresh when the activity closed, or no section was shown, while
        // the update ran.
        if (stored && !activity.isFinishing() && activity.currentView != null) {
            for (int i = 0; i < activity.fragments.size(); i++) {
                HomeFragment fragment = (HomeFragment) activity.fragments.valueAt(i);
                if (fragment.getId() == activity.currentView.getId()) {
                    fragment.refresh();
                }
            }
        }
    }
}
