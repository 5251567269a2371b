/*
 * Runs one of several UI updates for PlaceLocationMapActivity, chosen by an action code. Most map
 * changes are sent by calling JavaScript functions in the activity's WebView through loadUrl. The
 * runnable reads and writes activity fields directly. The default case creates the progress dialog
 * that cases 2 to 4 later dismiss, and case 4 clears firstFix, so a later run of that case behaves
 * differently.
 */
package app.addobservation.listeners;

import android.app.ProgressDialog;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceLocationMapActivity;
import logging.AppLog;

public final class PlaceLocationMapRunnable implements Runnable {
    /**
     * 0 shows the GPS-off state, 1 toggles object place visibility, 2 and 3 only dismiss the
     * dialog and differ only in log text, 4 centres the map, and any other value shows the loading
     * dialog.
     */
    public final int action;
    public final PlaceLocationMapActivity activity;

    public PlaceLocationMapRunnable(PlaceLocationMapActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final String longitude;
        final String latitude;
        switch (action) {
            case 0:
                // Only when no location updates are being requested. The status turns gray and the
                // map gets the last stored position and accuracy with the flags false, false,
                // true.
                if (!activity.requestingUpdates) {
                    activity.accuracyText.setTextColor(ContextCompat.getColor(activity, R.color.gray));
                    activity.accuracyText.setText(activity.getText(R.string.distance_gps_disabled));
                    // Numbers are joined into the script as Java prints them, e.g. a longitude of
                    // 7.5 becomes the text 7.5 in the call.
                    activity.mapWebView.loadUrl("javascript: onGeolocationChange(" + activity.longitude + ", " + activity.latitude + ", " + activity.accuracy + ", false, false, true);");
                }
                break;
            case 1:
                activity.mapWebView.loadUrl("javascript: setObjectPlaceVisibility();");
                break;
            case 2:
                try {
                    // The null and isShowing checks skip a dialog that was never created or is
                    // already closed. Any exception from dismiss is logged and reported instead of
                    // propagating.
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    AppLog.d("ExampleApp", "PlaceLocationMapActivity onDestroy Exception");
                    activity.crashReporter.report(ex);
                }
                break;
            case 3:
                try {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    AppLog.d("ExampleApp", "startAgain Exception");
                    activity.crashReporter.report(ex);
                }
                break;
            case 4:
                AppLog.info("ExampleApp", "PlaceLocationMapActivity centerMap on UI thread");
                try {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    AppLog.d("ExampleApp", "centerMap Exception");
                    activity.crashReporter.report(ex);
                }
                // Fallback chain: last_longitude, then user_longitude, then "7.0" (and the same
                // for latitude with "46.0"). With no stored keys, the map receives 7.0, 46.0. The
                // strings go into the script unparsed.
                String userLongitude = activity.preferences.getString("user_longitude", "7.0");
                String userLatitude = activity.preferences.getString("user_latitude", "46.0");
                longitude = activity.preferences.getString("last_longitude", userLongitude);
                latitude = activity.preferences.getString("last_latitude", userLatitude);
                // Accuracy is 0, the fourth argument is firstFix and the last reflects paused.
                // Clearing firstFix afterwards means only the first centring passes true.
                activity.mapWebView.loadUrl("javascript: onGeolocationChange(" + longitude + ", " + latitude + ", 0, " + activity.firstFix + ", true, " + (activity.paused ? "true" : "false") + ");");
                activity.firstFix = false;
                break;
            default:
                // Replaces any earlier reference in activity.progressDialog. Because it is not
                // cancelable, back does not close it, so one of the dismissing cases has to.
                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setMessage(activity.getString(R.string.map_progressdialog_loading));
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.show();
        }
    }
}
