/*
 * Expects two Integer parameters: params[0] is the website id to choose and params[1] is the
 * species group id. The choice is written before the server is called, because updateFromServer
 * builds its request from the taxo_website_ preferences, and the previous value is restored if
 * anything throws. activity supplies the preferences and the error reporter, and host receives the
 * result or the toast.
 */
package app.mapdownload;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;


import androidx.preference.PreferenceManager;

import app.sync.DrarerenSync;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceSpeciesSiteSummaryActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import logging.AppLog;

/**
 * Keeps the website chosen for a species group (taxo_website_<group>, "0" disables the
 * group), loads the species of the chosen websites from the server and renews the search
 * keywords. Then the summary closes with RESULT_OK, so the site list shows the choice; if the
 * server cannot be reached, the choice is undone, the error toast shows and the screen stays.
 */
public final class WebsiteLoadTask extends AsyncTask<Integer, Void, Boolean> {
    public final PreferenceSpeciesSiteSummaryActivity activity;
    public final PreferenceSpeciesSiteSummaryActivity host;

    public WebsiteLoadTask(PreferenceSpeciesSiteSummaryActivity activity, PreferenceSpeciesSiteSummaryActivity host) {
        this.activity = activity;
        this.host = host;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A group with no choice yet reads as "0", so a failure restores it as disabled rather
        // than removing the key.
        String previous = preferences.getString("taxo_website_" + params[1], "0");
        // The new value has to be in the preferences before DrarerenSync runs, since its species
        // request is built from the taxo_website_ keys.
        preferences.edit().putString("taxo_website_" + params[1], String.valueOf(params[0])).commit();
        try {
            DrarerenSync sync = new DrarerenSync(activity);
            sync.updateFromServer();
            sync.refreshSpeciesKeywords();
            return true;
        } catch (Exception e) {
            AppLog.error("Drareren", "WebsiteLoadTask:" + e.getMessage());
            activity.errorReporter.report(e);
            preferences.edit().putString("taxo_website_" + params[1], previous).commit();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        // onPostExecute already runs on the UI thread, so runOnUiThread runs the
        // DismissDialogRunnable at once, before the result is handled.
        activity.runOnUiThread(new DismissDialogRunnable(this, 0));
        if (loaded) {
            host.setResult(Activity.RESULT_OK);
            host.finish();
        } else {
            ObservationUtils.showToast(host, host.getString(R.string.home_textview_status_error));
        }
    }
}
