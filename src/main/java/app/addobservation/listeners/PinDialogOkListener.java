/*
 * Handles the OK click of a dialog. It writes the pin coordinates captured at construction into
 * the map activity's extras bundle, then opens the place creation form with that same bundle.
 */
package app.addobservation.listeners;

import android.content.DialogInterface;

import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceLocationMapActivity;
import ch.drareren.naturalist.util.FormNavigator;
import listeners.OneClickListener;

public final class PinDialogOkListener extends OneClickListener {
    public final PlaceLocationMapActivity activity;
    public final double longitude;
    public final double latitude;

    public PinDialogOkListener(PlaceLocationMapActivity activity, double longitude, double latitude) {
        super();
        this.activity = activity;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public final void onOneClick(DialogInterface dialog, int which) {
        // Coordinates must be in extras before navigating, since that same bundle is passed to
        // openPlaceCreation.
        this.activity.extras.putDouble("LONGITUDE", this.longitude);
        this.activity.extras.putDouble("LATITUDE", this.latitude);
        // putDouble changes the activity's own bundle, so LONGITUDE and LATITUDE stay set in
        // activity.extras after navigation. If this listener runs again, later values overwrite
        // the earlier ones.
        FormNavigator.openPlaceCreation(this.activity, "", this.activity.extras);
    }
}
