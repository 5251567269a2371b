/*
 * Runs one step of TwoPanelsMapFragment's map handling, selected by the action code given at
 * construction. All the state it reads and writes lives on the fragment: mapReady, pageFinished,
 * progressDialog, preferences and the map WebView. Steps that talk to the page do so by loading
 * "javascript:" URLs into mapWebView. The step for action 2 only sets mapReady when pageFinished
 * is already true, and action 1 depends on that flag.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.Dialog;
import android.app.ProgressDialog;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;

import logging.AppLog;

public final class MapActionRunnable implements Runnable {
    /**
     * Codes 0 to 4 each have their own branch; any other value opens the loading dialog.
     */
    public final int action;
    public final TwoPanelsMapFragment fragment;

    public MapActionRunnable(TwoPanelsMapFragment twoPanelsMapFragment, int action) {
        this.action = action;
        this.fragment = twoPanelsMapFragment;
    }

    @Override
    public final void run() {
        TwoPanelsMapFragment twoPanelsMapFragment = this.fragment;
        switch (this.action) {
            case 0:
                AppLog.info("Drareren", "TwoPanelsMapFrag centerMap on UI thread");
                // The dismiss is guarded by a null check and isShowing(). Any exception from it is
                // logged and reported rather than thrown, so the map still gets centered.
                try {
                    Dialog dialog = twoPanelsMapFragment.progressDialog;
                    if (dialog != null && dialog.isShowing()) {
                        twoPanelsMapFragment.progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    AppLog.d("Drareren", "centerMap Exception");
                    twoPanelsMapFragment.errorReporter.report(e);
                }
                // Coordinates fall back in a chain: last_longitude, then user_longitude, then
                // "7.0"; for latitude, last_latitude, then user_latitude, then "46.0". With
                // nothing stored, the call becomes onGeolocationChange(7.0, 46.0, 0, true, …). The
                // strings are pasted into the script as they are, so they must be numeric text.
                String userLongitude = twoPanelsMapFragment.preferences.getString("user_longitude", "7.0");
                String userLatitude = twoPanelsMapFragment.preferences.getString("user_latitude", "46.0");
                twoPanelsMapFragment.mapWebView.loadUrl("javascript: onGeolocationChange(" + twoPanelsMapFragment.preferences.getString("last_longitude", userLongitude) + ", " + twoPanelsMapFragment.preferences.getString("last_latitude", userLatitude) + ", 0, true, " + (twoPanelsMapFragment.geolocationEnabled ? "true" : "false") + ", " + (twoPanelsMapFragment.locationStale ? "true" : "false") + ");");
                twoPanelsMapFragment.sendStartPosition = false;
                return;
            case 1:
                // Before the map is ready the clear request is dropped, not queued.
                if (twoPanelsMapFragment.mapReady) {
                    twoPanelsMapFragment.mapWebView.loadUrl("javascript: clearOtherSpeciesOnMapJS();");
                    return;
                }
                return;
            case 2:
                AppLog.info("Drareren", "TwoPanelsMapFragment onMapReady");
                // readyToShowMap is set on every call. mapReady is set only if the page has also
                // finished loading; otherwise zoom placement, centering and the species display
                // are skipped here.
                twoPanelsMapFragment.readyToShowMap = true;
                twoPanelsMapFragment.mapReady = twoPanelsMapFragment.pageFinished;
                if (twoPanelsMapFragment.mapReady) {
                    twoPanelsMapFragment.updateZoomControlPosition();
                    twoPanelsMapFragment.centerMap();
                    // show_obs_form defaults to true when the preference has never been written.
                    twoPanelsMapFragment.formObsButtonShown = twoPanelsMapFragment.preferences.getBoolean("show_obs_form", true);
                    if (twoPanelsMapFragment.formObsButtonShown) {
                        twoPanelsMapFragment.displaySpeciesOnMap(0L, true);
                    }
                    if (twoPanelsMapFragment.hasPlayback) {
                        twoPanelsMapFragment.displayPlaybackOnMap();
                    }
                }
                // This check runs even when the map isn't ready. The flag is cleared first so the
                // redisplay happens once. A selected species id of 0 means no selection, and
                // nothing is drawn.
                if (twoPanelsMapFragment.reDisplaySpeciesOnMap) {
                    twoPanelsMapFragment.reDisplaySpeciesOnMap = false;
                    long currentSelectedSpecies = twoPanelsMapFragment.activity.detailFragment.getCurrentSelectedSpecies();
                    if (currentSelectedSpecies != 0) {
                        twoPanelsMapFragment.displaySpeciesOnMap(currentSelectedSpecies, false);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Clears the pending-callback flag whether or not the GPS status below is updated.
                twoPanelsMapFragment.callbackScheduled = false;
                // When location updates are off, the accuracy text turns gray with the "disabled"
                // message. The page gets the stored userLongitude, userLatitude and gpsAccuracy
                // values.
                if (!twoPanelsMapFragment.locationUpdatesActive) {
                    twoPanelsMapFragment.gpsAccuracyText.setTextColor(ContextCompat.getColor(twoPanelsMapFragment.activity, R.color.gray));
                    twoPanelsMapFragment.gpsAccuracyText.setText(twoPanelsMapFragment.getText(R.string.distance_gps_disabled));
                    twoPanelsMapFragment.mapWebView.loadUrl("javascript: onGeolocationChange(" + twoPanelsMapFragment.userLongitude + ", " + twoPanelsMapFragment.userLatitude + ", " + twoPanelsMapFragment.gpsAccuracy + ", false, false, true);");
                }
                return;
            case 4:
                // Same guarded dismiss as action 0, with the exception reported under the
                // onDestroy label.
                try {
                    Dialog dialog2 = twoPanelsMapFragment.progressDialog;
                    if (dialog2 != null && dialog2.isShowing()) {
                        twoPanelsMapFragment.progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    AppLog.d("Drareren", "TwoPanelsMapFragment onDestroy Exception");
                    twoPanelsMapFragment.errorReporter.report(e);
                }
                return;
            default:
                // Replaces any earlier dialog reference without dismissing it. It can't be
                // cancelled by the user; actions 0 and 4 are the branches here that close it.
                twoPanelsMapFragment.progressDialog = new ProgressDialog(twoPanelsMapFragment.activity);
                twoPanelsMapFragment.progressDialog.setMessage(twoPanelsMapFragment.getString(R.string.map_progressdialog_loading));
                twoPanelsMapFragment.progressDialog.setCancelable(false);
                twoPanelsMapFragment.progressDialog.show();
                return;
        }
    }
}
