/*
 * Hosts a DetailShortcutFragment and serves as its SpeciesNumberCallbacks, reading and writing the
 * current observation in the database. onCreate reads the observation id, form id and optional
 * project ids from the intent extras. It checks the project's JSON for a non-empty "buttons"
 * array, and that result picks which fragment constructor is used. Every database access opens a
 * session through DaoSessionHelper and releases it in a finally block. onSelectedBtDetail applies
 * the chosen detail through the fragment, sets the activity result and always finishes the
 * activity.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.adapters.SpeciesNumberCallbacks;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.ProjectDao;
import ch.drareren.naturalist.ui.addobservation.DetailShortcutFragment;
import ch.drareren.naturalist.util.DaoSessionHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import logging.AppLog;

import reporting.ErrorReporter;

public class DetailShortcutActivity extends AppCompatActivity implements SpeciesNumberCallbacks {
    public final ErrorReporter logger = ErrorReporter.getInstance();
    public long observationId;
    public long formId;
    public Bundle extras;
    public DetailShortcutFragment detailFragment;
    /**
     * These project ids keep their defaults ("" and 0) unless the extras contain EXTRA_PROJECT_ID.
     */
    public String projectIdUniversal = "";
    /**
     * Set to true only when the project's inner buttons JSON has at least one element; it decides
     * which fragment constructor onCreate uses.
     */
    public boolean hasButtons = false;
    public int projectIdWebsite = 0;

    @Override
    public final long getCurrentSelectedSpecies() {
        long speciesId = 0;
        try {
            DaoSession session = DaoSessionHelper.openSession(this, false);
            Observation observation; // the current observation
            observation = session.getObservationDao().load(observationId);
            //fetch the current species id and return
            speciesId = observation.getId_specie();
        } catch (Exception e) {
            AppLog.error("Drareren", "Error getSpeciesId:" + e.getMessage());
            logger.report(e);
        } finally {
            // Release runs on both success and failure, so each openSession is matched by exactly
            // one release.
            DaoSessionHelper.release();
        }
        return speciesId;
    }

    @Override
    public final long getFormId() {
        return formId;
    }

    @Override
    public final long getObservationId() {
        return observationId;
    }

    @Override
    public final int getSpeciesNumber() {
        int speciesNumber = 0;
        try {
            DaoSession session = DaoSessionHelper.openSession(this, false);
            Observation observation; // the current observation
            observation = session.getObservationDao().load(observationId);
            //fetch the current species number and return
            speciesNumber = observation.getQuantity();
        } catch (Exception e) {
            AppLog.error("Drareren", "Error getSpeciesNumber:" + e.getMessage());
            logger.report(e);
        } finally {
            DaoSessionHelper.release();
        }
        return speciesNumber;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_shortcut);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.plus_atlas_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        boolean isUpdate = false;

        extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getLong without a default gives 0 when the key is absent.
            observationId = extras.getLong("OBSERVATION_ID");
            isUpdate = extras.getBoolean("IS_UPDATE", false);
            formId = extras.getLong("FORM_ID", 0);

            if(extras.containsKey("EXTRA_PROJECT_ID")) {
                projectIdUniversal = extras.getString("EXTRA_PROJECT_ID", "");
                projectIdWebsite = extras.getInt("PROJECT_ID_WEBSITE");
                try {
                    ProjectDao projectDao = DaoSessionHelper.openSession(this, false).getProjectDao();
                    QueryBuilder<Project> qbD = projectDao.queryBuilder();
                    // Both ids must match. greenDAO's unique() returns null when nothing matches
                    // and throws when more than one row matches; the outer catch reports that case
                    // and hasButtons stays false.
                    qbD.where(ProjectDao.Properties.Id_universal.eq(projectIdUniversal), ProjectDao.Properties.Id_website.eq(projectIdWebsite));
                    Project project = qbD.unique();
                    if (project != null) {
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            // The project JSON holds "buttons" as a string that contains JSON of
                            // its own, so it is parsed twice. Example: {"buttons":"[{...}]"} gives
                            // an inner array of size 1, which sets hasButtons. An empty string, a
                            // missing key or an empty inner array leaves it false. A non-text node
                            // makes textValue() null, and the resulting exception is only reported
                            // by the inner catch.
                            JsonNode table = mapper.readTree(project.getJson_data());
                            JsonNode buttons = table.get("buttons");
                            if (buttons != null && !buttons.textValue().equals("")) {
                                JsonNode table2 = mapper.readTree(buttons.textValue());
                                if (table2 != null && table2.size()>0) {
                                    hasButtons = true;
                                }
                            }
                        } catch (Exception e) {
                            logger.report(e);
                        }
                    }
                } catch (Exception ex) {
                    logger.report(ex);
                } finally {
                    DaoSessionHelper.release();
                }
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // With buttons, the fragment is built from the project ids; otherwise it is built from
        // formId and true.
        if(hasButtons == true) {
            detailFragment = new DetailShortcutFragment(projectIdUniversal, projectIdWebsite);
        } else {
            detailFragment = new DetailShortcutFragment(formId, true);
        }

        // replace puts this fragment in place of whatever the container already holds.
        fragmentTransaction.replace(R.id.detail_shortcut_fragment, detailFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    @Override
    public final void onSelectedBtDetail(boolean closeForm) {
        try {
            DaoSession session = DaoSessionHelper.openSession(this, true);

            Observation observation;
            observation = session.getObservationDao().load(observationId);
            int speciesNumber = getSpeciesNumber();
            detailFragment.applySelectedDetail(observation, session, speciesNumber, false);

            // Reached only when applySelectedDetail returns normally. Any exception switches the
            // result to RESULT_CANCELED, and finish() runs in both cases.
            setResult(RESULT_OK); //set result only if the details where selected correctly
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            AppLog.error("Drareren", "Error onSelectedBtDetail:" + e.getMessage());
            logger.report(e);
        } finally {
            DaoSessionHelper.release();
        }
        finish();
    }

    @Override
    public final void setSpeciesNumber(int speciesNumber) {
        try {
            DaoSession session = DaoSessionHelper.openSession(this, true);
            //get the current observation
            Observation observation = session.getObservationDao().load(observationId);
            //set new species number
            observation.setQuantity(speciesNumber);
            //and update the observation in the database
            observation.update();
        } catch (Exception ex) {
            logger.report(ex);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * The direction, popup and detail-added callbacks of the interface do nothing in this
     * activity.
     */
    @Override
    public final void onOtherActivityCreated() {
    }

    @Override
    public final void onStartShowingDirection() {
    }

    @Override
    public final void onDirectionChanged(int selectedAngle) {
    }

    @Override
    public final void onDirectionTouchUp() {
    }

    @Override
    public final void onPopupDirectionDismiss() {
    }

    @Override
    public final void onDetailAdded() {
    }

    @Override
    public final Activity getCurrentActivity() {
        return this;
    }
}
