/*
 * Edits a form's date, start and stop times, comment and "full" flag. onCreate loads the form and
 * its finished, timed observations. When such observations exist, the date comes from the first
 * one and the date button is hidden; otherwise the date can be chosen. It then fills the date,
 * start and stop calendars, applies the form's stored start and stop times to startTime and
 * stopTime, and wires the save, time-picker and date listeners to this activity. updateLabels
 * renders startTime and stopTime, so it has to be called again whenever those calendars change.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.ui.addobservation.ActionClickListener;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import app.listeners.SaveFormClickListener;
import app.listeners.TimePickerClickListener;

import logging.AppLog;

import reporting.ErrorReporter;

/**
 * This activity manage the edition of the form data, selecting a new date and time values
 */
public class FormChangeDataActivity extends AppCompatActivity {

    /**
     * Passed to FormNavigator.confirmExitForm when the home button is pressed.
     */
    public boolean isUpdate = false;
    public long observationId;
    public long formId;

    public TextView dateTimeText;
    public Button startTimeButton;
    public Button stopTimeButton;
    /**
     * These four calendars are set once in onCreate from local calendars. dateCalendar and
     * startCalendar are the same objects given to the date listener, so its changes can be seen
     * through these fields.
     */
    public Calendar dateCalendar;
    public Calendar startCalendar;
    public Calendar stopCalendar;
    public Calendar blankCalendar;

    public final ErrorReporter logger = ErrorReporter.getInstance();
    /**
     * startTime and stopTime start at the current time and change only when the form holds a
     * positive value for them.
     */
    public final Calendar startTime = Calendar.getInstance();
    public final Calendar stopTime = Calendar.getInstance();
    public Button dateButton;


    public EditText commentEdit;
    public CheckBox isFullCheck;

    @Override
    public final void onBackPressed() {
        finish(); //close the activity
    }


