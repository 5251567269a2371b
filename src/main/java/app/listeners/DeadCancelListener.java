/*
 * Discards the mortality data of the current observation. It first resets the form to its
 * defaults, then opens a session, deletes every module named "mortality" linked to the activity's
 * observationId and closes the activity. A failure is logged and reported and leaves the activity
 * open. The session is released either way.
 */
package app.listeners;

import android.view.View;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.ui.addobservation.plus.DeadActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.MortalityCause;
import listeners.ClickListenerBase;
import logging.AppLog;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public final class DeadCancelListener extends ClickListenerBase {
    public final DeadActivity activity;

    public DeadCancelListener(DeadActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View view) {

        // The form is reset before any database work, so it is back to its defaults even when the
        // delete fails.
        this.activity.remark.setText("");
        this.activity.woundedRadio.setChecked(false);
        this.activity.deadRadio.setChecked(true);

        // The final false is the same value the plain cause taps pass in the cause listener,
        // unlike its shortcut taps.
        DeadActivity.selectCause(this.activity, this.activity.extras, MortalityCause.UNKNOWN, this.activity.unknownImg, this.activity.unknownText, R.drawable.mortality_cause_unknown_selected, false);

        AbstractDao dao2 = null;
        try {
            dao2 = DaoSessionHelper.openSession(this.activity, true).getModuleDao();
            de.greenrobot.dao.query.QueryBuilder qb = dao2.queryBuilder();
            qb.where(ModuleDao.Properties.Module_name.eq("mortality"), new WhereCondition[]{ModuleDao.Properties.Id_observation.eq(this.activity.observationId)});
            List modulesToDelete = qb.list();
            int nb = modulesToDelete.size();
            // With no matching module nothing is deleted or logged, and the activity still
            // finishes.
            if (nb > 0) {
                java.util.Iterator modules = modulesToDelete.iterator();

                while (modules.hasNext()) {
                    Module m = (Module) modules.next();
                    dao2.delete(m);
                }

                AppLog.info("FieldNotes", "Delete " + nb + " dead modules from observation nb " + this.activity.observationId);
            }

            this.activity.finish();
        } catch (Exception e) {
            AppLog.error("FieldNotes", "Error plus_dead_cancel:" + e.getMessage());
            this.activity.reporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

    }
}
