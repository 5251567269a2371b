/*
 * Opens a time picker with seconds on the form end screen. It writes the chosen hour, minute and
 * second into one of the activity's calendars and then refreshes the shown times. pickerKind 0
 * edits startCalendar, and any other value edits stopCalendar. The picker's limits come from
 * optional calendars on the activity. Only the time of day is read from or written to these
 * calendars, so each calendar keeps its date.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import ch.drareren.naturalist.R;

import java.util.Calendar;

import listeners.ClickListenerBase;

public final class FormEndTimePickerClickListener extends ClickListenerBase {
    public final int pickerKind;
    public final FormEndActivity activity;

    public FormEndTimePickerClickListener(FormEndActivity activity, int pickerKind) {
        this.pickerKind = pickerKind;
        this.activity = activity;
    }

    /**
     * Only this value is tested; every other pickerKind falls through to the stop picker.
     */
    private static final int KIND_START = 0;

    @Override
    public final void onSingleClick(View view) {
        // KIND_START opens the start-time picker. Any other kind opens the stop-time picker.
        switch (pickerKind) {
            case KIND_START: {
                // The picker starts at the hour of day, minute and second of the start calendar. The
                // chosen time replaces it.
                com.wdullaer.materialdatetimepicker.time.TimePickerDialog dpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance((view1, hourOfDay, minute, second) -> {
                    activity.startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    activity.startCalendar.set(Calendar.MINUTE, minute);
                    activity.startCalendar.set(Calendar.SECOND, second);
                    // updateTimeDisplay runs inside the callback, after the calendar has changed,
                    // so the screen shows the new value.
                    activity.updateTimeDisplay();
                }, activity.startCalendar.get(Calendar.HOUR_OF_DAY), activity.startCalendar.get(Calendar.MINUTE), activity.startCalendar.get(Calendar.SECOND), true);
                // Seconds are enabled so the callback's second argument comes from the user; the
                // dialog closes when the activity pauses.
                dpd.enableSeconds(true);
                dpd.dismissOnPause(true);
                dpd.setThemeDark(true);
                dpd.setAccentColor(activity.getResources().getColor(R.color.colorAccent));

                // Each limiting calendar is optional. When it is null, its call is skipped.
                if (activity.firstObsCalendar != null) {
                    // firstObsCalendar sets the upper limit. For example, a first observation at
                    // 09:15:30 keeps the chosen start at or before 09:15:30 on the clock.
                    dpd.setMaxTime(activity.firstObsCalendar.get(Calendar.HOUR_OF_DAY), activity.firstObsCalendar.get(Calendar.MINUTE), activity.firstObsCalendar.get(Calendar.SECOND));
                }

                if (activity.pendingCalendar != null) {
                    // pendingCalendar sets the earliest time of day the start picker allows.
                    dpd.setMinTime(activity.pendingCalendar.get(Calendar.HOUR_OF_DAY), activity.pendingCalendar.get(Calendar.MINUTE), activity.pendingCalendar.get(Calendar.SECOND));
                }

                dpd.show(activity.getSupportFragmentManager(), "Datepickerdialog");
                break;
            }
            default: {
                // Same setup as the start picker, but seeded from and written to the stop calendar.
                com.wdullaer.materialdatetimepicker.time.TimePickerDialog dpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance((view1, hourOfDay, minute, second) -> {
                    activity.stopCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    activity.stopCalendar.set(Calendar.MINUTE, minute);
                    activity.stopCalendar.set(Calendar.SECOND, second);
                    activity.updateTimeDisplay();
                }, activity.stopCalendar.get(Calendar.HOUR_OF_DAY), activity.stopCalendar.get(Calendar.MINUTE), activity.stopCalendar.get(Calendar.SECOND), true);
                dpd.enableSeconds(true);
                dpd.dismissOnPause(true);
                dpd.setThemeDark(true);
                dpd.setAccentColor(activity.getResources().getColor(R.color.colorAccent));

                // The last observation time goes to s and the form start time to r, the reverse
                // sources of the start picker.
                if (activity.lastObsCalendar != null) {
                    // The stop cannot come before the last observation's time of day. For example,
                    // 17:40:00 becomes the lower limit.
                    dpd.setMinTime(activity.lastObsCalendar.get(Calendar.HOUR_OF_DAY), activity.lastObsCalendar.get(Calendar.MINUTE), activity.lastObsCalendar.get(Calendar.SECOND));
                }

                if (activity.formStartCalendar != null) {
                    // formStartCalendar is passed as the upper limit of the stop time.
                    dpd.setMaxTime(activity.formStartCalendar.get(Calendar.HOUR_OF_DAY), activity.formStartCalendar.get(Calendar.MINUTE), activity.formStartCalendar.get(Calendar.SECOND));
                }

                dpd.show(activity.getSupportFragmentManager(), "Datepickerdialog");
                break;
            }
        }
    }
}
