/*
 * Counts observations and shows the result in a confirmation dialog. On run it opens a DAO session
 * and counts every finished observation. It then counts the observations of the activity's current
 * form that are form-ready and have a nonzero species id, and adds that second count to the first.
 * The session is released, and both numbers are shown. If a query fails, the exception is reported
 * and the dialog still appears with whatever counts were reached, each starting from zero.
 */
package ch.drareren.naturalist.ui.addobservation;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.util.DaoSessionHelper;

import de.greenrobot.dao.query.QueryBuilder;

import dialogs.DialogHelper;
import dialogs.DialogStyle;

public final class ConfirmedCountRunnable implements Runnable {
    public ConfirmedCountRunnable(TwoPanelsActivity activity) {
        this.activity = activity;
    }

    public final TwoPanelsActivity activity;

    @Override
    public final void run() {
        int confirmedCount = 0;
        int finishedCount = 0;

        try {
            DaoSession ds = DaoSessionHelper.openSession(activity, false);
            ObservationDao obsDao = ds.getObservationDao();

            QueryBuilder qb1 = obsDao.queryBuilder();
            qb1.where(ObservationDao.Properties.Finished.eq(Boolean.TRUE));
            // Loads every finished observation only to take the list size, so this count spans all
            // forms, not just the current one.
            finishedCount = qb1.list().size();

            Form form = ds.getFormDao().load(activity.formId);

            QueryBuilder qb = obsDao.queryBuilder();
            qb.where(ObservationDao.Properties.Id_form.eq(form.getId_form()), ObservationDao.Properties.Form_ready.eq(Boolean.TRUE), ObservationDao.Properties.Id_specie.notEq(0));

            confirmedCount = (int) qb.count();

            // Example: 5 finished and 3 confirmed give 8 as the leading number in the message.
            finishedCount += confirmedCount;
        } catch (Exception e) {
            activity.logger.reportException(e);
        } finally {
            // Runs on both success and failure, before the dialog is built.
            DaoSessionHelper.release();
        }

        // The text is the total, a space, then the localized string formatted with the confirmed
        // count alone.
        String msg = "" + finishedCount + " " + String.format(activity.getString(R.string.plus_observation_form_confirmed), new Object[]{confirmedCount});
        DialogHelper.show(activity, msg, DialogStyle.CONFIRM);
    }
}
