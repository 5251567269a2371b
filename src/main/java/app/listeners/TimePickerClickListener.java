/*
 * Opens a 24-hour time picker with seconds, for the form's start time in mode 0 or its stop time
 * in any other mode. The picker opens on the current value and is bounded by two calendars kept on
 * the activity. On confirmation it writes hour, minute and second into the activity's calendar in
 * place, then asks the activity to refresh its labels. The date part of the edited calendar is not
 * touched here.
 */
package app.listeners;

import android.view.View;


import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.FormChangeDataActivity;
import listeners.ClickListenerBase;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

public final class TimePickerClickListener extends ClickListenerBase {

    public final int mode;

    public final FormChangeDataActivity activity;

    public TimePickerClickListener(FormChangeDataActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View v) {
        switch (mode) {
            case 0:

                // Step picker start time
                TimePickerDialog.OnTimeSetListener onStartTimeSet = (dialog, hour, minute, second) -> {
                    // Runs only when the user confirms. The start calendar is changed in place, so
                    // the save listener later reads the new time from that same object.
                    activity.startTime.set(Calendar.HOUR_OF_DAY, hour);
                    activity.startTime.set(Calendar.MINUTE, minute);
                    activity.startTime.set(Calendar.SECOND, second);
                    activity.updateLabels();
                };

                // Use the current start time as the default values for the picker
                int hourStart = activity.startTime.get(Calendar.HOUR_OF_DAY);
                int minuteStart = activity.startTime.get(Calendar.MINUTE);
                int secondStart = activity.startTime.get(Calendar.SECOND);

                // Create the time picker dialog
                TimePickerDialog startTimeDialog = TimePickerDialog.newInstance(
                        onStartTimeSet,
                        hourStart,
                        minuteStart,
                        secondStart, true
                );
                // Seconds must be enabled because the callback copies the second field as well.
                startTimeDialog.enableSeconds(true);
                // The dialog closes when the activity pauses.
                startTimeDialog.dismissOnPause(true);
                startTimeDialog.setThemeDark(true);
                startTimeDialog.setAccentColor(this.activity.getResources().getColor(R.color.colorAccent));
                // Only the hour, minute and second of the bounding calendars are used. The start
                // may range from the time of day in dateCalendar up to the time of day in
                // startCalendar.
                startTimeDialog.setMinTime(this.activity.dateCalendar.get(Calendar.HOUR_OF_DAY), this.activity.dateCalendar.get(Calendar.MINUTE), this.activity.dateCalendar.get(Calendar.SECOND));
                startTimeDialog.setMaxTime(this.activity.startCalendar.get(Calendar.HOUR_OF_DAY), this.activity.startCalendar.get(Calendar.MINUTE), this.activity.startCalendar.get(Calendar.SECOND));
                // Both pickers are shown under the same fragment tag.
                startTimeDialog.show(this.activity.getSupportFragmentManager(), "Datepickerdialog");
                break;

            default:

                // Step picker stop time
                TimePickerDialog.OnTimeSetListener onStopTimeSet = (dialog, hour, minute, second) -> {
                    activity.stopTime.set(Calendar.HOUR_OF_DAY, hour);
                    activity.stopTime.set(Calendar.MINUTE, minute);
                    activity.stopTime.set(Calendar.SECOND, second);
                    activity.updateLabels();
                };

                // Use the current stop time as the default values for the picker
                int hourStop = activity.stopTime.get(Calendar.HOUR_OF_DAY);
                int minuteStop = activity.stopTime.get(Calendar.MINUTE);
                int secondStop = activity.stopTime.get(Calendar.SECOND);

                // Create the time picker dialog
                TimePickerDialog stopTimeDialog = TimePickerDialog.newInstance(
                        onStopTimeSet,
                        hourStop,
                        minuteStop,
                        secondStop, true
                );
                stopTimeDialog.enableSeconds(true);
                stopTimeDialog.dismissOnPause(true);
                stopTimeDialog.setThemeDark(true);
                stopTimeDialog.setAccentColor(this.activity.getResources().getColor(R.color.colorAccent));
                // For the stop time, the lower bound comes from stopCalendar and the upper bound
                // from blankCalendar, again by time of day only.
                stopTimeDialog.setMinTime(this.activity.stopCalendar.get(Calendar.HOUR_OF_DAY), this.activity.stopCalendar.get(Calendar.MINUTE), this.activity.stopCalendar.get(Calendar.SECOND));
                stopTimeDialog.setMaxTime(this.activity.blankCalendar.get(Calendar.HOUR_OF_DAY), this.activity.blankCalendar.get(Calendar.MINUTE), this.activity.blankCalendar.get(Calendar.SECOND));
                stopTimeDialog.show(this.activity.getSupportFragmentManager(), "Datepickerdialog");
                break;
        }
    }
}
