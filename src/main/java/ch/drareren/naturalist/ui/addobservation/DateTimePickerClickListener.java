/*
 * Opens a 24-hour time picker with seconds for the form's start time, unless the trace checkbox is
 * checked; in that case a non-cancelable warning is shown instead. The chosen hour, minute and
 * second are written into the activity's currentTime. The realtime flag is then recomputed and the
 * labels refreshed.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import listeners.ClickListenerBase;

/**
 * @see DateTimeFormIsPreviousActivity
 */
public final class DateTimePickerClickListener extends ClickListenerBase
{
    public final DateTimeFormIsPreviousActivity activity;

    @Override
    public void onSingleClick(View v)
    {
        // While tracing is on, the start time cannot be edited, and the dialog only offers a close
        // button.
        if (activity.traceCheckBox.isChecked())
        {
            AlertDialog alert = new AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage(activity.getString(R.string.ck_record_datetime_trace_isalreadychecked_warning))
                    .setCancelable(false)
                    .setPositiveButton(R.string.home_dialog_error_button_close, null)
                    .create();
            alert.show();
        }
        else
        {
            // The chosen time replaces the form's start time; a start more than 5 minutes from now
            // no longer counts as a realtime form.
            TimePickerDialog.OnTimeSetListener timeListener = (view, hourOfDay, minute, second) -> {
                activity.currentTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                activity.currentTime.set(Calendar.MINUTE, minute);
                activity.currentTime.set(Calendar.SECOND, second);
                // Must follow the three set calls, since isRecent judges the updated currentTime.
                activity.initialized = DateTimeFormIsPreviousActivity.isRecent(activity);
                activity.updateLabels();
            };

            //open the time picker dialog
            TimePickerDialog tpd = TimePickerDialog.newInstance(timeListener, activity.currentTime.get(Calendar.HOUR_OF_DAY), activity.currentTime.get(Calendar.MINUTE), activity.currentTime.get(Calendar.SECOND), true);
            tpd.enableSeconds(true);
            // The picker closes when the activity pauses instead of staying open across it.
            tpd.dismissOnPause(true);
            tpd.setThemeDark(true);
            tpd.setAccentColor(activity.getResources().getColor(R.color.colorAccent));
            tpd.setMinTime(0, 0, 0);

            Calendar now = Calendar.getInstance();
            // Both day of year and year must match, so the same calendar day in another year does
            // not count as today.
            boolean isToday = (now.get(Calendar.DAY_OF_YEAR) == activity.currentTime.get(Calendar.DAY_OF_YEAR)) && (now.get(Calendar.YEAR) == activity.currentTime.get(Calendar.YEAR));
            // Times later than gregorian are blocked only when gregorian is set and currentTime is
            // today; otherwise any time from midnight on can be picked.
            if (activity.gregorian != null)
            {
                if (isToday)
                    tpd.setMaxTime(activity.gregorian.get(Calendar.HOUR_OF_DAY), activity.gregorian.get(Calendar.MINUTE), activity.gregorian.get(Calendar.SECOND));
            }
            tpd.show(activity.getSupportFragmentManager(), "Datepickerdialog");
        }
    }

    public DateTimePickerClickListener(DateTimeFormIsPreviousActivity activity)
    {
        this.activity = activity;
    }
}
