/*
 * Lets the user pick the date, and optionally the time, of an observation. onCreate reads
 * "OBSERVATION_ID" and "IS_UPDATE", counts finished observations, and loads the observation's
 * stored date and no-time flag. It then seeds the shared calendar from the stored date if one is
 * positive, otherwise from a recently used date in preferences, and finally from any value saved
 * across recreation. updateLabels redraws the summary and the button captions from that calendar,
 * showing the time only while the checkbox is checked. Leaving with back or the home button
 * deletes the current observation through FormNavigator.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import dialogs.DialogHelper;
import dialogs.DialogStyle;

import reporting.ErrorReporter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The date/time selector for the observation.
 */
public class DateTimeActivity extends AppCompatActivity {

	public static final int defaultFlag = 0 ;

	/**
	 * onCreate seeds this calendar, updateLabels reads it and onSaveInstanceState stores it; being
	 * final, it stays the same instance and only its time changes.
	 */
	public final Calendar calendar = Calendar.getInstance();
	public CheckBox setTimeCheckBox;
	public TextView dateTimeText;
	public Button selectDateButton;
	public Button selectTimeButton;
	public long observationId;
	public Bundle extras;
	public boolean isUpdate = false;
	public Calendar instanceCalendar;
	public SharedPreferences preferences;
	public final ErrorReporter logger = ErrorReporter.getInstance();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_datetime);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);  
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.datetime_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

		long observationDate = -1;
		int observationCount = 0;   // how many finished observations so far
		boolean isTimeSelection = false;
		
		extras = getIntent().getExtras();
		if (extras != null) {
			observationId = extras.getLong("OBSERVATION_ID");
			isUpdate = extras.getBoolean("IS_UPDATE", false);

			try {
				DaoSession session = DaoSessionHelper.openSession(this, false);
				AbstractDao abstractDao = session.getObservationDao();
				QueryBuilder queryBuilder = abstractDao.queryBuilder();
				queryBuilder.where(ObservationDao.Properties.Finished.eq(true));
				// Counts by listing every finished row and taking the size, so all matching rows
				// are loaded.
				observationCount = queryBuilder.list().size();

				Observation observation = (Observation) abstractDao.load(observationId);
				// Both fields are boxed and may be null; unless all three checks pass, time
				// selection stays off and observationDate stays -1.
				if ((observation != null) && (observation.getNo_time() != null) && (observation.getObservated_at() != null)) {
					isTimeSelection = !observation.getNo_time();
					observationDate = observation.getObservated_at();
				}
			}
			catch (Exception e) {
				logger.recordException(e);
			}
			finally {
				DaoSessionHelper.release();
			}

			// When an observation was just created, show the number of finished observations
			if (extras.getBoolean("IS_OBSERVATION_CREATED")) {
				// Example: with 12 finished observations the message is the confirmation text
				// followed by " (12)".
				String feedback = getString(R.string.plus_observation_confirmed) + " (" + String.valueOf(observationCount) + ")";
				DialogHelper.show(this, feedback, DialogStyle.CONFIRM);
			}
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		setTimeCheckBox = (CheckBox) findViewById(R.id.datetime_checkbox_settime);
		dateTimeText = (TextView) findViewById(R.id.datetime_textview_datetime);
		selectDateButton = (Button) findViewById(R.id.datetime_select_date);
		selectTimeButton = (Button) findViewById(R.id.datetime_select_time);
		instanceCalendar = Calendar.getInstance();

		// Starts from the current time in the calendar's own time zone before the fallbacks below.
		calendar.setTimeInMillis(Calendar.getInstance(calendar.getTimeZone()).getTimeInMillis());
		// is the time stored in db? If so get it as default time,
		// otherwise reuse the last selected date if the last observation was created less than 5 minutes ago
		if (observationDate > 0) {
			calendar.setTimeInMillis(observationDate);
		}
		else {
			long previousObservationTime = preferences.getLong("last_passed_observation_creation_date", 0);
			// 300000 ms is 5 minutes. Example: a last creation at t with now at t+200000 gives
			// 200000 < 300000, so the last selected date is reused; with no stored creation time
			// the default 0 makes the difference huge, and the current time is kept.
			if (calendar.getTimeInMillis() - previousObservationTime < 300000) {
				long previousObservationSelectedDate = preferences.getLong("last_passed_observation_selected_date", calendar.getTimeInMillis());
				calendar.setTimeInMillis(previousObservationSelectedDate);
			}
		}
		// Runs last so that a value saved before recreation overrides both the stored and the
		// remembered date.
		if (savedInstanceState != null) {
			Calendar time = (Calendar) savedInstanceState.getSerializable("time");
			if (time != null) {
				calendar.setTimeInMillis(time.getTimeInMillis());
			}
		}

		View button = findViewById(R.id.datetime_button_next);
		button.setOnClickListener(new DateTimeClickListener(this, 0));

		selectTimeButton.setOnClickListener(new DateTimeClickListener(this, 1));
		selectDateButton.setOnClickListener(new DateTimeClickListener(this, 2));
		// The time button starts hidden whatever isTimeSelection is.
		findViewById(R.id.datetime_select_time).setVisibility(View.GONE);

		updateLabels();
		// The listener is attached before setChecked, so restoring a stored time triggers it just
		// as a user tap would.
		setTimeCheckBox.setOnCheckedChangeListener(new DateTimeCheckListener(this, 0));

		if (isTimeSelection) setTimeCheckBox.setChecked(true);
	}

    /**
     * The summary uses a FULL date with a MEDIUM time when the box is checked and a FULL date
     * alone otherwise; the buttons always show a LONG date and a SHORT time. This has to be called
     * again after any change to calendar.
     */
    public final void updateLabels() {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

		if (setTimeCheckBox.isChecked()) {
			DateFormat dateFormatFull = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
			dateTimeText.setText(dateFormatFull.format(calendar.getTime()));
		}
		else {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
			dateTimeText.setText(dateFormat.format(calendar.getTime()));
		}

		DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.LONG);
		DateFormat dateFormatTime = DateFormat.getTimeInstance(DateFormat.SHORT);

		selectDateButton.setText(dateFormatDate.format(calendar.getTime()));
		selectTimeButton.setText(dateFormatTime.format(calendar.getTime()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back under "time" and copies only its milliseconds.
		outState.putSerializable("time", calendar);
	}

	@Override
	public final void onBackPressed() {
		// Going back deletes the observation with observationId before closing the screen.
		FormNavigator.deleteCurrentObservation(this, observationId);
		finish();
	}

	@Override
    public final boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
        // The toolbar up arrow behaves like back; the super call still runs for every item.
        if(itemId == android.R.id.home) {
            FormNavigator.deleteCurrentObservation(this, observationId);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
