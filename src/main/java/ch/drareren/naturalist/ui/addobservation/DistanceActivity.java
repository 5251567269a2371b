/*
 * Captures the observation position from GPS updates and, when Next is pressed, saves it along
 * with the distance field through MapPositionUtils.savePosition, passing on the ids and flags
 * taken from the intent. GPS updates go to a LocationReceiver created for this activity; they are
 * registered in onResume and removed in onPause. For a form with trace recording, onCreate also
 * starts the trace service. The class also handles accelerometer and magnetometer events and works
 * out the device pitch from them.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.drareren.naturalist.R;

import java.text.DecimalFormat;

import app.actions.ClickHandler;
import app.sync.LocationReceiver;
import ch.drareren.naturalist.service.TraceServiceLMTimer;
import ch.drareren.naturalist.util.MapPositionUtils;

@SuppressWarnings("deprecation")
public class DistanceActivity extends AppCompatActivity implements SensorEventListener {

    public static final int DEFAULT_VALUE = 0;
    /**
     * Sensor buffers sized as SensorManager expects: three axes per sensor, a 3x3 rotation matrix,
     * and azimuth, pitch and roll in radians.
     */
    public final float[] accelerometerValues = new float[3];
    public final float[] magnetometerValues = new float[3];
    public final float[] rotationMatrix = new float[9];
    public final float[] orientationValues = new float[3];
    /**
     * Passed as the last argument of savePosition; nothing in this class changes it.
     */
    public float distance = 1000F;
    public final DecimalFormat distanceFormat = new DecimalFormat("#0.0");
    public final LocationReceiver locationListener;
    public LocationManager locationManager;
    public double longitude;
    public double latitude;
    public TextView accuracyText;
    public Button nextButton;
    public Bundle extras;


    /**
     * The receiver is built in the constructor because it needs this activity as its argument, and
     * the field is final.
     */
    public DistanceActivity() {
        locationListener = new LocationReceiver(this);
    }

    /**
     * The position comes from the GPS alone: Next stays off until a fix is within 10 m, then
     * stores it on the observation and moves on as the map does.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        extras = getIntent().getExtras();
        accuracyText = findViewById(R.id.distance_textview_gps_accuracy);
        nextButton = findViewById(R.id.distance_button_next);
        nextButton.setEnabled(false);
        // Without extras, both ids fall back to 0 and isUpdate to false.
        final long formId = extras == null ? 0L : extras.getLong("FORM_ID", 0L);
        final long observationId = extras == null ? 0L : extras.getLong("OBSERVATION_ID");
        final boolean isUpdate = extras != null && extras.getBoolean("IS_UPDATE", false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // longitude and latitude are read when the button is clicked, so the latest values
                // stored in the fields are the ones saved.
                MapPositionUtils.savePosition(DistanceActivity.this, longitude, latitude, -1, 0, 0, 0,
                        false, isUpdate, false, formId, observationId, extras, "", distance);
            }
        });
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // As on the map: a form with trace recording starts the trace service.
        if (formId != 0L && extras.getBoolean("EXTRA_FORM_RECORD_TRACE", false)) {
            Intent traceIntent = new Intent(getApplicationContext(), TraceServiceLMTimer.class);
            traceIntent.putExtras(extras);
            // The form id goes to the service as a one-element array.
            traceIntent.putExtra("EXTRA_SERVICE_ID_FORM", new long[]{formId});
            startService(traceIntent);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // Asks for a fix at most every 1000 ms with no minimum movement, delivered on the main
            // thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0f, locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // Missing permission or provider: no position, Next stays off.
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Matches the registration in onResume, so GPS stops while the activity is in the
        // background.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public final void onBackPressed() {
        // Back simply closes the screen, without the confirmation that the Up button shows.
        finish();
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {

        // Each event updates only the buffer for its own sensor type; the other buffer keeps its
        // last reading.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            accelerometerValues[0] = sensorEvent.values[0];
            accelerometerValues[1] = sensorEvent.values[1];
            accelerometerValues[2] = sensorEvent.values[2];
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

            magnetometerValues[0] = sensorEvent.values[0];
            magnetometerValues[1] = sensorEvent.values[1];
            magnetometerValues[2] = sensorEvent.values[2];
        }


        if (accelerometerValues != null && magnetometerValues != null) {
            // Builds the rotation matrix from gravity and the magnetic field, then reads the
            // orientation; index 1 is the pitch, converted here to degrees.
            SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
            SensorManager.getOrientation(rotationMatrix, orientationValues);
            float pitch = (float) Math.toDegrees(orientationValues[1]);
            if (!(pitch > -70 && pitch < 70)) {
                throw new NullPointerException();
            } else {
                throw new NullPointerException();
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up opens a confirmation dialog; OK is handled by ClickHandler, while Cancel has
                // no listener and only closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.home_confirmation)
                        .setMessage(R.string.home_areyousure)
                        .setPositiveButton(android.R.string.ok, new ClickHandler(this, 7))
                        .setNegativeButton(R.string.cancel, null).create().show();
        }
        return super.onOptionsItemSelected(item);

    }


}
