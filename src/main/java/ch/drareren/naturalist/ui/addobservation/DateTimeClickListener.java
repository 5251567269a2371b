/*
 * Drives the date and time step of an observation. A listener built with action 0 saves the time
 * held in the activity's calendar to the observation and moves to the next form step, action 1
 * opens a time picker, and any other action opens a date picker. Both pickers write the chosen
 * fields back into the shared activity.calendar and call updateLabels, so the save branch stores
 * whatever the pickers last set. The save branch's database session is released in a finally block
 * on each path.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.view.View;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import listeners.ClickListenerBase;

import logging.AppLog;

import reporting.ErrorReporter;

import java.util.Calendar;
import java.util.Date;

public final class DateTimeClickListener extends ClickListenerBase
{
    public final DateTimeActivity activity;

    public DateTimeClickListener(DateTimeActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    public final int action;

    @Override
    public void onSingleClick(View view)
    {
        switch(action) {
            case 0: {
                long observationTime = activity.calendar.getTimeInMillis();
                // An unchecked time box marks the observation as having no time, but the
                // calendar's time is still saved as observated_at.
                boolean noTime = !activity.setTimeCheckBox.isChecked();
                ErrorReporter errorReporter = activity.logger;

                // These preferences are written before the observation is loaded, so they are
                // recorded even when the load fails or the user is sent home.
                SharedPreferences.Editor editor = activity.preferences.edit();
                editor.putLong("last_passed_observation_creation_date", new Date().getTime());
                editor.putLong("last_passed_observation_selected_date", observationTime);
                editor.apply();

                try {
                    Observation observation = DaoSessionHelper.openSession(activity, true).getObservationDao()
                            .load(activity.observationId);
                    // A missing observation cannot be updated, so the error is reported under a
                    // context key and the user goes to the home screen instead of the next step.
                    if (observation == null) {
                        errorReporter.setKey("savePosition updateObservation", "observation == null");
                        AppLog.logError("Drareren", "savePosition updateObservation, observation == null");
                        errorReporter.recordException(new Exception());
                        FormNavigator.goToHome(activity);
                    } else if (!activity.isUpdate && observation.getFinished()) {
                        String state = "observation != null (" + observation.toString() + ") && !is_update (" + activity.isUpdate
                                + ") && observation.getFinished() (" + observation.getFinished() + ") ";
                        errorReporter.setKey("savePosition updateObservation", state);
                        AppLog.logError("Drareren", "savePosition updateObservation, " + state);
                        errorReporter.recordException(new Exception());
                        FormNavigator.goToHome(activity);
                    } else {
                        observation.setObservated_at(observationTime);
                        if (noTime) {
                            observation.setNo_time(Boolean.TRUE);
                        } else {
                            observation.setNo_time(Boolean.FALSE);
                        }
                        // The update is written before navigating, so the next form step sees the
                        // new time.
                        observation.update();
                        FormNavigator.startNextFormActivity(activity, activity.observationId, activity.extras);
                    }
                } catch (IllegalStateException e) {
                    AppLog.logError("Drareren", "Error datetime save value:" + e.getMessage());
                    errorReporter.recordException(e);
                } finally {
                    // Runs on every path, including both goToHome branches and a caught
                    // IllegalStateException, so the openSession above is matched by one release.
                    DaoSessionHelper.release();
                }
                break;
            }
            case 1: {
                // Display the time picker dialog for observation time
                TimePickerDialog.OnTimeSetListener timeSetListener = (picker, hourOfDay, minute, second) -> {
                    activity.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    activity.calendar.set(Calendar.MINUTE, minute);
                    activity.calendar.set(Calendar.SECOND, second);
                    activity.updateLabels();
                };
                Calendar calendar = activity.calendar;

                // The picker starts from the calendar's current hour, minute and second, and the
                // final true puts it in 24-hour mode.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                        timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND), true
                );
                timePickerDialog.enableSeconds(true);
                timePickerDialog.dismissOnPause(true);
                timePickerDialog.setThemeDark(true);
                timePickerDialog.setAccentColor(activity.getResources().getColor(R.color.colorAccent));
                timePickerDialog.setMinTime(0,0, 0);

                // Check if it's the current date to limit its range
                Calendar today = Calendar.getInstance();

                // Day-of-year alone would match the same day in another year, so the year is
                // compared too.
                boolean today_selected = (today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) &&
                        (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR));

                // When the calendar is on today, times later than instanceCalendar are blocked;
                // earlier days allow the whole day, and without instanceCalendar no maximum is
                // set.
                if (activity.instanceCalendar != null && today_selected)
                {
                    timePickerDialog.setMaxTime(
                            activity.instanceCalendar.get(Calendar.HOUR_OF_DAY),
                            activity.instanceCalendar.get(Calendar.MINUTE),
                            activity.instanceCalendar.get(Calendar.SECOND)
                    );
                }

                timePickerDialog.show(activity.getSupportFragmentManager(), "Datepickerdialog");
                break;
            }
            default: {
                // Display the date picker dialog for observation date
                DatePickerDialog.OnDateSetListener dateSetListener = (picker, year, monthOfYear, dayOfMonth) -> {
                    // Only year, month and day change; the hour, minute and second already in the
                    // calendar are kept.
                    activity.calendar.set(year, monthOfYear, dayOfMonth);
                    activity.updateLabels();
                };
                Calendar calendar = activity.calendar;

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog.setThemeDark(true);
                datePickerDialog.autoDismiss(true);
                // The upper bound is the moment the dialog opens, so future dates cannot be
                // chosen; the time picker adds its own same-day limit.
                datePickerDialog.setMaxDate(Calendar.getInstance());

                datePickerDialog.setAccentColor(activity.getResources().getColor(R.color.colorAccent));

                datePickerDialog.show(activity.getSupportFragmentManager(), "Datepickerdialog");
                break;
            }
        }
    }
}
