/*
 * Runs one of two slow jobs off the UI thread behind a blocking progress dialog for a preference
 * screen: mode 0 downloads map layers around the last known position, and any other mode loads the
 * used species. The constructor configures and shows the dialog, so building the task already puts
 * it on screen before execute is called. doInBackground returns 1 when the job reports success,
 * and onPostExecute uses that result to open either the map download screen or the species site
 * screen.
 */
package app.mapdownload;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import logging.AppLog;
import app.sync.DrarerenSync;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpecieSiteActivity;

/**
 * Updates map layers (mode 0) or loads the used species (mode 1)
 */
public final class MapLayerUpdateTask extends AsyncTask<Integer, Void, Integer> {

    public int mode;

    public final PreferenceScreenActivity activity;

    public final ProgressDialog progressDialog;

    /**
     * Any mode other than 1 is turned into 0, so for example 5 runs the map job; the last argument
     * is not read.
     */
    public MapLayerUpdateTask(PreferenceScreenActivity activity, ProgressDialog pd, int mode, int ignored) {
        this(activity, pd, mode == 1 ? 1 : 0);
    }

    public MapLayerUpdateTask(PreferenceScreenActivity activity, ProgressDialog pd, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.progressDialog = pd;
        // Back presses and outside touches cannot close the dialog, so the user cannot leave it
        // while the job runs.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        if (mode != 1) {
            progressDialog.setMessage(activity.getString(R.string.wait_for_map_offline));
        } else {
            progressDialog.setMessage(activity.getString(R.string.login_progressdialog_species_message));
        }
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        switch (mode) {
            case 0: {
                DrarerenSync drarerenSync = new DrarerenSync(activity);
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Position falls back in two steps: with no keys stored at all, last_longitude
                // takes user_longitude, which is "7.0", so loadMaps gets ("7.0", "46.0").
                String user_longitude = sharedPrefs.getString("user_longitude", "7.0");
                String user_latitude = sharedPrefs.getString("user_latitude", "46.0");

                String last_longitude = sharedPrefs.getString("last_longitude", user_longitude);
                String last_latitude = sharedPrefs.getString("last_latitude", user_latitude);
                int returnValue = 0;
                try {
                    // If loadMaps throws, loadMapChooseDefault is not called and 0 is returned,
                    // the same result as a failed load.
                    returnValue = drarerenSync.loadMaps(last_longitude, last_latitude);
                    activity.loadMapChooseDefault();

                } catch (Exception e) {
                    AppLog.error("Drareren", "UpdateMapLayers:" + e.getMessage());
                }
                return returnValue;
            }
            default:
                try {
                    // A false result returns 0 quietly, while an exception also posts the error
                    // toast through runOnUiThread, because this code runs on a worker thread.
                    if (new DrarerenSync(activity).loadUsedSpecies()) {
                        return 1;
                    }
                } catch (Exception e) {
                    AppLog.error("Drareren", "LoadUsedSpecieError:" + e.getMessage());
                    activity.runOnUiThread(new DialogDismissRunnable(this, 0));
                }
                return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer returnValue) {
        switch (mode) {
            case 0:
                activity.runOnUiThread(new DeferredActionRunnable(this, 7));
                // Only a result of exactly 1 opens the map download screen.
                if (returnValue == 1)
                    activity.startActivity(new Intent(activity,
                            PreferenceMapDownloadActivity.class));
                break;
            default:
                // The dialog is dismissed first, and the species site screen is then started with
                // request code 1, so its result comes back to this activity.
                activity.runOnUiThread(new DialogDismissRunnable(this, 1));
                if (returnValue.equals(1))
                    activity.startActivityForResult(new Intent(activity,
                            PreferenceSpecieSiteActivity.class), 1);
                break;
        }
    }

}
