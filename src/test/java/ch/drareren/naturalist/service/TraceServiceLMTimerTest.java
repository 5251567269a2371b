/*
 * Drives trace recording for a form under Robolectric. A form row is stored, and the trace service
 * is created by hand and registered so that both startService and bindService reach that same
 * instance. The form's date screen then starts it. Simulated GPS fixes go through the shadow
 * location manager, and after each fix the trace column is read back through a new session from
 * load. The trace screen's delete dialog finally empties the column. The fixes counter is the only
 * state the helpers share; it spaces the fixes in time.
 */
package ch.drareren.naturalist.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.ui.addobservation.DateTimeFormIsPreviousActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieIsPreviousFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.SyncServiceConnection;
import ch.drareren.naturalist.ui.addobservation.plus.TraceActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

/** J21: a form started with "record the trace" gets its GPS fixes; the trace can be deleted. */
@RunWith(RobolectricTestRunner.class)
public class TraceServiceLMTimerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void formStartedWithTraceStoresGpsFixesAndTraceIsDeleted() throws Exception {
        // Location permission and an enabled GPS provider must be in place before the service asks
        // for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_key_record_trace", "1").commit();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Form form = new Form();
        FormDao formDao = DaoSessionHelper.openSession(app, true).getFormDao();
        // insert fills in the generated id, which the screens receive as FORM_ID. Releasing at
        // once lets each later load open and close its own session.
        formDao.insert(form);
        DaoSessionHelper.release();

        // The service that startService and bindService reach.
        ServiceController<TraceServiceLMTimer> controller = Robolectric.buildService(TraceServiceLMTimer.class).create();
        TraceServiceLMTimer service = controller.get();
        // Robolectric runs no real bind, so the created instance's binder is registered for the
        // service intent, and bindService hands out that same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TraceServiceLMTimer.class),
                new ComponentName(app, TraceServiceLMTimer.class), service.onBind(null));

        // An earlier form that is still running, with the trace box ticked: Next starts the service.
        DateTimeFormIsPreviousActivity activity = Robolectric.buildActivity(DateTimeFormIsPreviousActivity.class,
                new Intent(app, DateTimeFormIsPreviousActivity.class).putExtra("FORM_ID", form.getId())).setup().get();
        activity.findViewById(R.id.datetime_button_next).performClick();
        // Robolectric only records startService, so the recorded intent is delivered by hand
        // through startCommand with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        controller.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after Next, before any fix has arrived, the date screen reports pending.
        assertTrue(activity.pending);
        // It records in the foreground, with the form's notification.
        assertEquals(43423, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.form_notification_title),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // The timer asks the GPS for a fix; a fix of 50 m is ignored, one of 8 m is stored.
        for (int i = 0; i < 500 && gps.getLocationUpdateListeners().isEmpty(); i++) Thread.sleep(10);
        gps.simulateLocation(fix(6.5, 46.5, 50f));
        shadowOf(Looper.getMainLooper()).idle();
        // The 50 m fix must leave the column null, so nothing at all was written for it.
        assertNull(load(form.getId()).getTrace());
        gps.simulateLocation(fix(6.625, 46.5, 8f));
        shadowOf(Looper.getMainLooper()).idle();
        String first = load(form.getId()).getTrace();
        // A point is space-separated fields ending in ';'. Its time field is matched as any digits
        // because fix() stamps the current wall-clock time.
        assertTrue(first, first.matches("6\\.625 46\\.5 \\d+ 8\\.0 10;"));
        // The first fix lets the form go on to the species.
        assertEquals(SpecieIsPreviousFragmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The end screen binds and takes one more point, which is appended.
        new SyncServiceConnection().onServiceConnected(null, service.onBind(null));
        gps.simulateLocation(fix(6.75, 46.75, 5f));
        shadowOf(Looper.getMainLooper()).idle();
        String trace = load(form.getId()).getTrace();
        // The second point must be appended after the first, not replace it.
        assertTrue(trace, trace.startsWith(first) && trace.substring(first.length()).matches("6\\.75 46\\.75 \\d+ 5\\.0 10;"));
        controller.destroy();

        // The trace screen's delete button clears it.
        TraceActivity traceActivity = Robolectric.buildActivity(TraceActivity.class,
                new Intent(app, TraceActivity.class).putExtra("FORM_ID", form.getId())).setup().get();
        traceActivity.findViewById(R.id.plus_trace_button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", load(form.getId()).getTrace());
        assertTrue(traceActivity.isFinishing());
    }

    private long fixes;

    /** A GPS fix, 2 s after the previous one (the shadow drops fixes closer than the requested 1 s). */
    private Location fix(double longitude, double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Elapsed time grows by 2 s per call: the first fix is at 2 000 000 000 ns, the second at
        // 4 000 000 000 ns.
        location.setElapsedRealtimeNanos(++fixes * 2000000000L);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private Form load(long id) {
        try {
            // A new session for every read sees what the service has written since. The finally
            // block keeps the open count balanced even when load throws.
            return DaoSessionHelper.openSession(app, false).getFormDao().load(id);
        } finally {
            DaoSessionHelper.release();
        }
    }
}
