package app.actions;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.MapActivity;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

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
