/*
 * Keeps one Timer alive across start commands. Each start refreshes the form ids and the
 * foreground notification, but only the first start, when timer is still null, schedules ticks
 * right away with the current period. Each tick runs GpsRequestTask. updateTrack replaces the
 * Timer with one using the other period when the recent points switch between still and moving.
 * onDestroy cancels the timer and removes the location listener, so no later fix is handled.
 */
package ch.drareren.naturalist.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Timer;

import app.sync.GpsRequestTask;
import app.sync.LocationReceiver;
import app.sync.TraceServiceBinder;
import ch.drareren.naturalist.ui.addobservation.DateTimeFormIsPreviousActivity;
import ch.drareren.naturalist.util.TimedGeoPoint;
import ch.drareren.naturalist.util.NotificationHelper;

/**
 * Records the GPS trace of the running forms (extra EXTRA_SERVICE_ID_FORM). A timer asks the GPS
 * provider for one fix at a time (GpsRequestTask); LocationReceiver writes each fix into
 * mb_form_data.trace as "lon lat epochSec accuracy detail;" and stops the updates until the next
 * tick. The tick is short while the user moves and long while he stands still. It records in the
 * foreground with the form's notification (id 43423), which the map leaves to it.
 */
public class TraceServiceLMTimer extends Service {

    public static final int DEFAULT_VALUE = 0;
    /**
     * Tick lengths in milliseconds; traceDetail reports them as 10 and 60 seconds.
     */
    public static final long MOVING_PERIOD = 10000L;
    public static final long STILL_PERIOD = 60000L;
    /** Metres under which the last points count as the same place (LocationReceiver keeps fixes up to 20 m). */
    public static final float STILL_DISTANCE = 20.0f;

    public LocationManager locationManager;
    public LocationListener locationListener;
    public boolean requestingUpdates = false;
    /** The first fix of a run replaces the trace, the others are appended to it. */
    public boolean resetTrace = true;
    public final ArrayList<Long> formIds = new ArrayList<>();
    /** The last fixes, at most 4 (LocationReceiver drops the oldest). */
    public final ArrayList<TimedGeoPoint> points = new ArrayList<>();
    /** Set while DateTimeFormIsPreviousActivity waits for the first fix before moving on. */
    public DateTimeFormIsPreviousActivity activity;
    public Timer timer;
    public long period = MOVING_PERIOD;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationReceiver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which Android passes when it recreates a START_STICKY service, or a
        // missing extra keeps the previous form ids.
        long[] ids = intent == null ? null : intent.getLongArrayExtra("EXTRA_SERVICE_ID_FORM");
        if (ids != null) {
            formIds.clear();
            for (long id : ids) formIds.add(id);
        }
        if (NotificationHelper.instance == null) {
            NotificationHelper.instance = new NotificationHelper(getApplicationContext());
        }
        startForeground(43423, NotificationHelper.instance.formBuilder.build());
        // A repeated start command keeps the running timer, so its rhythm is not reset. Only the
        // first start asks for a fix at once (delay 0).
        if (timer == null) schedule(this, 0L, period);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new TraceServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        locationManager.removeUpdates(locationListener);
        requestingUpdates = false;
        super.onDestroy();
    }

    /**
     * Asks for a fix now, outside the timer (the form end screen takes the last point this way).
     */
    public final void startWork() {
        new GpsRequestTask(this, 1).run();
    }

    /**
     * The detail of each point: the seconds between two fixes when it was taken.
     */
    public final String traceDetail() {
        // A period of 10000 ms gives "10" and 60000 ms gives "60"; integer division drops any
        // remainder.
        return String.valueOf(period / 1000);
    }

    /**
     * Chooses the tick from the last points: the long one when they all lie within
     * STILL_DISTANCE of the newest, the short one otherwise.
     */
    public static void updateTrack(TraceServiceLMTimer service) {
        // Expects at least one point. The newest point is the reference for every distance.
        TimedGeoPoint last = service.points.get(service.points.size() - 1);
        float[] distance = new float[1];
        long period = STILL_PERIOD;
        for (TimedGeoPoint point : service.points) {
            Location.distanceBetween(point.latitude, point.longitude, last.latitude, last.longitude, distance);
            // One point farther than STILL_DISTANCE from the newest is enough for the short tick.
            // For example, points 5, 12 and 25 m away give MOVING_PERIOD.
            if (distance[0] > STILL_DISTANCE) period = MOVING_PERIOD;
        }
        if (period != service.period) {
            // A cancelled Timer cannot be reused, so a new one is created. With delay equal to
            // period, the first new tick comes one full period later rather than at once.
            service.timer.cancel();
            schedule(service, period, period);
        }
    }

    public static void schedule(TraceServiceLMTimer service, long delay, long period) {
        // period is stored before the Timer starts, so traceDetail already matches the tick of the
        // first request.
        service.period = period;
        service.timer = new Timer();
        service.timer.schedule(new GpsRequestTask(service, 0), delay, period);
    }
}
