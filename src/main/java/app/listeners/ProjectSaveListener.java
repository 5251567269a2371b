/*
 * Assigns the project chosen by a click to observations and, if that project defines custom
 * fields, opens the screen for entering them. With a form, every ready observation of the form
 * that has a species is updated; without one, only the activity's single observation is. When an
 * observation moves from one project to another, its "custom_fields_project" module is deleted.
 * The activity ends with RESULT_OK on success; on any exception it shows a general error dialog.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import logging.AppLog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.ui.addobservation.plus.ProjectActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ProjectInfoActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public final class ProjectSaveListener implements View.OnClickListener {
    private final ProjectActivity activity;
    private final java.util.List projects;

    public ProjectSaveListener(ProjectActivity activity, java.util.List projects) {
        this.activity = activity;
        this.projects = projects;
    }

    @Override
    public void onClick(View view) {
        // hasError starts true and is only cleared after every step succeeds, so any exception
        // leaves it set.
        boolean hasError = true;

        try {
            DaoSession session = DaoSessionHelper.openSession(activity, true);
            ObservationDao observationDao = session.getObservationDao();
            // The clicked view's tag holds the project's universal id; "" and "none" both become
            // null, meaning no project.
            String id_project_universal = view.getTag().toString();
            if (id_project_universal.equals("") || id_project_universal.equals("none")) {
                id_project_universal = null;
            }

            QueryBuilder queryBuilder;
            // hasForm chooses between updating all of a form's observations and updating just
            // observationId.
            if (activity.hasForm) {

                Form form = session.getFormDao().load(activity.formId);
                queryBuilder = observationDao.queryBuilder();
                // Only observations of this form that are marked form_ready and whose species id
                // is not 0 are updated.
                queryBuilder.where(ObservationDao.Properties.Id_form.eq(form.getId_form()), ObservationDao.Properties.Form_ready.eq(Boolean.TRUE), ObservationDao.Properties.Id_specie.notEq(0));
                List obsList = queryBuilder.list();

                for (Observation value : (List<Observation>) obsList) {
                    Observation observation = value;
                    boolean changedDifferentProject = false;
                    // Custom project fields are only dropped when the observation had a project
                    // and it differs from the new one; an observation without a project, or
                    // re-assigned the same project, keeps its module.
                    if (observation.getId_project() != null && !observation.getId_project().equals(id_project_universal)) {
                        changedDifferentProject = true;
                    }

                    if (changedDifferentProject) {
                        ModuleDao moduleDao = session.getModuleDao();
                        queryBuilder = moduleDao.queryBuilder();
                        queryBuilder.where(ModuleDao.Properties.Module_name.eq("custom_fields_project"), ModuleDao.Properties.Id_observation.eq(observation.getId()));
                        List moduleProjectList = queryBuilder.list();
                        // Only the first matching "custom_fields_project" module is deleted.
                        if (moduleProjectList.size() > 0) {
                            moduleDao.delete((Module) moduleProjectList.get(0));
                        }
                    }

                    // The project is set even when unchanged, so each selected observation is
                    // written back to the database.
                    observation.setId_project(id_project_universal);
                    observationDao.update(observation);
                }

            } else {
                Observation obs = (Observation) observationDao.load(activity.observationId);
                boolean project_changed = false;
                // Same rule as the form branch: moving to another project, or to no project
                // (null), drops the stored custom fields.
                if (obs.getId_project() != null && !obs.getId_project().equals(id_project_universal)) {
                    project_changed = true;
                }

                if (project_changed) {
                    ModuleDao moduleDao = session.getModuleDao();
                    queryBuilder = moduleDao.queryBuilder();
                    queryBuilder.where(ModuleDao.Properties.Module_name.eq("custom_fields_project"), ModuleDao.Properties.Id_observation.eq(activity.observationId));
                    List moduleProjectList = queryBuilder.list();
                    if (moduleProjectList.size() > 0) {
                        moduleDao.delete((Module) moduleProjectList.get(0));
                    }
                }

                obs.setId_project(id_project_universal);
                obs.update();
            }

            // The chosen project is looked up in the list given to the constructor; with a null id
            // no element matches, so no info screen opens.
            java.util.Iterator projectIterator = projects.iterator();

            while (projectIterator.hasNext()) {
                Project element = (Project) projectIterator.next();
                // The loop stops at the first project whose universal id matches, whether or not
                // it has custom fields.
                if (element.getId_universal().equals(id_project_universal)) {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonProject = mapper.readTree(element.getJson_data());
                    JsonNode customFieldsNode = jsonProject.get("custom_fields");
                    // The info screen is only started when the project's JSON data has a non-empty
                    // "custom_fields" node; otherwise nothing more is needed.
                    if (customFieldsNode != null && customFieldsNode.size() > 0) {
                        Intent intent = new Intent(this.activity, ProjectInfoActivity.class);
                        intent.putExtra("OBSERVATION_ID", activity.observationId);
                        intent.putExtra("EXTRA_PROJECT_ID", id_project_universal);
                        intent.putExtra("FORM_ID", activity.formId);
                        intent.putExtra("IS_UPDATE", activity.isUpdate);
                        // 309 is the request code passed to startActivityForResult; the extras
                        // carry the observation, project, form and update flag to
                        // ProjectInfoActivity.
                        this.activity.startActivityForResult(intent, 309);
                    }
                    break;
                }
            }

            // -1 is Activity.RESULT_OK.
            activity.setResult(-1);
            hasError = false;
        } catch (Exception ex) {
            // Logging and reporting happen here, and the error dialog is shown after the session
            // has been released.
            AppLog.d("Drareren", "Error ProjectActivity observationId (" + activity.observationId + ") findViewById:" + ex.getMessage());
            activity.reporter.report(ex);
        } finally {
            DaoSessionHelper.release();
        }

        // The activity finishes on both success and failure; on failure only once the error
        // dialog is dismissed.
        if (hasError) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.login_dialog_general_error_title)
                    .setMessage(R.string.login_dialog_general_error_message)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.finish();
                        }
                    })
                    .create()
                    .show();
        } else {
            activity.finish();
        }

    }
}
