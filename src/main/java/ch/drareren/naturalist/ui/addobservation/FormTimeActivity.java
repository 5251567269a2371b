/*
 * Lets the user set an observation's time inside its form's start and stop window, or mark the
 * observation as having no time. onCreate loads the window and any saved time from the database,
 * fills selectedCalendar, and shows the window with its length. selectedCalendar is shared state:
 * refreshTimeDisplay reads it, it is saved across recreation, and the attached listeners act on
 * it. Leaving with Up or Back deletes the current observation.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import logging.AppLog;
import reporting.ErrorReporter;

public class FormTimeActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;
    public CheckBox noTimeCheckBox;
    public Button timeButton;
    public TextView dateTimeTextView;
    public TextView formTimeTextView;
    /**
     * Starts at the current time and is always overwritten in onCreate: from the saved observation
     * time, the window midpoint, or the saved instance state.
     */
    public final Calendar selectedCalendar = Calendar.getInstance();
    public Calendar startCalendar;
    public Calendar stopCalendar;
    public Bundle extras;
    public long formId;
    public long observationId;
    public final ErrorReporter logger = ErrorReporter.getInstance();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_time);

        Toolbar myToolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(R.string.formtime_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // -1 means not loaded, and no-time is assumed until the observation says otherwise.
        Boolean noTime = true;
        long timeStart = -1;
        long timeStop = -1;
        long datetime = -1;

        extras = getIntent().getExtras();
        if (extras != null) {
            observationId = extras.getLong("OBSERVATION_ID");
            boolean isUpdate = extras.getBoolean("IS_UPDATE", false);
            formId = extras.getLong("FORM_ID", 0);
            try {
                // The session is released in finally, so it is freed even when loading throws.
                DaoSession session = DaoSessionHelper.openSession(this, false);
                Form form = session.getFormDao().load(formId);
                timeStart = form.getTime_start();
                timeStop = form.getTime_stop();

                Observation observation = session.getObservationDao().load(observationId);
                if (observation != null) {
                    // The stored time is used only when both the no-time flag and the timestamp
                    // are set; otherwise the defaults stay.
                    if ( (observation.getNo_time() != null) && (observation.getObservated_at() != null) ) {
                        datetime = observation.getObservated_at();
                        noTime = observation.getNo_time();
                    }
                }
            } catch (Exception ex) {
                AppLog.d("Fieldnotes", "Error datetime observationId(" + observationId + ") settime: " + timeStart + "/" + timeStop + "/" + datetime + " - " + ex.getMessage());
                logger.report(ex);
            } finally {
                DaoSessionHelper.release();
            }
        }

        PreferenceManager.getDefaultSharedPreferences(this);

        dateTimeTextView = findViewById(R.id.datetime_textview_datetime);
        formTimeTextView = findViewById(R.id.datetime_textview_formtime);
        timeButton = findViewById(R.id.datetime_select_obs_time);
        noTimeCheckBox = findViewById(R.id.datetime_checbox_notime);
        // The initial state is applied before the listener is attached, so setting it does not
        // fire the listener.
        noTimeCheckBox.setChecked(noTime);
        applyNoTimeState(noTime);
        noTimeCheckBox.setOnCheckedChangeListener(new DateTimeCheckListener(this, 2));

        // If the form failed to load, both calendars are set to -1 ms, just before the epoch.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(timeStart);

        Calendar stop = Calendar.getInstance();
        stop.setTimeInMillis(timeStop);

        startCalendar = start;
        stopCalendar = stop;

        if (datetime > 0) {
            selectedCalendar.setTimeInMillis(datetime);
        } else {
            // The midpoint of the window, e.g. 10:00 to 11:00 gives (3,600,000 / 2) ms after
            // 10:00, which is 10:30.
            selectedCalendar.setTimeInMillis((timeStop - timeStart) / 2 + timeStart);
        }

        // A time saved before recreation replaces both the database value and the midpoint.
        if (savedInstanceState != null) {
            Calendar savedCalendar = (Calendar) savedInstanceState.getSerializable("time");
            if (savedCalendar != null) {
                selectedCalendar.setTimeInMillis(savedCalendar.getTimeInMillis());
            }
        }

        String formTimeString = "";
        // Whole minutes, truncated; for example 95 gives "1 hour" and "35 minutes", while 120
        // gives "2 hours" with an empty minutes part.
        long delta = (timeStop - timeStart) / 60000;
        if (delta >= 60) {
            long delta_hours = delta / 60;
            long delta_minutes = delta - (delta_hours * 60);
            String hours;
            if (delta_hours > 1) {
                hours = String.format(getString(R.string.duration_hours), delta_hours);
            } else {
                hours = String.format(getString(R.string.duration_hour), delta_hours);
            }
            String minutes = "";
            if (delta_minutes > 0) {
                if (delta_minutes > 1) {
                    minutes = String.format(getString(R.string.duration_minutes), delta_minutes);
                } else {
                    minutes = String.format(getString(R.string.duration_minute), delta_minutes);
                }
            }
            formTimeString = hours + " " + minutes;
        } else {
            // Under an hour, the plural format is used for any count, even 1.
            formTimeString = String.format(getString(R.string.duration_minutes), delta);
        }

        new SimpleDateFormat();
        String formtime = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(startCalendar.getTime()) +
                " -> " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(stopCalendar.getTime()) + " (" + formTimeString + ")";

        formTimeTextView.setText(formtime);

        // Both buttons use TimeFormClickListener; the int picks the action, 0 for Next and 1 for
        // the time button.
        findViewById(R.id.datetime_button_next).setOnClickListener(new TimeFormClickListener(this, 0));
        timeButton.setOnClickListener(new TimeFormClickListener(this, 1));

        refreshTimeDisplay();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up discards the observation being created, as Back does.
                FormNavigator.deleteCurrentObservation(this, observationId);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putSerializable("time", selectedCalendar);
    }

    @Override
    public final void onBackPressed() {
        FormNavigator.deleteCurrentObservation(this, observationId);
        finish();
    }

    /**
     * true disables the time button and greys both texts; false enables the button and restores
     * the colours.
     */
    public final void applyNoTimeState(Boolean noTimeState) {
        if (!noTimeState) {
            timeButton.setEnabled(true);
            timeButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            dateTimeTextView.setTextColor(ContextCompat.getColor(this, R.color.foreground1));
        } else {
            timeButton.setEnabled(false);
            timeButton.setTextColor(ContextCompat.getColor(this, R.color.common_google_signin_btn_text_light_disabled));
            dateTimeTextView.setTextColor(ContextCompat.getColor(this, R.color.transparent_gray));
        }
    }

    /**
     * Shows the full date with a medium time in the text view and a short time on the button; call
     * it after each change to selectedCalendar.
     */
    public final void refreshTimeDisplay() {
        new SimpleDateFormat();
        dateTimeTextView.setText(
                DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM).format(selectedCalendar.getTime()));

        String hour = DateFormat.getTimeInstance(DateFormat.SHORT).format(selectedCalendar.getTime());
        timeButton.setText(hour);

    }
}
