/*
 * Serves two buttons of the time form: mode 0 saves the chosen time to the observation and moves
 * to the next form step, any other mode opens a 24-hour picker with seconds to change that time.
 * Both work through the activity's selectedCalendar: the picker writes hour, minute and second
 * into it and refreshes the display, and the save reads its full timestamp.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.util.DaoSessionHelper;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import listeners.ClickListenerBase;
import logging.AppLog;

public final class TimeFormClickListener extends ClickListenerBase {
	public TimeFormClickListener(FormTimeActivity activity, int mode) {
		super();
		this.mode = mode;
		this.activity = activity;
	}

	public final FormTimeActivity activity;
	public final int mode;

	@Override
	public void onSingleClick(View view) {

		switch (mode) {
			case 0:
				// Epoch milliseconds, so the calendar's date is saved along with the chosen time.
				long timestamp = activity.selectedCalendar.getTimeInMillis();

				DaoSession session;
				try {
					session = DaoSessionHelper.openSession(activity, true);

					Observation currentObservation = session.getObservationDao().load(activity.observationId);
					currentObservation.setObservated_at(timestamp);

					// no_time follows the checkbox, so the time is still written and only flagged
					// as unknown.
					if (activity.noTimeCheckBox.isChecked()) {
						currentObservation.setNo_time(true);
					} else {
						currentObservation.setNo_time(false);
					}

					currentObservation.update();

					ch.drareren.naturalist.util.FormNavigator.startNextFormActivity(activity, activity.observationId, activity.extras);
				} catch (Exception e) {
					AppLog.d("Drareren", "Error datetime observationId(" + activity.observationId + ") save value:" + e.getMessage());
					activity.logger.recordException(e);
				} finally {
					DaoSessionHelper.release();
				}
				break;
			default:
				// Initial picker values come from selectedCalendar, while startCalendar and
				// stopCalendar bound the range; e.g. start 08:00:00 and stop 18:30:00 block any
				// time outside that span, whatever the dates.
				int hour1 = activity.selectedCalendar.get(Calendar.HOUR_OF_DAY);
				int minute1 = activity.selectedCalendar.get(Calendar.MINUTE);
				int second1 = activity.selectedCalendar.get(Calendar.SECOND);
				int hour2 = activity.startCalendar.get(Calendar.HOUR_OF_DAY);
				int minute2 = activity.startCalendar.get(Calendar.MINUTE);
				int second2 = activity.startCalendar.get(Calendar.SECOND);
				int hour3 = activity.stopCalendar.get(Calendar.HOUR_OF_DAY);
				int minute3 = activity.stopCalendar.get(Calendar.MINUTE);
				int second3 = activity.stopCalendar.get(Calendar.SECOND);

				// Only the time fields are changed, so the date already in selectedCalendar is
				// kept.
				TimePickerDialog timePickerDialog = TimePickerDialog.newInstance((dialog, hour, minute, second) -> {
							activity.selectedCalendar.set(Calendar.HOUR_OF_DAY, hour);
							activity.selectedCalendar.set(Calendar.MINUTE, minute);
							activity.selectedCalendar.set(Calendar.SECOND, second);
							activity.refreshTimeDisplay();
						},
						hour1, minute1, second1, true);
				timePickerDialog.enableSeconds(true);
				// The picker closes when the activity pauses rather than staying on screen.
				timePickerDialog.dismissOnPause(true);
				timePickerDialog.setThemeDark(true);
				timePickerDialog.setAccentColor(activity.getResources().getColor(R.color.colorAccent));

				timePickerDialog.setMinTime(hour2, minute2, second2);
				timePickerDialog.setMaxTime(hour3, minute3, second3);

				timePickerDialog.show(activity.getSupportFragmentManager(), "Datepickerdialog");
		}

	}
}
