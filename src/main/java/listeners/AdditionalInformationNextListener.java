/*
 * validateAndBuildJson returns either the JSON to store or "-1". The click then reuses the
 * observation's existing custom_fields row, or makes a new Module, fills it and writes it with
 * insertOrReplace, so saving again updates that row. Success sets RESULT_OK and finishes; a
 * failure is logged and recorded and leaves the screen open with no result.
 */
package listeners;

import android.view.View;

import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.ui.addobservation.plus.AdditionalInformation;
import ch.drareren.naturalist.util.DaoSessionHelper;

import java.util.List;

import logging.AppLog;

/**
 * Next button of the additional information screen: stores the field values as the observation's
 * "custom_fields" module and closes with RESULT_OK. A missing required field ("-1") saves nothing
 * and keeps the screen open.
 */
public final class AdditionalInformationNextListener extends ClickListenerBase {
    public final AdditionalInformation activity;

    public AdditionalInformationNextListener(AdditionalInformation activity) {
        this.activity = activity;
    }

    @Override
    public void onSingleClick(View view) {
        String json = AdditionalInformation.validateAndBuildJson(activity);
        if (json.equals("-1")) return;
        try {
            // The finally block releases the session whether the save succeeds or fails.
            ModuleDao moduleDao = DaoSessionHelper.openSession(activity, true).getModuleDao();
            List<Module> modules = moduleDao.queryBuilder().where(ModuleDao.Properties.Module_name.eq("custom_fields"),
                    ModuleDao.Properties.Id_observation.eq(activity.observationId)).list();
            // When several rows exist, only the first match is reused.
            Module module = modules.isEmpty() ? new Module() : modules.get(0);
            module.setId_observation(activity.observationId);
            module.setModule_name("custom_fields");
            module.setJson(json);
            moduleDao.insertOrReplace(module);
            // The result is set before finish so that the caller receives it.
            activity.setResult(-1);
            activity.finish();
        } catch (Exception e) {
            AppLog.d("Drareren", "Error AdditionalInformation save observationId (" + activity.observationId + "):" + e.getMessage());
            activity.logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }
}
