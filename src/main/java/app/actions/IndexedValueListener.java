package app.actions;

import android.location.Location;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieIsPreviousFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.ProtocolPlaceActivity;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceLocationMapActivity;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsMapFragment;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import geo.Checks;

/**
 * Pairs a payload with an int index, both fixed at construction.
 */
public final class IndexedValueListener extends LocationCallback {

    public final int index;

    public final Object payload;

    public IndexedValueListener(Object obj, int value) {
        super();
        this.index=value;
        this.payload=obj;
    }

    /**
     * Index 0, the home screen's location updates: every fix becomes the activity's last position,
     * and one accurate enough is stored like a last location and ends the request.
     */
    @Override
    public final void onLocationResult(@NonNull LocationResult result) {
        // Index 2: the map screen of a new observation.
        if (index == 2) {
            ((MapActivity) payload).locationChanged(result.getLastLocation());
            return;
        }
        // Index 3: the protocol place map; index 5: the map of the two-panel entry.
        if (index == 3) {
            ((ProtocolPlaceActivity) payload).locationChanged(result.getLastLocation());
            return;
        }
        if (index == 5) {
            ((TwoPanelsMapFragment) payload).locationChanged(result.getLastLocation());
            return;
        }
        // Index 6: the map where a new object is placed.
        if (index == 6) {
            ((PlaceLocationMapActivity) payload).locationChanged(result.getLastLocation());
            return;
        }
        // Index 4: the species list of an earlier form made now keeps the last fix for its new
        // observations and shows its square. Index 1, the form start screen, only keeps the GPS on.
        if (index == 4) {
            SpecieIsPreviousFragmentActivity previous = (SpecieIsPreviousFragmentActivity) payload;
            previous.location = result.getLastLocation();
            if (previous.squareName != null) {
                previous.headerLayout.setVisibility(View.VISIBLE);
                previous.squareName.setText(Checks.formatSquareName(previous.location.getLatitude(), previous.location.getLongitude()));
            }
            return;
        }
        if (index == 1) {
            return;
        }
        HomeFragmentActivity activity = (HomeFragmentActivity) payload;
        Location location = result.getLastLocation();
        activity.lastLongitude = location.getLongitude();
        activity.lastLatitude = location.getLatitude();
        activity.lastAccuracy = location.getAccuracy();
        if (location.getAccuracy() < activity.minAccuracy) {
            new TaskCallback(0, activity, PreferenceManager.getDefaultSharedPreferences(activity)).onSuccess(location);
            activity.locationRequested = false;
            new HomeActivityTask(activity, 0).run();
        }
    }
}
