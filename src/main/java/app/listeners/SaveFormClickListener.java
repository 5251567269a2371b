/*
 * Saves the edited start time, stop time, comment and completeness flag of a form. It then moves
 * any of the form's observations timed before the new start up to that start. Times that are too
 * close together are refused with a dialog before the database is touched. On success the activity
 * returns RESULT_OK and closes; on failure the error is logged and recorded, and the screen stays
 * open.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.ui.addobservation.plus.FormChangeDataActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import listeners.ClickListenerBase;
import logging.AppLog;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public final class SaveFormClickListener extends ClickListenerBase {

    public final FormChangeDataActivity activity;

    public SaveFormClickListener(FormChangeDataActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View v) {
        long newStartTime = this.activity.startTime.getTimeInMillis();
        long newStopTime = this.activity.stopTime.getTimeInMillis();
        // Check if impossible
        if (Math.abs(newStartTime - newStopTime) <= 2000L) {
            // Reached when the two times differ by 2000 ms or less, in either direction. For
            // example, 10:00:00 to 10:00:02 is refused, while 10:00:00 to 10:00:03 is accepted.
            AlertDialog.Builder bld = new AlertDialog.Builder(this.activity);
            bld.setTitle(R.string.login_dialog_general_error_title)
                    .setMessage(R.string.datetime_wrong_time)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        } else {
            boolean isFullCheck = this.activity.isFullCheck.isChecked();
            String comment = this.activity.commentEdit.getText().toString();
            try {
                DaoSession session = DaoSessionHelper.openSession(this.activity, true);
                Form form = session.getFormDao().load(this.activity.formId);
                form.setTime_start(newStartTime);
                form.setTime_stop(newStopTime);
                // An empty comment is stored as null rather than as an empty string.
                if (!comment.equals("")) {
                    form.setComment(comment);
                } else {
                    form.setComment(null);
                }
                form.setIs_full(isFullCheck);
                form.update();

                // Ensure all dates of all observations are after start date of form
                AbstractDao observationDao = session.getObservationDao();
                QueryBuilder qb = observationDao.queryBuilder();
                // Only observations whose form id equals this form's id are examined.
                qb.where(ObservationDao.Properties.Id_form.eq(form.getId_form()));
                List<Observation> observations = (List<Observation>) qb.list();
                for (Observation observation : observations) {
                    // Observations at or after the new start keep their time. Earlier ones are set
                    // to exactly the start, and each is written back on its own.
                    if (observation.getObservated_at() < newStartTime) {
                        observation.setObservated_at(newStartTime);
                        observationDao.update(observation);
                    }
                }

                this.activity.setResult(Activity.RESULT_OK);
                this.activity.finish();
            } catch (Exception e) {
                AppLog.d("FieldNotes", "Error formChangeDataActivity save value:" + e.getMessage());
                this.activity.logger.recordException(e);
            } finally {
                // The session helper is released whether or not saving succeeded.
                DaoSessionHelper.release();
            }
        }
    }
}
