/*
 * Clears the extended colony data for one observation when its delete button is clicked. It
 * deletes every module named "colony_extended" whose observation id matches the activity's
 * observationId, then ends the activity with RESULT_OK. Any exception is logged and reported and
 * the activity stays open. DaoSessionHelper.release runs in the finally after every attempt.
 */
package app.listeners;

import android.view.View;

import listeners.ClickListenerBase;
import logging.AppLog;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.ui.addobservation.plus.ColonyExtendedActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public final class ColonyExtendedDeleteListener extends ClickListenerBase {
    private final ColonyExtendedActivity activity;

    public ColonyExtendedDeleteListener(ColonyExtendedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSingleClick(View view) {
        ColonyExtendedActivity extendedActivity = this.activity;
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(extendedActivity, true);
            ModuleDao moduleDao = daoSession.getModuleDao();
            QueryBuilder queryBuilder = moduleDao.queryBuilder();
            // Only modules named "colony_extended" are matched; modules named "colony" for the
            // same observation are kept.
            queryBuilder.where(ModuleDao.Properties.Module_name.eq("colony_extended"), new WhereCondition[]{ModuleDao.Properties.Id_observation.eq(extendedActivity.observationId)});
            List listModule = queryBuilder.list();

            // If nothing matches, the loop does nothing and the activity is still closed with
            // RESULT_OK.
            for (int i = 0; i < listModule.size(); i++) {
                Module mc = (Module) listModule.get(i);
                moduleDao.delete(mc);
            }

            // -1 is Activity.RESULT_OK.
            extendedActivity.setResult(-1);
            extendedActivity.finish();
        } catch (Exception e) {
            // The activity is not finished on this path, so the user can try the delete again.
            AppLog.d("Drareren", "Error ColonyExtendedActivity plus_colony_button_delete observationId (" + extendedActivity.observationId + ") findViewById:" + e.getMessage());
            extendedActivity.logger.report(e);
        } finally {
            DaoSessionHelper.release();
        }

    }
}
