/*
 * Shows the custom form fields that ObservationUtils returns for the intent's taxonomic id, one
 * view per field in a single container, each prefilled from the JSON stored in the observation's
 * "custom_fields" module row. onCreate loads the fields and the stored JSON, adds the views, and
 * hands the Next button an AdditionalInformationNextListener that holds this activity. The static
 * validateAndBuildJson reads the same fields back from the same container, so onCreate must run
 * first; it returns either a JSON string or "-1".
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import views.ViewIdGenerator;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import listeners.AdditionalInformationNextListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.util.FormField;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import reporting.ErrorReporter;

import logging.AppLog;

public class AdditionalInformation extends AppCompatActivity {
    public long observationId;
    public ArrayList<FormField> fields = new ArrayList<>();
    public LinearLayout fieldsContainer;
    public long taxonomicId;
    public String moduleJson = "";

    public final ErrorReporter logger = ErrorReporter.getInstance();

    /**
     * Returns "-1" on both failure paths: after a toast listing missing required fields, or after
     * an error dialog for any exception. A field is missing when it is required and readValue
     * gives null, and each one adds a line such as "-A\n", so labels A and B give "-A\n-B\n" under
     * the missing-fields message. On success it returns a JSON object string keyed by each field's
     * lowercased key.
     */
    public static String validateAndBuildJson(AdditionalInformation additionalInformation) {
        Boolean fail = false;
        String json = "";

        try {
            String strMissingFields = "";
            for (Iterator<FormField> i = additionalInformation.fields.iterator(); i.hasNext(); ) {
                FormField abstractFormField = i.next();
                if (abstractFormField.isRequired("") && abstractFormField.readValue(additionalInformation.fieldsContainer) == null)
                    strMissingFields += "-" + abstractFormField.label + "\n";
            }
            if (!strMissingFields.equals("")) {
                ObservationUtils.showToast(additionalInformation, additionalInformation.getString(R.string.missing_fields) + "\n" + strMissingFields);
                return "-1";
            }

            JSONObject jsonObj = new JSONObject();
            for (FormField field : additionalInformation.fields) {
                String value = field.readValue(additionalInformation.fieldsContainer);
                // Optional fields whose readValue is null are left out of the object rather than
                // stored as null, so the output holds only filled keys.
                if (value != null) {
                    jsonObj.put(field.key.toLowerCase(), value);
                }
            }
            json = jsonObj.toString();

        } catch (Exception e) {
            AppLog.error("Examplesoft", "Error AdditionalInformationActivity:" + e.getMessage());
            additionalInformation.logger.recordException(e);
            fail = true;
        }

        if (!fail)
            return json;
        else
            new AlertDialog.Builder(additionalInformation).setTitle(R.string.login_dialog_general_error_title).setMessage(R.string.login_dialog_general_error_message).create().show();

        return "-1";
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_information);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.plus_info_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, observationId and taxonomicId keep their default 0, so the module
            // query matches observation 0 and getCustomFields gets 0.
            observationId = extras.getLong("OBSERVATION_ID");
            extras.getBoolean("IS_UPDATE", false);
            extras.getLong("FORM_ID", 0);
            taxonomicId = extras.getLong("TAXONOMIC_ID");
        }

        fieldsContainer = (LinearLayout) findViewById(R.id.plus_info_fields);

        fields = ObservationUtils.getCustomFields(this, taxonomicId);

        // get json object from database
        try {
            // The session opened here is released in the finally block even when the query throws;
            // when no row matches, moduleJson stays empty and the fields start blank.
            DaoSession daoSession = DaoSessionHelper.openSession(this, false);
            ModuleDao moduleDao = daoSession.getModuleDao();
            QueryBuilder<Module> qb = moduleDao.queryBuilder();
            qb.where(ModuleDao.Properties.Module_name.eq("custom_fields"),
                    ModuleDao.Properties.Id_observation.eq(observationId));

            List<Module> module = qb.list();

            // Only the first matching module row is used.
            if (module.size() > 0) {
                moduleJson = module.get(0).getJson();
            }
        } catch (Exception e) {
            AppLog.debug("Examplesoft", "Error AdditionalInformation onCreate observationId(" + observationId + "):" + e.getMessage());
            logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

        // Restarts the generator's index at 0 before the field views below are added, but only
        // when its id table exists.
        if (ViewIdGenerator.generatedIds != null) {
            ViewIdGenerator.lastIndex = 0;
        }
        for (FormField field : fields) {
            String json_key = field.key.toLowerCase();
            String fieldValue = "";
            try {
                // The stored JSON is parsed again for each field. A parse error or any other
                // exception is logged, and the field is still added with an empty value. Jackson's
                // textValue gives null for a non-text node, so a number stored under the key
                // reaches addView as null.
                JsonNode json = new ObjectMapper().readTree(moduleJson);
                if (json.get(json_key) != null)
                    fieldValue = json.get(json_key).textValue();
            } catch (Exception e) {
                AppLog.debug("Examplesoft", "AdditionalInformation onCreate:" + e.getMessage());
                logger.recordException(e);
            }

            field.addView(fieldsContainer, this, this, "", fieldValue, false);
        }

        findViewById(R.id.plus_info_button_next).setOnClickListener(new AdditionalInformationNextListener(this));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Up finishes the activity, and the event still passes to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
