/*
 * Reacts when the user picks a project in FormEndActivity. For each observation given at
 * construction, it first deletes the first stored "custom_fields_project" module. It then finds
 * the picked project by its universal id. If that project's JSON has a non-empty "custom_fields"
 * node, it opens ProjectInfoActivity for a result with request code 309. A flag on the activity
 * lets one selection event pass without any of this; that event only clears the flag. The DAO
 * session is released in finally on every path.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.ui.addobservation.plus.ProjectInfoActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Iterator;
import java.util.List;

import logging.AppLog;

public final class ProjectSelectedListener implements AdapterView.OnItemSelectedListener {
    public final FormEndActivity activity;
    /**
     * Items are cast to Project when matching the picked id.
     */
    public final List projects;
    /**
     * Items are cast to Observation, and their ids select the modules to delete.
     */
    public final List observations;

    public ProjectSelectedListener(FormEndActivity activity, List observations, List projects) {
        this.activity = activity;
        this.observations = observations;
        this.projects = projects;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        FormEndActivity act = this.activity;
        try {
            // A set flag consumes exactly this event: no module is deleted and nothing opens, and
            // the next selection is handled normally.
            if (!act.skipProjectSelection) {
                // The spinner position is mapped to a project id through the activity's lookup;
                // this id drives the match below.
                String projectId = (String) act.projectIdByPosition.get(position);
                ModuleDao moduleDao = DaoSessionHelper.openSession(act, true).getModuleDao();

                Iterator observationIterator = observations.iterator();
                // Removes at most one module per observation. Observations with no such module are
                // skipped.
                while (true) {
                    if (!observationIterator.hasNext()) {
                        break;
                    }
                    Observation obs = (Observation) observationIterator.next();
                    ch.drareren.naturalist.dao.Module module = new ch.drareren.naturalist.dao.Module();
                    QueryBuilder qb = moduleDao.queryBuilder();

                    qb.where(ModuleDao.Properties.Module_name.eq("custom_fields_project"),
                            ModuleDao.Properties.Id_observation.eq(obs.getId()));
                    List modules = qb.list();

                    if (modules.size() <= 0) {
                        continue;
                    }
                    moduleDao.delete((ch.drareren.naturalist.dao.Module) modules.get(0));
                }

                Iterator projectIterator = projects.iterator();
                while (projectIterator.hasNext()) {
                    Project project = (Project) projectIterator.next();

                    // Projects are compared by universal id against the picked id.
                    if (!project.getId_universal().equals(projectId)) {
                        continue;
                    }

                    ObjectMapper mapper = new ObjectMapper();
                    // A parse failure here lands in the catch below after the modules have already
                    // been deleted.
                    JsonNode root = mapper.readTree(project.getJson_data());

                    JsonNode fields = root.get("custom_fields");

                    if (fields != null && fields.size() > 0) {
                        Intent intent = new Intent(act, ProjectInfoActivity.class);
                        // The intent carries observation id 0, the picked project id, the form id
                        // and IS_UPDATE false. The result returns to the activity under request
                        // code 309.
                        intent.putExtra("OBSERVATION_ID", 0);
                        intent.putExtra("EXTRA_PROJECT_ID", projectId);
                        intent.putExtra("FORM_ID", act.formId);
                        intent.putExtra("IS_UPDATE", false);
                        act.startActivityForResult(intent, 309);
                    }
                    // Only the first matching project is handled; the loop stops here whether or
                    // not it had custom fields.
                    break;
                }
            } else {
                act.skipProjectSelection = false;
            }
        } catch (Exception e) {
            // Any failure, including JSON parsing, is logged with the form id and passed to the
            // crash reporter rather than rethrown.
            AppLog.logError("Drareren", "Error FormEndActivity project formId(" + act.formId + ") selection:" + e.getMessage());
            act.crashReporter.reportException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Clearing the selection leaves all modules and projects untouched.
     */
    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
