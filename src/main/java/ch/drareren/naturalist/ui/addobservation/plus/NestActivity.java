/*
 * Edits the colony data of one observation. onCreate reads the observation id from the extras and
 * shows the observation's quantity in both the number field and the number text. If a "colony"
 * module row exists for the observation, it fills the total nests field and the minimum checkbox
 * from that module's JSON and enables the delete button; otherwise the delete button is hidden.
 * The copy and next buttons get listeners that hold this activity, and the total nests field takes
 * focus with the soft keyboard forced open.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.util.DaoSessionHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import listeners.FormConfig;
import app.listeners.CopyDataClickListener;
import listeners.NextButtonClickListener;

import logging.AppLog;

import reporting.ErrorReporter;

/**
 * This activity manage the edition of the colony module parameters of an observation
 */
public class NestActivity extends AppCompatActivity {

    public ImageButton numberButton;
    public TextView numberText;
    public EditText totalNestsEdit;
    public CheckBox isMinimumCheck;
    public EditText numberEdit;
    /**
     * Stays 0 when the extras are missing, so the load below then looks up the observation row
     * with id 0.
     */
    public long observationId;

    public final ErrorReporter logger = ErrorReporter.getInstance();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_nest);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.plus_colony_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        boolean isUpdate = false;
        long formId;

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            observationId = extras.getLong("OBSERVATION_ID");
            isUpdate = extras.getBoolean("IS_UPDATE", false);
            formId = extras.getLong("FORM_ID", 0);
        } else {
            final String msg = "NestActivity onCreate extras is null";
            AppLog.error("Drareren", msg);
            logger.log("NestActivity onCreate", "extras is null");
            // A new Exception is reported here only to send a stack trace, since no exception was
            // thrown.
            logger.report(new Exception());
        }

        totalNestsEdit = (EditText) findViewById(R.id.activity_plus_colony_total_nest);
        isMinimumCheck = (CheckBox) findViewById(R.id.activity_plus_colony_minimum);

        numberEdit = (EditText) findViewById(R.id.colony_number_edittext_number);
        numberText = (TextView) findViewById(R.id.colony_number_text_number);
        numberButton = (ImageButton) findViewById(R.id.colony_number_button_number);

        boolean isUpdateMode = false;
        try {
            // Any failure between opening and release is logged with the observation id and
            // reported, and the fields keep whatever they already show.
            DaoSession session = DaoSessionHelper.openSession(this, true);

            ModuleDao moduleDao = session.getModuleDao();
            Observation observation;
            observation = session.getObservationDao().load(observationId);
            QueryBuilder<ObservationDetail> qbD = session.getObservationDetailDao().queryBuilder();
            qbD.where(ObservationDetailDao.Properties.Id_observation.eq(observationId));
            List<ObservationDetail> detailList = qbD.list();
            for(ObservationDetail detail : detailList) {
                detail.getQuantity().intValue();
            }

            // The same quantity fills both the editable field and the read-only text.
            numberEdit.setText(String.valueOf(observation.getQuantity()));
            numberText.setText(String.valueOf(observation.getQuantity()));
            final Integer atlasCode = observation.getAtlas_code();
            final String estimationCode = observation.getEstimation_code();
            Module module;

            module = new Module();
            QueryBuilder<Module> qb = moduleDao.queryBuilder();
            // Matches modules named "colony" for this observation; when more than one matches,
            // only the first is read.
            qb.where(ModuleDao.Properties.Module_name.eq("colony"), ModuleDao.Properties.Id_observation.eq(observationId));
            List<Module> list = qb.list();
            if (!list.isEmpty()) {
                module = list.get(0);
                isUpdateMode = true;
                final String json = module.getJson();
                ObjectMapper mapper = new ObjectMapper();
                JsonNode table = mapper.readTree(json);
                if (table.has("nests")) {
                    totalNestsEdit.setText(table.get("nests").textValue());
                }
                if(table.has("nests_is_min")) {
                    // The minimum flag must be the text "1"; any other text leaves the box
                    // unchecked. A non-text value makes textValue() null, and the exception that
                    // follows is caught below.
                    if(table.get("nests_is_min").textValue().equals("1")) {
                        isMinimumCheck.setChecked(true);
                    }
                }



            }

        } catch (Exception ex) {
            AppLog.error("Drareren", "Error NestActivity onCreate observationId(" + observationId + "):" + ex.getMessage());
            logger.report(ex);
        } finally {
            DaoSessionHelper.release();
        }

        /* if a colony module already exists => add the delete button behavior */
        if (isUpdateMode) {
            // FormConfig gets this activity and handles the delete click of an existing module.
            findViewById(R.id.plus_colony_button_delete).setOnClickListener(new FormConfig(this));
        } else {
            findViewById(R.id.plus_colony_button_delete).setVisibility(View.GONE);
        }

        // The copy listener is given mode 1 and this activity, which holds the number field and
        // text it works with.
        findViewById(R.id.colony_number_button_number).setOnClickListener(new CopyDataClickListener(this, 1));
        findViewById(R.id.plus_colony_button_next).setOnClickListener(new NextButtonClickListener(this));
        totalNestsEdit.requestFocus();


        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard right away for the focused total nests field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes without any confirmation step.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
