/*
 * Checks the form's start and stop times before saving. If the times lie within two seconds of
 * each other in either order, it logs a warning and shows an error dialog that offers only cancel,
 * and nothing is saved. Otherwise it switches the activity to the extended list type when the
 * extended species list is on. It then calls FormEndActivity.confirmAndSave with both times.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;

import listeners.ClickListenerBase;
import logging.AppLog;

public final class TimeCheckClickListener extends ClickListenerBase {
    public TimeCheckClickListener(FormEndActivity activity) {
        this.activity = activity;
    }

    public final FormEndActivity activity;

    @Override
    public final void onSingleClick(View view) {
        long startTime = activity.startCalendar.getTimeInMillis();
        long stopTime = activity.stopCalendar.getTimeInMillis();
        // Example: start 1000 and stop 2500 give a diff of 1500 ms, which is rejected; a diff of
        // 2001 ms passes. Order does not matter because of abs.
        long diff = Math.abs(startTime - stopTime);

        if(diff <= 2000) {
            AppLog.logWarning("Drareren", "An error has occurred: end_form_button_next_partial");

            (new AlertDialog.Builder(activity))
                .setTitle(R.string.login_dialog_general_error_title)
                .setMessage(R.string.datetime_wrong_time)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
        } else {
            FormEndActivity formEndActivity = activity;
            if(formEndActivity.extendedSpeciesList)  {
                // The flag is only ever set here, never cleared, and the set happens before
                // saving.
                formEndActivity.listTypeExtended = true;
            }

            FormEndActivity.confirmAndSave(formEndActivity, false, startTime, stopTime);
        }
    }
}
