/*
 * Shows the trace screen for one form of an observation. onCreate reads the form id, observation
 * id and update flag from the intent extras, then loads the form's stored trace from the database.
 * It wires the delete and back buttons to TraceDeleteListener, with modes 0 and 1. The up button
 * hands the stored ids and flags to FormNavigator.confirmExitForm instead of simply finishing.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.DaoSessionHelper;

import app.listeners.TraceDeleteListener;

import reporting.ErrorReporter;

import logging.AppLog;

public class TraceActivity extends AppCompatActivity {


    public boolean hasForm = false;
    public boolean isUpdate = false;

    public long observationId;
    public long formId;
    /**
     * Default used for FORM_ID; hasForm is true only when the extra holds a nonzero id.
     */
    public static final int NOT_SET = 0;

    public final ErrorReporter errorReporter = ErrorReporter.getInstance();


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trace);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.trace_title);
        // enable the display of the back/up button on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String oldTrace = "";

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            formId = extras.getLong("FORM_ID", NOT_SET);
            hasForm = formId != NOT_SET;
            observationId = extras.getLong("OBSERVATION_ID");
            isUpdate = extras.getBoolean("IS_UPDATE", false);
        } else {
            // Without extras, formId and observationId stay 0 and both flags stay false; the error
            // is reported, but the form load below still runs with id 0.
            AppLog.error("NatureLog", "TraceActivity onCreate extras is null");

            errorReporter.setKey("TraceActivity onCreate", "extras is null");
            errorReporter.report(new Exception());
        }


        try {
            DaoSession daoSession = DaoSessionHelper.openSession(this, false);
            FormDao formDao = daoSession.getFormDao();
            // greenDAO's load returns null when no row has this key, so getTrace then throws a
            // NullPointerException, which the catch logs and reports.
            Form currentForm = formDao.load(formId);

            oldTrace = currentForm.getTrace();
            if (oldTrace == null || oldTrace.equals("")) {
            }

        } catch (Exception e) {
            AppLog.error("NatureLog", "Error TraceActivity onCreate:" + e.getMessage());
            errorReporter.report(e);
        } finally {
            // Released in finally so the session is freed even when the load fails.
            DaoSessionHelper.release();
        }

        // activate listener: delete
        findViewById(R.id.plus_trace_button_delete).setOnClickListener(new TraceDeleteListener(this, 0));

        // activate listener: back
        findViewById(R.id.plus_trace_button_back).setOnClickListener(new TraceDeleteListener(this, 1));

    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The exit confirmation receives the ids and flags read in onCreate, so they must
                // be set before the user can press up.
                FormNavigator.confirmExitForm(this, observationId, formId, hasForm, isUpdate, false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
