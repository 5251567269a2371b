/*
 * Opens a date picker on the activity's currentTime unless the trace checkbox is checked, in which
 * case a warning dialog is shown instead. A picked date is written into currentTime, after which
 * the initialized flag is recomputed and the labels are redrawn.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;

import java.util.Calendar;

import listeners.ClickListenerBase;

public final class DatePickerClickListener extends ClickListenerBase {
    public final DateTimeFormIsPreviousActivity activity;

    public DatePickerClickListener(DateTimeFormIsPreviousActivity dateTimeFormIsPreviousActivity) {
        super();
        this.activity = dateTimeFormIsPreviousActivity;
    }

    @Override
    public final void onSingleClick(View view) {
        if (!this.activity.traceCheckBox.isChecked()) {
            // The chosen day replaces the form's start date, as the time picker does for the time.
            com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener dateSetListener = (view1, year, monthOfYear, dayOfMonth) -> {
                // Calendar.set(year, month, day) changes only the date fields, so the hour and
                // minute already on the form stay as they were. The month is zero-based, the same
                // form that get(2) hands to the picker.
                activity.currentTime.set(year, monthOfYear, dayOfMonth);
                // The flag is recomputed from the updated calendar before updateLabels runs, so
                // the labels reflect the new date.
                activity.initialized = DateTimeFormIsPreviousActivity.isRecent(activity);
                activity.updateLabels();
            };
            Calendar currentTime = this.activity.currentTime;
            // Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based) and DAY_OF_MONTH, so the
            // picker opens on the form's current date.
            com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(dateSetListener, currentTime.get(1), currentTime.get(2), currentTime.get(5));
            datePickerDialog.setThemeDark(true);
            datePickerDialog.autoDismiss(true);
            // Capping the date at the moment the dialog opens keeps future days from being picked.
            datePickerDialog.setMaxDate(Calendar.getInstance());
            datePickerDialog.setAccentColor(this.activity.getResources().getColor(R.color.colorAccent));
            datePickerDialog.show(this.activity.getSupportFragmentManager(), "Datepickerdialog");
            return;
        }
        // With the trace checkbox checked the date is locked. The close button has no listener, so
        // it only dismisses this dialog.
        new AlertDialog.Builder(this.activity).setTitle("").setMessage(this.activity.getString(R.string.ck_record_datetime_trace_isalreadychecked_warning)).setCancelable(false).setPositiveButton(R.string.home_dialog_error_button_close, null).create().show();
    }

}
