/*
 * Removes the ring data of the current observation when tapped. It opens a session, deletes every
 * module named "ring" linked to the activity's observationId, logs how many were removed and
 * closes the activity. If anything throws, the error is logged and reported and the activity stays
 * open. The finally block releases the session either way.
 */
package app.listeners;

import android.view.View;

import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.ui.addobservation.plus.RingActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import listeners.ClickListenerBase;
import logging.AppLog;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public final class RingDeleteListener extends ClickListenerBase {
    public final RingActivity activity;

    public RingDeleteListener(RingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View view) {
        AbstractDao dao2 = null;

        try {
            dao2 = DaoSessionHelper.openSession(this.activity, true).getModuleDao();
            de.greenrobot.dao.query.QueryBuilder qb = dao2.queryBuilder();
            qb.where(ModuleDao.Properties.Module_name.eq("ring"), new WhereCondition[]{ModuleDao.Properties.Id_observation.eq(this.activity.observationId)});
            List modulesToDelete = qb.list();
            int nb = modulesToDelete.size();
            // With zero matches the loop and the log line are skipped, but the activity still
            // closes.
            if (nb > 0) {
                java.util.Iterator modules = modulesToDelete.iterator();

                while (modules.hasNext()) {
                    Module m = (Module) modules.next();
                    dao2.delete(m);
                }

                AppLog.info("FieldNotes", "Delete " + nb + " ring modules from observation nb " + this.activity.observationId);
            }

            this.activity.finish();
        } catch (Exception e) {
            AppLog.error("FieldNotes", "Error plus_ring_delete:" + e.getMessage());
            this.activity.errorReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

    }
}
