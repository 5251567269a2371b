/*
 * Kind 0 sends a JavaScript centring call to the activity's web view for the next place. Any other
 * kind shows the searching text and registers for location updates on the main looper, but not
 * more than once.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.os.Looper;
import android.view.View;

import ch.drareren.naturalist.R;

import java.util.HashMap;

import listeners.ClickListenerBase;

/**
 * Buttons of the protocol place map. Kind 1, the geolocation button, follows the user's position
 * on the map (permission request 306); kind 0 centres the map on the place that "next" opens.
 */
public final class GeolocClickListener extends ClickListenerBase {
    public final ProtocolPlaceActivity activity;
    public final int kind;

    public GeolocClickListener(ProtocolPlaceActivity activity) {
        // The one-argument form builds the geolocation button, kind 1.
        this(activity, 1);
    }

    public GeolocClickListener(ProtocolPlaceActivity activity, int kind) {
        super(100L);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onSingleClick(View view) {
        if (kind == 0) {
            // The loop does not stop at a match, so every place whose id equals nextPlaceId sends
            // its own centring call.
            for (HashMap<String, Object> place : activity.placeMaps) {
                if (place.get("id_universal_place").equals(activity.nextPlaceId)) {
                    activity.webView.loadUrl("javascript: centerMapAt(" + place.get("lon") + ", " + place.get("lat") + ", 1);");
                }
            }
            return;
        }
        activity.gpsAccuracyText.setText(R.string.distance_gps_searching);
        // isLocationRegistered keeps repeated clicks from registering the callback twice. If the
        // permission check returns false, nothing is registered and the flag stays false, so a
        // later click tries again.
        if (!activity.isLocationRegistered && activity.permissionHelper.checkAndRequest(306)) {
            activity.locationTracker.requestLocationUpdates(activity.locationRequest, activity.locationCallback, Looper.getMainLooper());
            activity.isLocationRegistered = true;
        }
    }
}
