/*
 * Saves the project custom fields entered in a ProjectInfoActivity as JSON in a Module row named
 * custom_fields_project, then finishes the activity. When the activity has a form, each
 * observation of that form that is ready and has a nonzero species gets the same JSON. Otherwise
 * only the activity's own observationId gets it. For each observation, the first existing
 * custom_fields_project row is reused, so repeated saves overwrite it rather than adding rows.
 */
package app.listeners;

import android.view.View;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.ui.addobservation.plus.ProjectInfoActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import listeners.ClickListenerBase;
import logging.AppLog;

public final class ProjectInfoSaveListener extends ClickListenerBase {
	public ProjectInfoSaveListener(ProjectInfoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onSingleClick(View view) {
		ProjectInfoActivity activity = this.activity;
		// "-1" means a required field is empty (the toast names it) or reading failed: nothing is saved.
		String json = ProjectInfoActivity.buildFieldsJson(activity);
		if (json.equals("-1")) return;
		try {
			// The session is released in the finally block whether saving succeeds or fails.
			DaoSession session = DaoSessionHelper.openSession(activity, true);
			ModuleDao module = session.getModuleDao();
			if (activity.hasForm == true) {
				ObservationDao observation = session.getObservationDao();
				// The form's id_form value, not formId itself, is what observations are matched
				// on.
				Form form = session.getFormDao().load(activity.formId);
				QueryBuilder builder = observation.queryBuilder();
				
				// Observations that are not ready, or that still have species id 0, are left
				// without the JSON.
				builder.where(ObservationDao.Properties.Id_form.eq(form.getId_form()),
						ObservationDao.Properties.Form_ready.eq(Boolean.TRUE),
						ObservationDao.Properties.Id_specie.notEq(0));
				for (Observation obs: (List<Observation>) builder.list()) {
					ch.drareren.naturalist.dao.Module insert = new ch.drareren.naturalist.dao.Module();
					QueryBuilder qb = module.queryBuilder();
					
					qb.where(ModuleDao.Properties.Module_name.eq("custom_fields_project"),
							ModuleDao.Properties.Id_observation.eq(obs.getId()));
					List list = qb.list();
					// Reusing the found row keeps its key, so insertOrReplace replaces that row
					// instead of inserting a second one for the observation.
					if (list.size() > 0) {
						insert = (ch.drareren.naturalist.dao.Module) list.get(0);
					}
					insert.setId_observation(obs.getId());
					insert.setModule_name("custom_fields_project");
					insert.setJson(json);
					module.insertOrReplace(insert);
				}
			} else {
				ch.drareren.naturalist.dao.Module insert = new ch.drareren.naturalist.dao.Module();
				QueryBuilder builder = module.queryBuilder();
				
				builder.where(ModuleDao.Properties.Module_name.eq("custom_fields_project"),
						ModuleDao.Properties.Id_observation.eq(activity.observationId));
				List list = builder.list();
				if (list.size() > 0) {
					insert = (ch.drareren.naturalist.dao.Module) list.get(0);
				}
				insert.setId_observation(activity.observationId);
				insert.setModule_name("custom_fields_project");
				insert.setJson(json);
				module.insertOrReplace(insert);
			}
		} catch (Exception e) {
			// A failure is logged and reported, but the activity still finishes below with result
			// -1, the value of RESULT_OK.
			AppLog.d("Drareren", "Error Additional info on save:" + e.getMessage());
			activity.reporter.report(e);
		} finally {
			DaoSessionHelper.release();
		}
		activity.setResult(-1);
		activity.finish();
	}
	
	//fields
	public final ProjectInfoActivity activity;
}
