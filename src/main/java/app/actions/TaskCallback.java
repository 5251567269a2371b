/*
 * Handles the last known location from Google Play services for the home screen. A location that
 * is recent and accurate enough is copied into the activity's fields and its preferences. If the
 * location is missing, too old or too inaccurate, continuous updates are requested once, by
 * posting HomeActivityTask id 4 to the UI thread. The casts in onSuccess expect the type 0
 * arguments described on the constructor, and onSuccess does not read type.
 */
package app.actions;

import android.content.SharedPreferences;
import android.location.Location;

import logging.AppLog;

import ch.drareren.naturalist.ui.HomeFragmentActivity;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;

/**
 * Callback shared by several tasks and listeners; {@code type} selects the behaviour.
 */
public final class TaskCallback implements OnSuccessListener {
    public final int type;
    public final Object target;
    public final Object arg;

    /**
     * Type 0, the home screen's last location: target is the HomeFragmentActivity and arg its
     * preferences.
     */
    public TaskCallback(int type, Object target, Object arg) {
        this.type = type;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void onSuccess(Object result) {
        HomeFragmentActivity item = (HomeFragmentActivity) target;
        SharedPreferences arrival = (SharedPreferences) arg;
        Location loc = (Location) result;

        if (loc != null) {
            AppLog.info("FieldNotes", "HomeFragmentActivity loc.getTime " + new Date(loc.getTime()).toString());
            // A location younger than five minutes is recent enough
            boolean isTimeOK = (new Date().getTime() - loc.getTime() < 300000L);
            AppLog.info("FieldNotes", "HomeFragmentActivity Checking if FusedLocationApi.getLastLocation time is: " + (isTimeOK ? "OK, less than 5 minutes" : "NOT OK, more than 10 minutes"));
            // Both tests must hold, and the accuracy test is strict. With minAccuracy 50, an
            // accuracy of 30 m passes and 50 m fails.
            if ((loc.getAccuracy() < item.minAccuracy) && isTimeOK) {
                AppLog.info("FieldNotes", "HomeFragmentActivity We can use a recent location provided by any application that connected to google play services");
                item.lastLongitude = loc.getLongitude();
                item.lastLatitude = loc.getLatitude();
                item.lastAccuracy = loc.getAccuracy();
                // Latitude and longitude are stored as strings and accuracy as a float.
                // last_localisation_time records when the values were saved, not loc.getTime().
                final SharedPreferences.Editor setName = arrival.edit();
                setName.putFloat("last_accuracy", item.lastAccuracy);
                setName.putString("last_latitude", String.valueOf(item.lastLatitude));
                setName.putString("last_longitude", String.valueOf(item.lastLongitude));
                setName.putLong("last_localisation_time", new Date().getTime());
                setName.apply();

                AppLog.debug("From GetLastLocation() : " + loc.getLatitude() + "," + loc.getLongitude() + " Accuracy: " + loc.getAccuracy() + " m");
            } else {
                if (item.locationClient != null) {
                    if (!item.locationRequested && item.locationClient != null) {
                        AppLog.info("FieldNotes", "HomeFragmentActivity locationRequestUpdates");
                        // The flag is set before posting so that a later callback does not post a
                        // second request; it is never cleared here.
                        item.locationRequested = true;
                        // Id 4 reaches HomeActivityTask's default branch, which requests updates
                        // only if permission is granted.
                        item.runOnUiThread(new HomeActivityTask(item, 4));
                    }
                } else {
                    AppLog.info("FieldNotes", "HomeFragmentActivity getLastLocation can not start locationRequestUpdates because service is not connected");
                }
            }
        } else {
            // A null location takes the same fallback as an old or inaccurate one.
            if (item.locationClient != null) {
                if (!item.locationRequested && item.locationClient != null) {
                    AppLog.info("FieldNotes", "HomeFragmentActivity locationRequestUpdates");
                    item.locationRequested = true;
                    item.runOnUiThread(new HomeActivityTask(item, 4));
                }
            } else {
                AppLog.info("FieldNotes", "HomeFragmentActivity getLastLocation 1 can not start locationRequestUpdates because service is not connected");
            }
        }
    }

}
