package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import ch.drareren.naturalist.R;

import listeners.ClickListenerBase;

public final class FormEndTimePickerClickListener extends ClickListenerBase {
    public final int pickerKind;
    public final FormEndActivity activity;

    public FormEndTimePickerClickListener(FormEndActivity activity, int pickerKind) {
        this.pickerKind = pickerKind;
        this.activity = activity;
    }

    private static final int KIND_START = 0;

    @Override
    public final void onSingleClick(View view) {
        // KIND_START opens the start-time picker. Any other kind opens the stop-time picker.
        switch (pickerKind) {
            case KIND_START: {
                // The picker starts at the hour of day (11), minute (12) and second (13) of the
                // start calendar. The chosen time replaces it.
                com.wdullaer.materialdatetimepicker.time.TimePickerDialog dpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance((view1, hourOfDay, minute, second) -> {
                    activity.startCalendar.set(11, hourOfDay);
                    activity.startCalendar.set(12, minute);
                    activity.startCalendar.set(13, second);
                    activity.updateTimeDisplay();
                }, activity.startCalendar.get(11), activity.startCalendar.get(12), activity.startCalendar.get(13), true);
                dpd.enableSeconds(true);
                dpd.dismissOnPause(true);
                dpd.setThemeDark(true);
                dpd.setAccentColor(activity.getResources().getColor(R.color.colorAccent));

                // Each limiting calendar is optional. When it is null, its call is skipped.
                if (activity.firstObsCalendar != null) {
                    dpd.setMaxTime(activity.firstObsCalendar.get(11), activity.firstObsCalendar.get(12), activity.firstObsCalendar.get(13));
                }

                if (activity.pendingCalendar != null) {
                    dpd.setMinTime(activity.pendingCalendar.get(11), activity.pendingCalendar.get(12), activity.pendingCalendar.get(13));
                }

                dpd.show(activity.getSupportFragmentManager(), "Datepickerdialog");
                break;
            }
            default: {
                // Same setup as the start picker, but seeded from and written to the stop calendar.
                com.wdullaer.materialdatetimepicker.time.TimePickerDialog dpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance((view1, hourOfDay, minute, second) -> {
                    activity.stopCalendar.set(11, hourOfDay);
                    activity.stopCalendar.set(12, minute);
                    activity.stopCalendar.set(13, second);
                    activity.updateTimeDisplay();
                }, activity.stopCalendar.get(11), activity.stopCalendar.get(12), activity.stopCalendar.get(13), true);
                dpd.enableSeconds(true);
                dpd.dismissOnPause(true);
                dpd.setThemeDark(true);
                dpd.setAccentColor(activity.getResources().getColor(R.color.colorAccent));

                // The last observation time goes to s and the form start time to r, the reverse
                // sources of the start picker.
                if (activity.lastObsCalendar != null) {
                    dpd.setMinTime(activity.lastObsCalendar.get(11), activity.lastObsCalendar.get(12), activity.lastObsCalendar.get(13));
                }

                if (activity.formStartCalendar != null) {
                    dpd.setMaxTime(activity.formStartCalendar.get(11), activity.formStartCalendar.get(12), activity.formStartCalendar.get(13));
                }

                dpd.show(activity.getSupportFragmentManager(), "Datepickerdialog");
                break;
            }
        }
    }
}
