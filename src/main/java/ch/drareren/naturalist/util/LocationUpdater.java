/*
 * Sets up periodic location updates and starts them once permission is granted. The constructor
 * builds a request for updates about every 10 s, no faster than every 2 s. It uses
 * LocationRequest.Builder on SDK 31+ and the older create and set calls below that, then creates
 * the LocationClient. startUpdates delivers results to locationCallback on the main looper.
 */
package ch.drareren.naturalist.util;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import app.actions.IndexedValueListener;
import com.google.android.gms.location.LocationRequest;
import location.LocationClient;
import com.google.android.gms.location.LocationCallback;
import logging.AppLog;

public final class LocationUpdater {
   public final LocationCallback locationCallback;
   public final PermissionRequester permissionHelper;
   public LocationRequest locationRequest;
   public LocationClient fusedClient;
   /**
    * started is set before the request, so after a SecurityException it stays true and later
    * startUpdates calls do nothing.
    */
   public boolean started = false;

   public LocationUpdater(Context context, IndexedValueListener locationCallback, PermissionRequester permissionHelper) {
      this.locationCallback = locationCallback;
      this.permissionHelper = permissionHelper;
      Integer locationIntervalMs = 10000;
      Integer locationFastestIntervalMs = 2000;
      if (Build.VERSION.SDK_INT >= 31) {
         LocationRequest.Builder builder = new LocationRequest.Builder((long)locationIntervalMs);
         builder.setWaitForAccurateLocation(false);
         long minUpdateIntervalMillis = (long)locationFastestIntervalMs;
         builder.setMinUpdateIntervalMillis(minUpdateIntervalMillis);
         minUpdateIntervalMillis = (long)locationIntervalMs;
         // The maximum delay equals the 10 s interval, so updates are not held back for longer
         // than one interval.
         builder.setMaxUpdateDelayMillis(minUpdateIntervalMillis);
         this.locationRequest = builder.build();
      } else {
         this.locationRequest = LocationRequest.create();
         this.locationRequest.setInterval(locationIntervalMs);
         this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
         this.locationRequest.setFastestInterval(locationFastestIntervalMs);
      }

      if (this.fusedClient == null) {
         this.fusedClient = new LocationClient(context);
      }

   }

   public void startUpdates() {
      // Does nothing if updates have already started, if there is no client, or if permission is
      // missing.
      if (!this.started && this.fusedClient != null && this.permissionHelper.isGranted()) {
         try {
            this.started = true;
            this.fusedClient.requestLocationUpdates(this.locationRequest, this.locationCallback, Looper.getMainLooper());
         } catch (SecurityException e) {
            AppLog.d("Drareren", "locationRequestUpdates SecurityException e: " + e.getMessage());
         }

      }
   }
}
