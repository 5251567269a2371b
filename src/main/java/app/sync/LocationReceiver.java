/*
 * LocationListener with two modes, chosen by constructor. In trace mode, the first fix of a
 * request that is accurate to 20 m is turned into a trace point, written to every tracked form
 * row, added to the service's short track, and then updates are removed, so each request stores
 * one fix. In distance mode, every fix updates a DistanceActivity's coordinates and accuracy
 * label. The provider and status callbacks do nothing.
 */
package app.sync;

import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.service.TraceServiceLMTimer;
import ch.drareren.naturalist.ui.addobservation.DateTimeFormIsPreviousActivity;
import ch.drareren.naturalist.ui.addobservation.DistanceActivity;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.TimedGeoPoint;

import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import logging.AppLog;

import reporting.ErrorReporter;

public final class LocationReceiver implements LocationListener {

    public final int type;

    public final ContextWrapper contextWrapper;

    /**
     * Selects distance mode for a DistanceActivity.
     */
    public LocationReceiver(DistanceActivity distanceActivity) {
        this.type = 1;
        this.contextWrapper = distanceActivity;
    }

    @Override
    public final void onLocationChanged(Location location) {
        Object obj = this.contextWrapper;
        switch (this.type) {
            case 0:
                // Fixes worse than 20 m, or fixes that arrive while no request is active, are
                // ignored and updates keep coming, so the service waits for a usable fix.
                if (location.getAccuracy() > 20.0f || !((TraceServiceLMTimer) obj).requestingUpdates) {
                    return;
                }
                Locale locale = Locale.getDefault();
                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
                // The separators are fixed so the text is the same in every locale; "#.#####"
                // keeps up to five decimals, rounded up by CEILING, so 7.4412345 becomes
                // "7.44124".
                decimalFormatSymbols.setDecimalSeparator('.');
                decimalFormatSymbols.setGroupingSeparator(',');
                DecimalFormat decimalFormat = new DecimalFormat("#.#####", decimalFormatSymbols);
                decimalFormat.setRoundingMode(RoundingMode.CEILING);
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                long time = new Timestamp(System.currentTimeMillis()).getTime();

                TraceServiceLMTimer timer = (TraceServiceLMTimer) obj;
                // Each point reads "lon lat seconds accuracy detail;", with time in whole epoch
                // seconds and accuracy as float text, such as "7.44124 46.9481 <seconds> 8.0
                // <detail>;".
                String str = decimalFormat.format(longitude) + " " + decimalFormat.format(latitude) + " " + String.valueOf(time / 1000).split("\\.")[0] + " " + location.getAccuracy() + " " + timer.traceDetail() + ";";
                try {
                    DaoSessionHelper.openSession(timer, true);
                    DaoSessionHelper.database.beginTransaction();
                    // After a reset, the first point replaces each form's trace; later points are
                    // appended with SQL concatenation, so the column grows by one segment per fix.
                    if (((TraceServiceLMTimer) obj).resetTrace) {
                        for (Long l : ((TraceServiceLMTimer) obj).formIds) {
                            DaoSessionHelper.database.execSQL("UPDATE mb_form_data SET trace = ? WHERE _id = ?", new Object[]{str, l});
                        }
                        ((TraceServiceLMTimer) obj).resetTrace = false;
                    } else {
                        for (Long l2 : ((TraceServiceLMTimer) obj).formIds) {
                            DaoSessionHelper.database.execSQL("UPDATE mb_form_data SET trace = trace || ? WHERE _id = ?", new Object[]{str, l2});
                        }
                    }
                    // Marked successful before the in-memory track work, so an exception from
                    // updateTrack is logged but the rows still commit when endTransaction runs.
                    DaoSessionHelper.database.setTransactionSuccessful();
                    ((TraceServiceLMTimer) obj).points.add(new TimedGeoPoint(latitude, longitude, Long.valueOf(time)));
                    // The track is redrawn only once there are two points, and removing the oldest
                    // after each add keeps at most the latest four.
                    if (((TraceServiceLMTimer) obj).points.size() > 1) {
                        TraceServiceLMTimer.updateTrack((TraceServiceLMTimer) obj);
                    }
                    if (((TraceServiceLMTimer) obj).points.size() > 4) {
                        ((TraceServiceLMTimer) obj).points.remove(0);
                    }
                } catch (Exception e) {
                    AppLog.d("FieldApp", "Error TraceService saving localisation. " + e.getMessage());
                    ErrorReporter.getInstance().report(e);
                } finally {
                    ((TraceServiceLMTimer) obj).locationManager.removeUpdates(((TraceServiceLMTimer) obj).locationListener);
                    ((TraceServiceLMTimer) obj).requestingUpdates = false;
                    // Together with removing the listener and clearing requestingUpdates just
                    // above, this runs whether or not the write succeeded, so a later
                    // GpsRequestTask run can start a new request.
                    DaoSessionHelper.database.endTransaction();
                    DaoSessionHelper.release();
                }
                // A form screen waiting on this fix is moved on to its next form once; pending is
                // cleared first, so a later fix does not navigate again.
                DateTimeFormIsPreviousActivity formTimeHolder = ((TraceServiceLMTimer) obj).activity;
                if (formTimeHolder != null) {
                    DateTimeFormIsPreviousActivity dateTimeFormIsPreviousActivity = (DateTimeFormIsPreviousActivity) formTimeHolder;
                    if (dateTimeFormIsPreviousActivity.pending) {
                        dateTimeFormIsPreviousActivity.pending = false;
                        FormNavigator.startNextFormActivity(dateTimeFormIsPreviousActivity, 0L, dateTimeFormIsPreviousActivity.extras);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Null fixes are ignored; otherwise the latest fix always overwrites the
                // activity's fields, even when its accuracy is worse.
                if (location == null) {
                    return;
                }
                DistanceActivity activity = (DistanceActivity) obj;
                activity.longitude = location.getLongitude();
                activity.latitude = location.getLatitude();
                activity.distance = location.getAccuracy();
                // The position is good enough to move on once it is within 10 m.
                if (activity.distance <= 10.0f) {
                    // This listener only ever enables the button, so a later, worse fix leaves it
                    // on.
                    activity.nextButton.setEnabled(true);
                }
                // The label shows the latest accuracy, formatted with the activity's
                // distanceFormat, inside the distance_gps_accuracy string resource.
                activity.accuracyText.setText(String.format(activity.getString(R.string.distance_gps_accuracy), activity.distanceFormat.format(activity.distance)));
                return;
        }
    }

    @Override
    public final void onProviderDisabled(String str) {
    }

    @Override
    public final void onProviderEnabled(String str) {
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }

    /**
     * Selects trace mode; the timer supplies the flag, form ids, location manager and listener
     * that onLocationChanged reads and resets.
     */
    public LocationReceiver(TraceServiceLMTimer timer) {
        this.type = 0;
        this.contextWrapper = timer;
        new Location("gps");
    }
}
