package app.actions;

import android.os.AsyncTask;

import app.sync.DrarerenSync;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import logging.AppLog;

/**
 * Updates the species of the websites chosen for each group in the background, as the login does
 * after the first install. With onlineOnly set, nothing is tried without a good connection.
 */
public final class SpecieLoadTask extends AsyncTask<Void, Void, Void> {
    public final HomeFragmentActivity activity;
    public final boolean onlineOnly;

    public SpecieLoadTask(HomeFragmentActivity activity, boolean onlineOnly) {
        this.activity = activity;
        this.onlineOnly = onlineOnly;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (onlineOnly && (!ObservationUtils.isNetworkConnected(activity) || ObservationUtils.checkNetworkCached(activity))) {
            return null;
        }
        try {
            new DrarerenSync(activity).updateFromServer();
        } catch (Exception e) {
            AppLog.error("FieldNotes", "LoadSpecieError:" + e.getMessage());
            activity.crashReporter.report(e);
        }
        return null;
    }
}
