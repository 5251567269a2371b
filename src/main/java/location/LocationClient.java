/*
 * Keeps one platform LocationListener for each callback. requestLocationUpdates drops any earlier
 * registration of that callback, subscribes a new listener to the GPS provider, and wraps each fix
 * in a one-element LocationResult for the callback. removeLocationUpdates finds the listener by
 * its callback and unsubscribes it.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The fused location client of the map and form screens. The GPS is a device, so the fixes come
 * from Android's LocationManager: each one reaches the callback as a LocationResult on the given
 * looper, at the request's interval, until removeLocationUpdates.
 */
public class LocationClient {
    public final LocationManager locationManager;
    /**
     * Holds at most one listener per callback, which lets removeLocationUpdates reach the exact
     * listener object the manager knows.
     */
    public final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The code checks no permission itself; without a location permission,
     * LocationManager.requestLocationUpdates throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        // Removing first means that asking twice with the same callback cannot leave two listeners
        // registered, each delivering its own stream of fixes.
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        // Only the request's interval is passed on. A minimum distance of 0 means a fix arrives
        // however little the device moved, and the request's other settings have no effect.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
