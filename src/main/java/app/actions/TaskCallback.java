package app.actions;

import android.content.SharedPreferences;
import android.location.Location;

import logging.AppLog;

import ch.drareren.naturalist.ui.HomeFragmentActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;

import java.util.Date;
import java.util.Map;

/**
 * Callback shared by several tasks and listeners; {@code type} selects the behaviour.
 */
public final class TaskCallback implements j1.e_2, h0.a_2, o3.a_2, j1.a_2 {
    public final int type;
    public final Object target;
    public final Object arg;

    /**
     * target and arg must have the types each method casts them to. c() and d() ignore type, while
     * b() and h() switch on it.
     */
    public TaskCallback(int type, Object target, Object arg) {
        this.type = type;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public Object b() {
        switch (type) {
            case 1:
                f0.k_2 fullName = (f0.k_2) target;
                Iterable iterable = (Iterable) arg;
                g0.k_2 eventStore = (g0.k_2) fullName.c;
                // An empty iterable issues no statement at all.
                if (iterable.iterator().hasNext()) {
                    String query = "DELETE FROM events WHERE _id in " + g0.k_2.g(iterable);
                    eventStore.a().compileStatement(query).execute();
                }
                return null;

            default:
                f0.k_2 inventory = (f0.k_2) target;
                Map<String, Integer> map = (Map<String, Integer>) arg;
                // Each entry becomes one f0.j_2 with its count widened to long. A null count
                // throws NullPointerException on unboxing.
                for (Map.Entry<String, Integer> error : map.entrySet())
                    ((g0.k_2) inventory.i).d(new f0.j_2(error.getValue().longValue(), error.getKey(), d0.d_2.INVALID_PAYLOD));
                return null;
        }
    }

    @Override
    public void c(Object result) {
        HomeFragmentActivity item = (HomeFragmentActivity) target;
        SharedPreferences arrival = (SharedPreferences) arg;
        Location loc = (Location) result;

        if (loc != null) {
            AppLog.info("FieldNotes", "HomeFragmentActivity loc.getTime " + new Date(loc.getTime()).toString());
            // A location younger than five minutes is recent enough
            boolean isTimeOK = (new Date().getTime() - loc.getTime() < 300000L);
            AppLog.info("FieldNotes", "HomeFragmentActivity Checking if FusedLocationApi.getLastLocation time is: " + (isTimeOK ? "OK, less than 5 minutes" : "NOT OK, more than 10 minutes"));
            // Accuracy must be strictly below minAccuracy and the fix recent; otherwise fresh
            // updates are requested instead.
            if ((loc.getAccuracy() < item.minAccuracy) && isTimeOK) {
                AppLog.info("FieldNotes", "HomeFragmentActivity We can use a recent location provided by any application that connected to google play services");
                item.lastLongitude = loc.getLongitude();
                item.lastLatitude = loc.getLatitude();
                item.lastAccuracy = loc.getAccuracy();
                final SharedPreferences.Editor setName = arrival.edit();
                setName.putFloat("last_accuracy", item.lastAccuracy);
                // Coordinates are stored as strings, which keep the full double. The stored time
                // is when they were saved, not the fix time.
                setName.putString("last_latitude", String.valueOf(item.lastLatitude));
                setName.putString("last_longitude", String.valueOf(item.lastLongitude));
                setName.putLong("last_localisation_time", new Date().getTime());
                setName.apply();

                AppLog.debug("From GetLastLocation() : " + loc.getLatitude() + "," + loc.getLongitude() + " Accuracy: " + loc.getAccuracy() + " m");
            } else {
                if (item.locationClient != null) {
                    if (!item.locationRequested && item.locationClient != null) {
                        AppLog.info("FieldNotes", "HomeFragmentActivity locationRequestUpdates");
                        // The flag is set before posting so later callbacks post no second
                        // request. Nothing here clears it.
                        item.locationRequested = true;
                        // Case 4 reaches the default branch of HomeActivityTask.run, which
                        // requests updates on the main looper.
                        item.runOnUiThread(new HomeActivityTask(item, 4));
                    }
                } else {
                    AppLog.info("FieldNotes", "HomeFragmentActivity getLastLocation can not start locationRequestUpdates because service is not connected");
                }
            }
        } else {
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

    @Override
    public void d(o3.c_2 configUpdate) {
        ((o3.a_2) target).d(configUpdate);
        ((o3.a_2) arg).d(configUpdate);
    }

    @Override
    public Object h(j1.g_2 task) {
        switch (type) {
            case 4:
                j4.j_2 tree = (j4.j_2) target;
                Map authorization = (Map) arg;
                return tree.b(0L, task, authorization);

            default:
                j4.j_2 arrayDescription = (j4.j_2) target;
                Date description = (Date) arg;
                // Record a successful fetch, or mark the fetch as throttled or failed
                if (task.h()) {
                    j4.m_2 metadata = arrayDescription.g_3;
                    synchronized (metadata.b) {
                        metadata.a.edit().putInt("last_fetch_status", -1)
                                .putLong("last_fetch_time_in_millis", description.getTime()).apply();
                    }
                } else {
                    Exception exception = task.f();
                    if (exception != null) {
                        if (exception instanceof FirebaseRemoteConfigFetchThrottledException) {
                            arrayDescription.g_3.g();
                        } else {
                            arrayDescription.g_3.f();
                        }
                    }
                }
                return task;
        }
    }
}
