/*
 * Shows and edits the public and protected remarks of one observation, whose id comes from the
 * intent extras. onCreate loads the observation in a short database session, copies both remarks
 * into the two edit fields, and hands the activity to CommentSaveListener for the next button.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.util.DaoSessionHelper;

import app.listeners.CommentSaveListener;

import reporting.ErrorReporter;

import logging.AppLog;

/**
 * The edit fields and observationId are public fields of the activity that CommentSaveListener
 * receives.
 */
public class CommentActivity extends AppCompatActivity {

    public final ErrorReporter logger = ErrorReporter.getInstance();
    public long observationId;
    public EditText remarkEdit;
    public EditText protectedRemarkEdit;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_comment);

        // find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.tool_bar);

        // set a Toolbar to replace the ActionBar
        setSupportActionBar(toolbar);

        // set specific title
        getSupportActionBar().setTitle(R.string.plus_comment_title);

        // setting to enable top left button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // get entries from bundle
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Missing extras leave observationId at 0; a missing key also yields 0.
            observationId = bundle.getLong("OBSERVATION_ID");
            boolean isUpdate = bundle.getBoolean("IS_UPDATE", false);
            long idPlusForm = bundle.getLong("FORM_ID", 0);
        } else {
            AppLog.d("NatureLog", "CommentActivity onCreate extras is null");
            logger.log("CommentActivity onCreate", "extras is null");
            logger.report(new Exception());
        }

        remarkEdit = findViewById(R.id.plus_comment_edittext_remark);
        protectedRemarkEdit = findViewById(R.id.plus_comment_edittext_protected_remark);
        try {
            DaoSession session = DaoSessionHelper.openSession(this, false);
            // No row for the id makes load return null, and the getRemark call throws into the
            // catch, leaving both fields unfilled.
            Observation observation = session.getObservationDao().load(observationId);
            remarkEdit.setText(observation.getRemark());
            protectedRemarkEdit.setText(observation.getProtected_remark());
        } catch (Exception e) {
            AppLog.d("NatureLog", "Error CommentActivity onCreate observationId(" + observationId + "):" + e.getMessage());
            logger.report(e);
        } finally {
            // Runs after both success and failure, so the session is never left open.
            DaoSessionHelper.release();
        }

        View button = findViewById(R.id.plus_comment_button_next);
        // The save listener receives this activity.
        button.setOnClickListener(new CommentSaveListener(this));
        remarkEdit.requestFocus();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The Up arrow finishes the activity, and the superclass still handles the item.
        if (i == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
