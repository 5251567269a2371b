/*
 * Shows the extended protocol fields for an observation and pre-fills them from the observation's
 * saved "protocol" module JSON. The protocol name, place type and website id come from the
 * "protocol" object in the current form's protocol_data. These three values are passed to
 * ObservationUtils.getFieldProtocolConfig with the "observation_plus" context to obtain the list
 * of FormField definitions. Each field then draws its own input into the extra-fields layout.
 * Saving is handed to an ActionClickListener, and leaving through Up goes through FormNavigator's
 * exit confirmation rather than closing directly.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.actions.ActionClickListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormField;
import ch.drareren.naturalist.util.FormNavigator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import reporting.ErrorReporter;

import logging.AppLog;

public class ProtocolActivity extends AppCompatActivity {

    public long observationId;
    public long formId;
    public String protocolName;
    /**
     * Stays null when there is no form or no protocol data, and it is passed to the field
     * configuration lookup in that state.
     */
    public Integer idWebsite;
    public Boolean isUpdate = false;
    /**
     * JSON of protocol values saved earlier for this observation; "" means none, and fields then
     * start blank.
     */
    public String savedProtocolJson = "";
    public String placeType = "";
    public List<FormField> fields = new ArrayList<>();
    /**
     * Kept on the instance because the local variable read in onCreate shadows this field.
     */
    public Bundle extras;
    public final ErrorReporter reporter = ErrorReporter.getInstance();

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_protocol);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.plus_protocol_extended);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();

        this.extras = extras;
        if (extras != null) {
            observationId = extras.getLong("OBSERVATION_ID");
            formId = extras.getLong("FORM_ID", 0);
            isUpdate = extras.getBoolean("IS_UPDATE", false);
        }

        try {

            DaoSession daoSession = DaoSessionHelper.openSession(this, false);

            // Retrieve saved values from "modules" table
            QueryBuilder<Module> qbm = daoSession.getModuleDao().queryBuilder();
            qbm.where(ModuleDao.Properties.Module_name.eq("protocol"), ModuleDao.Properties.Id_observation.eq(observationId));
            List<Module> modules = qbm.list();

            if (modules.size() > 0) {
                Module module = modules.get(0);
                savedProtocolJson = module.getJson();
            }

            // Retrieve current form
            QueryBuilder<Form> qb = daoSession.getFormDao().queryBuilder();
            qb.where(FormDao.Properties.Id.eq(formId));
            // unique() returns null when no form has this id, for example the default 0, and that
            // case skips the protocol parsing.
            Form currentForm = qb.unique();

            // Retrieve protocol data in the form
            if (currentForm != null) {
                String protocolData = currentForm.getProtocol_data();
                // Retrieve values in the form
                if (protocolData != null && !protocolData.isEmpty()) {
                    JsonNode jobDataForm;
                    JsonNode idProtocolFormJson;
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        // The fields are assigned in order, so if id_website is missing or not
                        // numeric, protocolName and placeType already hold their values while
                        // idWebsite stays null.
                        jobDataForm = objectMapper.readTree(protocolData);
                        idProtocolFormJson = jobDataForm.get("protocol");
                        protocolName = idProtocolFormJson.get("protocol_name").textValue();
                        placeType = idProtocolFormJson.get("place_type").textValue();
                        // id_website is stored as a JSON string and converted here, so a text
                        // value such as "12" becomes 12.
                        idWebsite = Integer.parseInt(idProtocolFormJson.get("id_website").textValue());
                    } catch (Exception e) {
                        AppLog.d("FieldLog", "Error ProtocolActivity loading protocol data formId(" + formId + "):" + e.getMessage());
                        reporter.report(e);
                    }
                }
            }

            fields = (List<FormField>) ObservationUtils.getFieldProtocolConfig(this, idWebsite, protocolName, placeType, "observation_plus").fields;

            LinearLayout fieldsExtraLayout = (LinearLayout) findViewById(R.id.plus_protocol_fields_extra);

            for (FormField field : fields) {
                // Keys are lower-cased before looking up the saved value, so the lookup uses the
                // lower-case form of each key.
                String key = field.key.toLowerCase();
                String protocolValue = "";

                if (!savedProtocolJson.equals("")) {
                    protocolValue = ObservationUtils.getProtocolValue(key, savedProtocolJson);
                }

                // The place type goes to each field, so the inputs it builds can depend on it.
                field.addView(fieldsExtraLayout, this, this, placeType, protocolValue, false);
            }

        } catch (Exception e) {
            AppLog.d("FieldLog", "Error ProtocolActivity onCreate:" + e.getMessage());
            reporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }

        // The save button is wired after the try block, so it is set up even when loading the
        // protocol or fields failed.
        View button = findViewById(R.id.plus_protocol_button_save);
        button.setOnClickListener(new ActionClickListener(this, 7));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Unlike the other plus screens, Up does not call finish here and defers to
            // FormNavigator's exit confirmation with this observation and form. The event is still
            // passed on to the superclass.
            FormNavigator.confirmExitForm(this, observationId, formId, true, isUpdate, false);
        }

        return super.onOptionsItemSelected(item);
    }
}
