/*
 * Stores the mortality data of the current observation as a single module row. It looks up modules
 * named "mortality" for the activity's observationId. When none exists it inserts a new one, and
 * otherwise it overwrites the JSON of the first match, built in both cases from the activity's
 * cause and category. Success closes the activity, while a failure is logged and reported and
 * keeps it open. The session is released in every case.
 */
package app.listeners;

import android.view.View;

import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.ui.addobservation.plus.DeadActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import listeners.ClickListenerBase;
import logging.AppLog;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public final class DeadSaveListener extends ClickListenerBase {
    public final DeadActivity activity;

    public DeadSaveListener(DeadActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View view) {
        AbstractDao dao2 = null;

        try {
            dao2 = DaoSessionHelper.openSession(this.activity, true).getModuleDao();
            de.greenrobot.dao.query.QueryBuilder qb = dao2.queryBuilder();
            qb.where(ModuleDao.Properties.Module_name.eq("mortality"), new WhereCondition[]{ModuleDao.Properties.Id_observation.eq(this.activity.observationId)});
            List modules = qb.list();
            // On the insert path the new row gets the observation id, the module name and the JSON
            // before it is inserted.
            if (modules.size() == 0) {
                Module m = new Module();
                m.setId_observation(this.activity.observationId);
                m.setModule_name("mortality");
                m.setJson(DeadActivity.buildJson(this.activity, activity.cause , activity.category));
                dao2.insert(m);
                AppLog.info("FieldNotes", "Insert new mortality module.");
            } else {
                // Duplicate rows are reported with a custom key and a bare exception, but the save
                // still goes on.
                if (modules.size() > 1) {
                    AppLog.error("FieldNotes", "DeadActivity modules.size > 1 mortality module.");
                    this.activity.reporter.setCustomKey("modules_size", "DeadActivity modules.size > 1 mortality module.");
                    this.activity.reporter.recordException(new Exception());
                }

                // Only the first match is updated, and any further matching rows keep their old
                // JSON.
                Module m = (Module) modules.get(0);
                m.setJson(DeadActivity.buildJson(this.activity, this.activity.cause, this.activity.category));
                dao2.update(m);
            }

            this.activity.finish();
        } catch (Exception e) {
            AppLog.error("FieldNotes", "Error plus_dead_save:" + e.getMessage());
            this.activity.reporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

    }
}
