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

/**
 * Saves the project's custom fields as JSON in a "custom_fields_project" module row, then closes
 * the activity.
 */
public final class ProjectInfoSaveListener extends ClickListenerBase {
	public ProjectInfoSaveListener(ProjectInfoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onSingleClick(View view) {
		ProjectInfoActivity activity = this.activity;
		try {
			String json = ProjectInfoActivity.buildFieldsJson(activity);
			DaoSession session = DaoSessionHelper.openSession(activity, true);
			ModuleDao module = session.getModuleDao();
			// With a form, the same JSON is written to every observation of that form that meets
			// the three query conditions. A form id that loads nothing ends in the catch.
			if (activity.hasForm == true) {
				ObservationDao observation = session.getObservationDao();
				Form form = session.getFormDao().load(activity.formId);
				QueryBuilder builder = observation.queryBuilder();
				
				builder.k(ObservationDao.Properties.Id_form.a(form.getId_form()),
						ObservationDao.Properties.Form_ready.a(Boolean.TRUE),
						ObservationDao.Properties.Id_specie.b(0));
				for (Observation obs: (List<Observation>) builder.f()) {
					ch.drareren.naturalist.dao.Module insert = new ch.drareren.naturalist.dao.Module();
					QueryBuilder qb = module.queryBuilder();
					
					qb.k(ModuleDao.Properties.Module_name.a("custom_fields_project"),
							ModuleDao.Properties.Id_observation.a(obs.getId()));
					List list = qb.f();
					// Reusing the first existing row makes insertOrReplace overwrite it instead of
					// adding another row for the observation.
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
				
				builder.k(ModuleDao.Properties.Module_name.a("custom_fields_project"),
						ModuleDao.Properties.Id_observation.a(activity.observationId));
				List list = builder.f();
				if (list.size() > 0) {
					insert = (ch.drareren.naturalist.dao.Module) list.get(0);
				}
				insert.setId_observation(activity.observationId);
				insert.setModule_name("custom_fields_project");
				insert.setJson(json);
				module.insertOrReplace(insert);
			}
		} catch (Exception e) {
			AppLog.d("Drareren", "Error Additional info on save:" + e.getMessage());
			activity.reporter.report(e);
		} finally {
			// The session is released even when saving fails.
			DaoSessionHelper.release();
		}
		// The result (-1, RESULT_OK) is set and the activity finishes whether or not the save
		// succeeded.
		activity.setResult(-1);
		activity.finish();
	}
	
	//fields
	public final ProjectInfoActivity activity;
}
