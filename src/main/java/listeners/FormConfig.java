/*
 * On a tap that gets through the debounce, opens a writable session through DaoSessionHelper and
 * deletes the matching modules one row at a time. Only after that does it finish the activity.
 * Every path ends in release, so each open is matched by one release.
 */
package listeners;

import android.view.View;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.ui.addobservation.plus.NestActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import logging.AppLog;

/**
 * Delete button of the nest screen: removes the observation's "colony" modules and closes the
 * screen with RESULT_OK; on failure the screen stays open.
 */
public final class FormConfig extends ClickListenerBase {
    public final NestActivity activity;

    public FormConfig(NestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSingleClick(View view) {
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
            // The query matches on both the module name and the activity's observationId, so other
            // kinds of module and other observations' modules stay. When nothing matches, the loop
            // does nothing and the screen still closes.
            for (Module module : daoSession.getModuleDao().queryBuilder().where(ModuleDao.Properties.Module_name.eq("colony"),
                    ModuleDao.Properties.Id_observation.eq(activity.observationId)).list()) {
                daoSession.getModuleDao().delete(module);
            }
            // -1 is Activity.RESULT_OK. The result is set and finish is called only after every
            // deletion; an exception part-way through jumps to the catch block and skips both.
            activity.setResult(-1);
            activity.finish();
        } catch (Exception e) {
            AppLog.d("Drareren", "Error NestActivity delete observationId (" + activity.observationId + "):" + e.getMessage());
            activity.logger.report(e);
        } finally {
            // Runs on success and on failure alike, so the session opened above is always
            // released.
            DaoSessionHelper.release();
        }
    }
}