    /**
     * The date button and the start button both take their text from startTime. The summary reads
     * "<full start date and time> -> <stop time>", so with start 08:15 and stop 09:30 it ends in
     * "08:15:00 -> 09:30:00", depending on the locale.
     */
    public final void updateLabels() {
        SimpleDateFormat myFormat = new SimpleDateFormat();
        dateButton.setText(DateFormat.getDateInstance(DateFormat.LONG).format(startTime.getTime()));
        startTimeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(startTime.getTime()));
        stopTimeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(stopTime.getTime()));
        dateTimeText.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM).format(startTime.getTime()) + " -> "
                + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(stopTime.getTime()));
    }




    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_change_data);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.formchangedata_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Calendar dateCal = new GregorianCalendar();
        Calendar startCal = new GregorianCalendar();
        Calendar stopCal = new GregorianCalendar();
        Calendar blancCal = new GregorianCalendar();

        dateTimeText = (TextView) findViewById(R.id.datetime_textview_datetime);
        dateButton = (Button) findViewById(R.id.datetime_select_date);
        startTimeButton = (Button) findViewById(R.id.datetime_select_start_time);
        stopTimeButton = (Button) findViewById(R.id.datetime_select_stop_time);

        // Keep these time values between state, init to -1
        Long start_time_value = -1L;
        Long stop_time_value = -1L;
        Long first_time_value = -1L;
        Long date_time_value = -1L;

        commentEdit = (EditText)findViewById(R.id.end_form_comment);
        isFullCheck = (CheckBox)findViewById(R.id.form_change_data_isfull);

        // Remains true only when the form has no finished, timed observations, which is the case
        // where the user may choose the date.
        boolean is_date_value = true;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            observationId = extras.getLong("OBSERVATION_ID");
            isUpdate = extras.getBoolean("IS_UPDATE", false);
            formId = extras.getLong("FORM_ID", 0);

            try {
                // If formId is missing (0) and no form loads, form.getId_form() throws. The catch
                // reports it and every value stays at -1.
                DaoSession session = DaoSessionHelper.openSession(this, false);
                Form form;
                FormDao formDao = session.getFormDao();
                ObservationDao observationDao = session.getObservationDao();
                form = formDao.load(formId);
                QueryBuilder<Observation> qb = observationDao.queryBuilder();
                // Only finished observations (Finished = 1) with a time (No_time false) count,
                // ordered from earliest to latest.
                qb.where(ObservationDao.Properties.Id_form.eq(form.getId_form()),
                        ObservationDao.Properties.No_time.eq(false),
                        ObservationDao.Properties.Finished.eq(1));
                qb.orderAsc(ObservationDao.Properties.Observated_at);
                List<Observation> listO = qb.list();
                if(listO.size() == 0) {
                    // no timed observation yet: the date defaults to 1 January 1902 and can be chosen
                    Calendar calendar = new GregorianCalendar();
                    first_time_value = calendar.getTimeInMillis();
                    calendar.set(1902, Calendar.JANUARY, 1, 0, 0, 0);
                    // set(year, month, day, hour, minute, second) leaves the milliseconds of the
                    // current time in place, so they are cleared separately.
                    calendar.set(Calendar.MILLISECOND, 0);

                    date_time_value = calendar.getTimeInMillis();
                    dateButton.setVisibility(View.VISIBLE);
                } else {
                    // the date follows the first observation and cannot be chosen
                    date_time_value = listO.get(listO.size()-1).getObservated_at();
                    first_time_value = listO.get(0).getObservated_at();
                    dateButton.setVisibility(View.GONE);
                    is_date_value = false;
                }

                if (form.getComment() != null && !form.getComment().equals("")) {
                    commentEdit.setText(form.getComment());
                }
                // These Long values can be null; the null stop case is handled after the try
                // block.
                start_time_value = form.getTime_start();
                stop_time_value = form.getTime_stop();
                isFullCheck.setChecked(form.getIs_full());
            } catch (Exception ex) {
                logger.report(ex);
            } finally {
                DaoSessionHelper.release();
            }
        }

        // When the extras are missing, both values are still -1, so these calendars are set to one
        // millisecond before the epoch.
        startCal.setTimeInMillis(first_time_value);
        stopCal.setTimeInMillis(date_time_value); //stop time... according to db structure

        if(is_date_value) {
            dateCal.setTimeInMillis(date_time_value);
        } else {
            // dateCal becomes midnight of the first observation's day. Seconds and milliseconds
            // are cleared after the five-argument set, because that set does not touch them.
            dateCal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE), 0, 0);
            dateCal.set(Calendar.SECOND, 0);
            dateCal.set(Calendar.MILLISECOND, 0);
        }
        this.dateCalendar = dateCal;
        this.startCalendar = startCal;
        this.stopCalendar = stopCal;
        this.blankCalendar = blancCal;



        // get the start and end hours from the form
        if (start_time_value != null && start_time_value > 0) {
            startTime.setTimeInMillis(start_time_value);
        }

        if (stop_time_value == null) {
            AppLog.warn("Drareren", "An error has occurred: end time is null in edit, use start time by default and display an error message");
            // Display a message saying that an error occurs
            new AlertDialog.Builder(this)
                    .setTitle(R.string.login_dialog_general_error_title)
                    .setMessage(R.string.datetime_wrong_time)
                    .setNegativeButton(android.R.string.ok, null)
                    .create()
                    .show();
            // The stop time falls back to the start time. If that is also null, the check below is
            // skipped and stopTime stays at the current time.
            stop_time_value = start_time_value;
        }

        if (stop_time_value != null && stop_time_value > 0) {
            stopTime.setTimeInMillis(stop_time_value);
        }

        findViewById(R.id.datetime_button_next).setOnClickListener(new SaveFormClickListener(this));
        startTimeButton.setOnClickListener(new TimePickerClickListener(this, 0));
        stopTimeButton.setOnClickListener(new TimePickerClickListener(this, 1));
        // The date listener gets the same dateCal and startCal objects that are stored in the
        // fields, along with code 3.
        dateButton.setOnClickListener(new ActionClickListener(this, dateCal, startCal, 3));

        // Shows the loaded times once; after that the labels only change when updateLabels is
        // called again.
        updateLabels();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The exit goes through FormNavigator with the observation, form and isUpdate, while
            // super still handles the item afterwards.
            FormNavigator.confirmExitForm(this, observationId, formId,
                    true, isUpdate, false);

        }
        return super.onOptionsItemSelected(item);
    }
}
