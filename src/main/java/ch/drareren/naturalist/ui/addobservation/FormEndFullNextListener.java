/*
 * Handles the button that finishes a form as a full list. It refuses start and stop times that are
 * too close together and otherwise passes both times to FormEndActivity.confirmAndSave with the
 * full flag set.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;

import listeners.ClickListenerBase;

import logging.AppLog;

public final class FormEndFullNextListener extends ClickListenerBase
{
    public final FormEndActivity activity;

    public FormEndFullNextListener(FormEndActivity activity)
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

        // abs makes the check independent of order: a start of 10:00:00.000 and a stop of
        // 10:00:01.500 differ by 1500 ms, which is at most 2000, so the error dialog is shown and
        // nothing is saved.
        if (Math.abs(startTime - stopTime) <= 2000)
        {
            AppLog.logEvent("Drareren", "An error has occurred: end_form_button_next_full");

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.login_dialog_general_error_title)
                    .setMessage(R.string.datetime_wrong_time)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        }
        else
        {
            if (activity.extendedSpeciesList)
                activity.listTypeExtended = true;
            FormEndActivity.confirmAndSave(activity, true, startTime, stopTime);
        }
    }
}
