/*
 * Collects the extra "custom fields" that a project defines for an observation, pre-filling them
 * with values saved earlier. onCreate finds the project by its universal id and parses the
 * custom_fields entry of its JSON into FormField objects. Each field draws its own input into
 * fieldsLayout, with its saved value read from the observation's "custom_fields_project" module
 * row. For a new observation with nothing saved yet, it looks up the newest finished observation
 * of the same project and keeps that observation's custom-field JSON in protocolJson. It then
 * shows a copy button for it. buildFieldsJson later reads the inputs back from fieldsLayout to
 * validate them and serialise them.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import views.ViewIdGenerator;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.listeners.CopyDataClickListener;
import app.listeners.ProjectInfoSaveListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormField;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import reporting.ErrorReporter;

import logging.AppLog;

public class ProjectInfoActivity extends AppCompatActivity {
    public Long observationId;
    public Long formId;
    public String projectId;
    public Boolean isUpdate;
    public Boolean hasForm;
    /**
     * Starts empty and stays empty if the project JSON cannot be parsed, in which case no inputs
     * are drawn.
     */
    public ArrayList<FormField> customFields = new ArrayList<>();
    public LinearLayout fieldsLayout;
    /**
     * Raw JSON object of previously saved values, keyed by field key; "" means nothing has been
     * saved for this observation.
     */
    public String savedFieldsJson = "";
    public final ErrorReporter reporter = ErrorReporter.getInstance();
    public static final int DEFAULT_ID = 0;
    /**
     * Custom-field JSON taken from the previous finished observation of the same project, filled
     * only on the copy-data path.
     */
    public String protocolJson = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_project_info);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.plus_project_info_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            observationId = extras.getLong("OBSERVATION_ID");
            projectId = extras.getString("EXTRA_PROJECT_ID");
            formId = extras.getLong("FORM_ID", 0);
            hasForm = formId != 0;
            isUpdate = extras.getBoolean("IS_UPDATE", false);
        }

        try {
            DaoSession daoSession = DaoSessionHelper.openSession(this, false);
            List<Project> projects = daoSession.getProjectDao().loadAll();
            // A blank Project is the fallback when no id_universal matches projectId, such as when
            // the extra is null. Reading its JSON then normally fails in the inner try.
            Project currentProject = new Project();
            for (Project project : projects) {
                // Retrieve current project
                if (project.getId_universal().equals(projectId)) {
                    currentProject = project;
                    break;
                }
            }

            AbstractDao moduleDao = daoSession.getModuleDao();
            fieldsLayout = findViewById(R.id.plus_project_info_fields);
            ObjectMapper objectMapper = new ObjectMapper();

            // This inner try stops a missing or malformed project definition from aborting the
            // rest of the setup, so the buttons below still get wired.
            try {
                JsonNode projectJson = objectMapper.readTree(currentProject.getJson_data());
                customFields = ObservationUtils.parseCustomFields(projectJson.get("custom_fields"));
            } catch (Exception e) {
                AppLog.d("FieldLog", "Not finding custom fields for id_universal_project :" + projectId);
                reporter.report(e);
            }

            QueryBuilder<Module> qb = moduleDao.queryBuilder();
            qb.where(ModuleDao.Properties.Module_name.eq("custom_fields_project"), ModuleDao.Properties.Id_observation.eq(observationId));
            List<Module> modules = qb.list();
            // Only the first matching module row is used if several exist for this observation.
            if (modules.size() > 0) {
                // Retrieve saved values from "modules" table
                Module module = modules.get(0);
                savedFieldsJson = module.getJson();
            }

            // Reset the view id counter before the fields are created
            if (ViewIdGenerator.generatedIds != null) {
                ViewIdGenerator.lastIndex = DEFAULT_ID;
            }

            for (FormField field : customFields) {
                // Create fields
                String key = field.key;
                String value = "";
                if (!savedFieldsJson.equals("")) {
                    // The saved JSON is re-parsed for each field. A key absent from it leaves the
                    // value as "".
                    JsonNode json = new ObjectMapper().readTree(savedFieldsJson);
                    if (json.get(key) != null) {
                        // Jackson's textValue returns null for non-string nodes, so a saved number
                        // or boolean comes through as null rather than as text.
                        value = json.get(key).textValue();
                    }
                }

                field.label = field.label;
                // The empty string is passed where ProtocolActivity passes a place type, so
                // project fields are built without one.
                field.addView(fieldsLayout, this, this, "", value, false);
            }

            Button button = (Button) findViewById(R.id.plus_project_info_button_next);
            button.setOnClickListener(new ProjectInfoSaveListener(this));

            Button bt = (Button) findViewById(R.id.copy_past_data);

            // Offering a copy only makes sense for a new observation whose fields are still empty,
            // so updates and already-saved entries skip the lookup.
            if (!isUpdate && savedFieldsJson.equals("")) {

                QueryBuilder<Observation> queryBuilder = daoSession.getObservationDao().queryBuilder();
                queryBuilder.where(ObservationDao.Properties.Id_project.eq(projectId), ObservationDao.Properties.Finished.eq(true));
                // With descending id order and a limit of 1, the query returns at most the single
                // most recently created finished observation of this project.
                queryBuilder.orderDesc(ObservationDao.Properties.Id);
                queryBuilder.limit(1);
                List<Observation> observations = queryBuilder.list();

                if (observations.size() > 0) {
                    for (Observation observation : observations) {
                        QueryBuilder<Module> qbProtocolPrevious = moduleDao.queryBuilder();
                        qbProtocolPrevious.where(ModuleDao.Properties.Module_name.eq("custom_fields_project"), ModuleDao.Properties.Id_observation.eq(observation.getId()));
                        qbProtocolPrevious.orderDesc(ModuleDao.Properties.Id);
                        List<Module> customPrevious = qbProtocolPrevious.list();

                        // protocolJson is set even when the stored JSON is "", but the button is
                        // revealed only for non-empty data. With no earlier module at all, the
                        // button keeps its layout visibility.
                        if (customPrevious.size() > 0) {
                            Module protocolPreviousModule = customPrevious.get(0);
                            String protocolJsonPrevious = protocolPreviousModule.getJson();
                            protocolJson = protocolJsonPrevious;
                            if (!protocolJsonPrevious.equals("")) {
                                bt.setVisibility(View.VISIBLE);
                                bt.setOnClickListener(new CopyDataClickListener(this, 2));
                            }
                        }
                        // The break makes the loop handle only the first observation, which the
                        // limit already caps at one.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the outer block ends setup at that point, so buttons not yet reached
            // keep no click listener.
            AppLog.d("FieldLog", "Error ProjectInfoActivity onCreate observationId(" + observationId + "):" + e.getMessage());
            reporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the entered values as a JSON object string, or the sentinel "-1" when a required
     * field is empty or an error occurs, so callers must test for "-1" before storing. Validation
     * runs first and builds one line per missing field. For required fields labelled Depth and
     * Time, both left empty, the toast lists "-Depth" and "-Time" under the missing-fields
     * message.
     */
    public static String buildFieldsJson(ProjectInfoActivity projectInfoActivity) {
        boolean isErrorOccured = false;
        String json = "";

        try {
            String missingFields = "";
            for (FormField field : projectInfoActivity.customFields) {
                // A null readValue means the input is empty. isRequired gets "" to match the place
                // type used when the views were built.
                if (field.isRequired("") && field.readValue(projectInfoActivity.fieldsLayout) == null) {
                    missingFields += "-" + field.label + "\n";
                }
            }

            if (!missingFields.equals("")) {
                ObservationUtils.showToast(projectInfoActivity, projectInfoActivity.getString(R.string.missing_fields) + "\n" + missingFields);
                return "-1";
            }

            JSONObject objJson = new JSONObject();

            // Optional fields that read as null are left out, so filling only a field with key
            // depth with 3 yields {"depth":"3"}.
            for (FormField field : projectInfoActivity.customFields) {
                String value = field.readValue(projectInfoActivity.fieldsLayout);
                if (value != null) {
                    objJson.put(field.key, value);
                }
            }
            json = objJson.toString();

        } catch (Exception e) {
            AppLog.d("FieldLog", "Error ProjectInfoActivity:" + e.getMessage());
            projectInfoActivity.reporter.report(e);
            isErrorOccured = true;
        }

        // The error dialog is shown only on the exception path; a validation failure has already
        // returned after its toast.
        if (!isErrorOccured) {
            return json;
        }

        new AlertDialog.Builder(projectInfoActivity).setTitle(R.string.login_dialog_general_error_title)
                .setMessage(R.string.login_dialog_general_error_message)
                .create()
                .show();

        return "-1";
    }

}
