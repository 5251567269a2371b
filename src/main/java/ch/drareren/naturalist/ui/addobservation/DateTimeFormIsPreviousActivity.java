/*
 * Lets the user set the start date and time of a form, with an optional remark and a choice about
 * recording a trace. onCreate sets up the toolbar, a location permission helper, a comment toggle
 * and a trace checkbox seeded from "preference_key_record_trace", and reads "FORM_ID". It sets
 * currentTime to now unless a value was saved across recreation. The date and time buttons open
 * pickers through listeners given this activity, the next button uses ActionClickListener with
 * mode 1, and updateLabels redraws the buttons and start-date text from currentTime. isRecent
 * compares currentTime with the clock, and buildTraceDialog builds a popup about trace recording.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.Manifest;
import android.content.SharedPreferences;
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
import androidx.preference.PreferenceManager;

import app.actions.ActionClickListener;
import app.actions.CancelDialogClickListener;

import app.sync.ActivityRef;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.PermissionRequester;

import reporting.ErrorReporter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The date/time selector for a form.
 */
public class DateTimeFormIsPreviousActivity extends AppCompatActivity implements ActivityRef {

	public static final int defaultFlag = 0 ;

	public final Calendar currentTime = Calendar.getInstance();
	public TextView startDateText;
	public TextView commentMsgText;
	public EditText remarkEdit;
	public CheckBox traceCheckBox;
	public Button dateButton;
	public Button timeButton;
	public long formId;
	public Bundle extras;
	public Calendar gregorian;
	public SharedPreferences preferences;
	public boolean initialized = true;
	public final ErrorReporter logger = ErrorReporter.getInstance();
	public boolean pending = false;
	public final TraceServiceConnection formHelper = new TraceServiceConnection(this);
	public PermissionRequester permissionHelper;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_datetime_form_is_previous);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);  
        setSupportActionBar(toolbar);
        // getSupportActionBar returns null when no action bar is attached, and then the title and
        // home setup are skipped.
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(R.string.datetime_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
		remarkEdit = (EditText) findViewById(R.id.plus_comment_edittext_remark);
		startDateText = (TextView) findViewById(R.id.datetime_textview_datetime);
        permissionHelper = new PermissionRequester(this, R.string.home_permission_ask_position_title,
                R.string.map_permission_ask_position_message, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        }, "display_permission_dialog_location");

		// optional comment
		commentMsgText = (TextView) findViewById(R.id.form_comment_msg);
		commentMsgText.setOnClickListener(new CommentEllipsisClickListener(this));

		// trace recording checkbox, initialised from the preferences
        boolean isRecording = preferences.getString("preference_key_record_trace", "0").equals("1");
        traceCheckBox = (CheckBox) findViewById(R.id.plus_comment_ck_trace);
        traceCheckBox.setChecked(isRecording);
        // The listener receives the initial state and mode 0; buildTraceDialog uses the same
        // listener class with mode 1.
        traceCheckBox.setOnCheckedChangeListener(new RecordTraceCheckListener(this, isRecording, 0));
		
		extras = getIntent().getExtras();
		if (extras != null) {
			// Defaults to 0 when the extra is absent, and also stays 0 when there are no extras at
			// all.
			formId = extras.getLong("FORM_ID", 0);
		}

		gregorian = new GregorianCalendar();
		Calendar gregorian1902 = new GregorianCalendar();
		gregorian1902.set(1902, Calendar.JANUARY, 1, 0, 0, 0);
		gregorian1902.set(Calendar.MILLISECOND, 0);
		dateButton = (Button) findViewById(R.id.datetime_select_date);
		timeButton = (Button) findViewById(R.id.datetime_select_time);

		// Starts from the current time in the calendar's own time zone.
		currentTime.setTimeInMillis(Calendar.getInstance(currentTime.getTimeZone()).getTimeInMillis());

		// Checked after the default so that a value saved before recreation replaces the current
		// time.
		if (savedInstanceState != null) {
			Calendar time = (Calendar) savedInstanceState.getSerializable("time");
			if (time != null) {
				currentTime.setTimeInMillis(time.getTimeInMillis());
			}
		}

		// next page
		View button = findViewById(R.id.datetime_button_next);
		button.setOnClickListener(new ActionClickListener(this, 1));

		timeButton.setOnClickListener(new DateTimePickerClickListener(this));
		dateButton.setOnClickListener(new DatePickerClickListener(this));

		updateLabels();
	}

    // test if two datetimes are close, here 5 minutes
    public static boolean isRecent(DateTimeFormIsPreviousActivity activity) {
        // abs makes the test symmetric, so times in the past and in the future are treated alike.
        // Example: currentTime 240000 ms before now gives 240000 < 300000, so true; exactly 300000
        // ms gives false.
        long timeDiff = System.currentTimeMillis() - activity.currentTime.getTimeInMillis();
        return Math.abs(timeDiff) < 5 * 60 * 1000;
    }

	/**
	 * Returns the builder unshown, so the caller decides when to show it. The message depends on
	 * isRecording, and the popup can only be closed with OK, handled by CancelDialogClickListener
	 * with 2.
	 */
	public final AlertDialog.Builder buildTraceDialog(boolean isRecording) {

		// popup with a checkbox about the trace recording
		AlertDialog.Builder builder = null;
		// This local checkbox belongs to the inflated popup and hides the field of the same name;
		// it is not the checkbox on the screen.
		final CheckBox traceCheckBox;
		View checkBoxView = View.inflate(this, R.layout.save_trace_checkbox_popup, null);
		traceCheckBox = (CheckBox) checkBoxView.findViewById(R.id.save_ask_trace);

		traceCheckBox.setOnCheckedChangeListener(new RecordTraceCheckListener(DateTimeFormIsPreviousActivity.this, isRecording, 1));

		builder = new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage(getString((isRecording ? R.string.ck_record_trace: R.string.ck_not_record_trace)))
				.setView(checkBoxView)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new CancelDialogClickListener(2));
		return builder;
	}

	/**
	 * Must be called again after currentTime changes.
	 */
	public final void updateLabels() {		
		dateButton.setText(DateFormat.getDateInstance(DateFormat.LONG).format(currentTime.getTime()));
		timeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(currentTime.getTime()));
		startDateText.setText(getString(R.string.end_form_start_date) + " "
				+ DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM).format(currentTime.getTime()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A clone is saved, so the bundle holds a snapshot instead of the live field.
		outState.putSerializable("time", (Calendar) currentTime.clone());
	}

	@Override
	public final void onBackPressed() {
		// Going back deletes the form with formId before closing the screen.
		FormNavigator.deleteCurrentForm(this, formId);
		finish();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like back; the super call still runs for every item.
        if(item.getItemId() == android.R.id.home) {

			FormNavigator.deleteCurrentForm(this, formId);
			finish();
        }
        return super.onOptionsItemSelected(item);
	}

}
