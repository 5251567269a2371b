/*
 * Runs one of four UI updates for PlaceCreationRadius, chosen by an action code. 0 shows a loading
 * dialog. 1 closes it and draws the place with its radius through a WebView JavaScript call. 2 and
 * any other value only close it, with different log text. It works on the screen's own
 * progressDialog field, so the dialog made by case 0 is the one the other cases close.
 */
package app.addobservation.listeners;

import android.app.ProgressDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationRadius;
import logging.AppLog;

public final class RadiusMapRunnable implements Runnable {
    public final int action;
    public final PlaceCreationRadius radiusScreen;

    public RadiusMapRunnable(PlaceCreationRadius radiusScreen, int action) {
        this.action = action;
        this.radiusScreen = radiusScreen;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Overwrites any earlier dialog reference. setCancelable(false) blocks back, so a
                // later dismissing run must close it.
                radiusScreen.progressDialog = new ProgressDialog(radiusScreen);
                radiusScreen.progressDialog.setMessage(radiusScreen.getString(R.string.map_progressdialog_loading));
                radiusScreen.progressDialog.setCancelable(false);
                radiusScreen.progressDialog.show();
                break;
            case 1:
                AppLog.info("ExampleApp", "PlaceCreationRadius centerMap on UI thread");
                try {
                    // Skips a missing or already-closed dialog. Failures are logged and reported,
                    // so centring still goes ahead.
                    if (radiusScreen.progressDialog != null && radiusScreen.progressDialog.isShowing()) {
                        radiusScreen.progressDialog.dismiss();
                    }

                } catch (Exception ex) {
                    AppLog.d("ExampleApp", "centerMap Exception");
                    radiusScreen.crashReporter.report(ex);
                }
                // The place's longitude, latitude and radius are joined into the script in that
                // order, followed by the fixed value 4, which is passed unchanged.
                radiusScreen.mapWebView.loadUrl("javascript: displayObjectOnMap(" + radiusScreen.place.getLon() + ", " + radiusScreen.place.getLat() + ", " + radiusScreen.place.getRadius() + ", 4);");
                break;
            case 2:
                try {
                    if (radiusScreen.progressDialog != null && radiusScreen.progressDialog.isShowing()) {
                        radiusScreen.progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    AppLog.d("ExampleApp", "startAgain Exception");
                    radiusScreen.crashReporter.report(ex);
                }
                break;
            default:
                try {
                    if (radiusScreen.progressDialog != null && radiusScreen.progressDialog.isShowing()) {
                        radiusScreen.progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    AppLog.d("ExampleApp", "PlaceCreationRadius onDestroy Exception");
                    radiusScreen.crashReporter.report(ex);
                }
        }
    }
}
