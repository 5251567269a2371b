/*
 * Shows a radio list for choosing which project an observation belongs to: a "none" entry followed
 * by the matching projects, with the observation's current project pre-checked. onCreate reads the
 * observation and form context from the intent extras and takes the stored project id from the
 * database. It then fetches the candidate projects and builds one button per project. Every button
 * shares a single ProjectSaveListener, which receives the same project list and reads the chosen
 * project from each button's tag.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import views.ViewIdGenerator;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.listeners.ProjectSaveListener;
import app.listeners.SortComparator;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;

import java.util.Collections;
import java.util.List;

import reporting.ErrorReporter;

import logging.AppLog;

public class ProjectActivity extends AppCompatActivity {
    /**
     * Defaults to 0 when the activity is started without extras, and the load below still runs
     * with that value.
     */
    public long observationId;
    public long taxonomicId;
    public long formId;
    public long observedAt;
    /**
     * True only when a non-zero FORM_ID extra was passed; it selects which of the two opposite
     * flags is true when project candidates are fetched.
     */
    public boolean hasForm = false;
    public boolean isUpdate = false;
    public final ErrorReporter reporter = ErrorReporter.getInstance();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_project);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.plus_project_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            observationId = extras.getLong("OBSERVATION_ID");
            isUpdate = extras.getBoolean("IS_UPDATE", false);
            taxonomicId = extras.getLong("TAXONOMIC_ID");
            formId = extras.getLong("FORM_ID", 0);
            hasForm = formId != 0;
            observedAt = extras.getLong("EXTRA_OBSERVED_AT");
        }
        String currentProjectId = "";

        try {
            // If the load fails or the observation is missing, the exception is reported and
            // currentProjectId keeps its "" default, so the "none" button ends up checked.
            DaoSession daoSession = DaoSessionHelper.openSession(this, true);
            Observation observationLoaded = daoSession.getObservationDao().load(observationId);
            currentProjectId = observationLoaded.getId_project();
        } catch (Exception e) {
            AppLog.d("FieldLog", "Error ProjectActivity onCreate:" + e.getMessage());
            reporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }

        RadioGroup layout = findViewById(R.id.plus_project_group);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so this 10 px top gap is not scaled by screen density.
        params.setMargins(0, 10, 0, 0);

        // hasForm and !hasForm are always opposite, so exactly one of the two boolean filters is
        // true. With FORM_ID 5, for example, the call gets (true, false).
        List<Project> projects = ObservationUtils.getProjectList(this, observedAt, taxonomicId, hasForm, !hasForm);
        ProjectSaveListener projectSaveListener = new ProjectSaveListener(this, projects);
        RadioButton projectButton = new RadioButton(this);
        // An empty tag marks the no-project choice, while project buttons carry their id_universal
        // as the tag.
        projectButton.setTag("");
        projectButton.setText(R.string.plus_project_none);
        projectButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        projectButton.setOnClickListener(projectSaveListener);
        // A null or empty stored id means no project is assigned, so the "none" entry is
        // preselected.
        if ((currentProjectId == null) || currentProjectId.equals("")) {
            projectButton.setChecked(true);
        }
        projectButton.setId(ViewIdGenerator.generateId(this));
        layout.addView(projectButton, params);

        // Sorting happens after the listener was built with this list, so both the buttons and the
        // listener work from the sorted order.
        Collections.sort(projects, new SortComparator(this, 0));
        for (Project project : projects) {
            RadioButton button = new RadioButton(this);
            button.setTag(project.getId_universal());
            button.setText(project.getProject_name());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            button.setOnClickListener(projectSaveListener);
            button.setId(ViewIdGenerator.generateId(this));
            // A project button is checked only when a real id is stored and matches this project's
            // id_universal. At most one button can match a given id.
            if ((currentProjectId != null) && !currentProjectId.equals("")) {
                if (project.getId_universal().equals(currentProjectId)) {
                    button.setChecked(true);
                }
            }
            layout.addView(button, params);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow simply closes the screen, and the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
