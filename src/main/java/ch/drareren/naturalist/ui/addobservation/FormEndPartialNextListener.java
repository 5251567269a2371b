/*
 * Handles the button that finishes a form as a partial list. It applies the same start/stop check
 * as the full-list button but saves with the full flag false.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;

import listeners.ClickListenerBase;

import logging.AppLog;

public final class FormEndPartialNextListener extends ClickListenerBase
{
    public final FormEndActivity activity;

    public FormEndPartialNextListener(FormEndActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSingleClick(View v)
    {
        // Get start time value
        long startTime = activity.startCalendar.getTimeInMillis();
        // Get stop time value
        long stopTime = activity.stopCalendar.getTimeInMillis();

        // Times exactly 2000 ms apart still count as too close; times 2001 ms apart go on to the
        // save.
        if (Math.abs(startTime - stopTime) <= 2000)
        {
            AppLog.logEvent("Drareren", "An error has occurred: end_form_button_next_partial_restricted");

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.login_dialog_general_error_title)
                    .setMessage(R.string.datetime_wrong_time)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        }
        else
        {
            // With an extended species list, this path clears listTypeExtended before
            // confirmAndSave is called, whereas the full-list button sets it.
            if (activity.extendedSpeciesList)
                activity.listTypeExtended = false;
            FormEndActivity.confirmAndSave(activity, false, startTime, stopTime);
        }
    }
}
