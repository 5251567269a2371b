/*
 * Shows and edits the extended colony details for one observation, whose id comes from the
 * launching intent's extras. onCreate binds the views, then in one database session loads the
 * observation, sums the quantities of its detail rows into totalQuantity, shows the observation's
 * own quantity, and fills the fields from the JSON of a stored colony_extended module if one
 * exists. Whether that module was found decides whether the delete button is shown or wired. The
 * activity then hands itself to focus, scroll, layout, click, save and delete listener objects.
 * Its public fields hold the views and loaded values those listeners receive.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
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
import ch.drareren.naturalist.ui.addobservation.GlobalLayoutScrollListener;
import ch.drareren.naturalist.util.DaoSessionHelper;

import app.listeners.ActivityFocusListener;
import app.listeners.ClickDispatcher;
import app.listeners.ColonyExtendedDeleteListener;
import app.listeners.ColonyExtendedSaveListener;
import app.listeners.ScrollChangedListener;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import reporting.ErrorReporter;

import logging.AppLog;

/**
 * Views, loaded values and flags live in public fields, and every listener built in onCreate is
 * given this activity.
 */
public class ColonyExtendedActivity extends AppCompatActivity {

    public ScrollView scroller;
    public ImageView gradientImage;

    /**
     * Assigned 0 in the static block and used to take the first module when the query returns
     * several.
     */
    public static final int DEFAULT_INDEX;
    public final ErrorReporter logger = ErrorReporter.getInstance();
    public long observationId;
    public CheckBox naturalNestsIsMin;
    public CheckBox artificialNestsIsMin;
    /**
     * Sum of getQuantity over every ObservationDetail row linked to observationId; e.g. rows with
     * 3 and 4 give 7.
     */
    public int totalQuantity = 0;
    public EditText couples;
    public EditText naturalNests;
    public EditText artificialNests;
    public EditText naturalOccupNests;
    public EditText artificialOccupNests;
    public EditText naturalOtherSpeciesNests;
    public EditText artificialOtherSpeciesNests;
    public EditText naturalDestructedNests;
    public EditText artificialDestructedNests;
    public ImageButton colonyNumberButton;
    public TextView colonyNumberText;
    public EditText colonyNumberEdit;
    public EditText constructionNests;
    /**
     * Copied from the loaded observation; both stay null if the load fails first.
     */
    public Integer atlasCode;
    public String estimationCode;

    /**
     * Not changed in this class; while true, updateGradientVisibility hides the gradient whatever
     * the scroll position.
     */
    public Boolean atBottom = false;

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * Walks the tree depth first, so EditTexts nested at any depth each get their own
     * ActivityFocusListener built with this activity and 1. A ViewGroup is recursed into before
     * the EditText test, so only leaf EditTexts are tagged.
     */
    public final void attachFocusListeners(final ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); ++i) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                attachFocusListeners((ViewGroup) child);
            } else if (child instanceof EditText) {
                child.setOnFocusChangeListener(new ActivityFocusListener(this, 1));
            }
        }
    }

    // Show the gradient hint only at the top while more content lies below
    public final void updateGradientVisibility() {
        int containerHeight = scroller.getHeight();
        // Full scrollable height is the child's height plus the scroller's top and bottom padding.
        int contentHeight = scroller.getChildAt(0).getHeight() + scroller.getPaddingBottom() + scroller.getPaddingTop();
        int scrollY = scroller.getScrollY();

        // E.g. container 800, child 1500, padding 20+20 gives 1540; at scrollY 0, 800 > 1540 is
        // false, so the gradient shows. Any scroll, content shorter than the container (child 700
        // gives 740 < 800), or atBottom hides it.
        if (scroller.getScrollY() != 0 || scrollY + containerHeight > contentHeight || atBottom) {
            gradientImage.setVisibility(View.GONE);
        } else {
            gradientImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_colony_extended);

        // find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.tool_bar);
        // set a Toolbar to replace the ActionBar
        setSupportActionBar(toolbar);
        // set specific title
        getSupportActionBar().setTitle(R.string.plus_colony_title);
        // setting to enable top left button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // get entries from bundle
        Bundle bundle = getIntent().getExtras();
        // Without extras, observationId keeps its default 0, an exception is reported, and setup
        // goes on.
        if (bundle != null) {
            // getLong returns 0 when the key is absent.
            observationId = bundle.getLong("OBSERVATION_ID");
            boolean isUpdate = bundle.getBoolean("IS_UPDATE", false);
            long idPlusForm = bundle.getLong("FORM_ID", 0);
        } else {
            AppLog.d("NatureLog", "ColonyExtendedActivity onCreate extras is null");
            logger.log("ColonyExtendedActivity onCreate", "extras is null");
            logger.report(new Exception());
        }

        couples = findViewById(R.id.activity_plus_colony_number_couple);
        naturalNests = findViewById(R.id.activity_plus_colony_extended_nb_natural_nests);
        naturalNestsIsMin = findViewById(R.id.activity_plus_colony_extended_nb_natural_nests_is_min);
        naturalOccupNests = findViewById(R.id.activity_plus_colony_extended_nb_natural_occup_nests);
        naturalOtherSpeciesNests = findViewById(R.id.activity_plus_colony_extended_nb_natural_other_species);
        naturalDestructedNests = findViewById(R.id.activity_plus_colony_extended_nb_natural_destructed_nests);
        constructionNests = findViewById(R.id.activity_plus_colony_extended_nb_construction_nests);
        artificialNests = findViewById(R.id.activity_plus_colony_extended_nb_artificial_nests);
        artificialNestsIsMin = findViewById(R.id.activity_plus_colony_extended_nb_artificial_nests_is_min);
        artificialOccupNests = findViewById(R.id.activity_plus_colony_extended_nb_artificial_occup_nests);
        artificialOtherSpeciesNests = findViewById(R.id.activity_plus_colony_extended_nb_artificial_other_species);
        artificialDestructedNests = findViewById(R.id.activity_plus_colony_extended_nb_artificial_destructed_nests);
        colonyNumberEdit = findViewById(R.id.colony_number_edittext_number);
        colonyNumberText = findViewById(R.id.colony_number_text_number);
        colonyNumberButton = findViewById(R.id.colony_number_button_number);
        scroller = findViewById(R.id.colony_number_scroller);
        gradientImage = findViewById(R.id.imageViewGradient);

        // Stays true unless an existing module was found
        boolean isNew = true;
        try {
            // The session is released in the finally block whether loading succeeds or throws.
            DaoSession session = DaoSessionHelper.openSession(this, true);
            ModuleDao moduleDao = session.getModuleDao();
            // A missing row makes load return null, so the getQuantity call below throws and the
            // catch leaves every field unfilled.
            Observation observation = session.getObservationDao().load(observationId);

            // Sum quantities of the ObservationDetail entries
            AbstractDao<ObservationDetail, Long> observationDetailDao = session.getObservationDetailDao();
            // The sum is rebuilt only from the rows the query below returns.
            totalQuantity = 0;
            QueryBuilder<ObservationDetail> qb = observationDetailDao.queryBuilder();
            qb.where(ObservationDetailDao.Properties.Id_observation.eq(observationId));
            List<ObservationDetail> observationDetails = qb.list();
            for (ObservationDetail observationDetail : observationDetails) {
                totalQuantity += observationDetail.getQuantity();
            }
            Integer quantity = observation.getQuantity();
            // String.valueOf on a null Integer writes the text "null" into both views.
            colonyNumberEdit.setText(String.valueOf(quantity));
            colonyNumberText.setText(String.valueOf(quantity));
            atlasCode = observation.getAtlas_code();
            estimationCode = observation.getEstimation_code();

            // Get module for id_observation and module type
            Module module = new Module();
            QueryBuilder<Module> builder = moduleDao.queryBuilder();
            // Both conditions must match, so a module of this name that belongs to another
            // observation is never picked up.
            List<Module> modules = builder.where(ModuleDao.Properties.Module_name.eq("colony_extended"),
                    ModuleDao.Properties.Id_observation.eq(observationId)).list();
            if (modules.isEmpty()) {
                isNew = true;
            } else {
                // isNew is cleared before parsing, so the delete button is wired even if the JSON
                // below fails to parse.
                isNew = false;
                // Fill the fields from the module's JSON
                String jsonString = modules.get(DEFAULT_INDEX).getJson();
                ObjectMapper mapper = new ObjectMapper();
                // Malformed JSON throws here, and the catch below skips every field assignment.
                JsonNode rootNode = mapper.readTree(jsonString);
                // Each key is optional; an absent key leaves its field at the layout's initial
                // content. textValue gives null for a node that is not a JSON string.
                if (rootNode.has("couples")) {
                    couples.setText(rootNode.get("couples").textValue());
                }
                if (rootNode.has("nb_natural_nests")) {
                    naturalNests.setText(rootNode.get("nb_natural_nests").textValue());
                }
                if (rootNode.has("nb_artificial_nests")) {
                    artificialNests.setText(rootNode.get("nb_artificial_nests").textValue());
                }
                if (rootNode.has("nb_natural_nests_is_min")) {
                    // Only the string "1" ticks the box. A non-string value makes textValue null,
                    // so equals throws and the catch stops the fields that follow from being
                    // filled.
                    if (rootNode.get("nb_natural_nests_is_min").textValue().equals("1")) {
                        naturalNestsIsMin.setChecked(true);
                    }
                }
                if (rootNode.has("nb_artificial_nests_is_min")) {
                    if (rootNode.get("nb_artificial_nests_is_min").textValue().equals("1")) {
                        artificialNestsIsMin.setChecked(true);
                    }
                }
                if (rootNode.has("nb_natural_occup_nests")) {
                    naturalOccupNests.setText(rootNode.get("nb_natural_occup_nests").textValue());
                }
                if (rootNode.has("nb_artificial_occup_nests")) {
                    artificialOccupNests.setText(rootNode.get("nb_artificial_occup_nests").textValue());
                }
                if (rootNode.has("nb_natural_other_species_nests")) {
                    naturalOtherSpeciesNests.setText(rootNode.get("nb_natural_other_species_nests").textValue());
                }
                if (rootNode.has("nb_artificial_other_species_nests")) {
                    artificialOtherSpeciesNests.setText(rootNode.get("nb_artificial_other_species_nests").textValue());
                }
                if (rootNode.has("nb_natural_destructed_nests")) {
                    naturalDestructedNests.setText(rootNode.get("nb_natural_destructed_nests").textValue());
                }
                if (rootNode.has("nb_artificial_destructed_nests")) {
                    artificialDestructedNests.setText(rootNode.get("nb_artificial_destructed_nests").textValue());
                }
                if (rootNode.has("nb_construction_nests")) {
                    constructionNests.setText(rootNode.get("nb_construction_nests").textValue());
                }
            }
        } catch (Exception e) {
            // Failures are logged and reported, and the screen still opens with whatever was
            // filled before the error.
            AppLog.d("NatureLog", "Error ColonyExtendedActivity onCreate observationId(" + observationId + "):" + e.getMessage());
            logger.report(e);
        } finally {
            DaoSessionHelper.release();
        }
        // isNew also stays true when the load or the module query throws before the lookup
        // completes.
        if (isNew) {
            // Hide delete button when no colony module exists
            View button = findViewById(R.id.plus_colony_button_delete);
            button.setVisibility(View.GONE);
        } else {
            View button = findViewById(R.id.plus_colony_button_delete);
            button.setOnClickListener(new ColonyExtendedDeleteListener(this));
        }

        // Scroller
        scroller.getViewTreeObserver().addOnScrollChangedListener(new ScrollChangedListener(this, 2));
        // Only the scroller's first child is searched, so EditTexts outside the scrolling content
        // get no focus listener.
        attachFocusListeners((ViewGroup) scroller.getChildAt(0));

        final View root = getWindow().getDecorView().getRootView();
        final ViewTreeObserver rootObserver = root.getViewTreeObserver();
        // Registered on the whole window's decor view, so every layout pass of the screen reaches
        // this listener.
        rootObserver.addOnGlobalLayoutListener(new GlobalLayoutScrollListener(this, 2));

        View button = findViewById(R.id.colony_number_button_number);
        // The quantity button's click is sent to ClickDispatcher with this activity and selector
        // 0.
        button.setOnClickListener(new ClickDispatcher(this, 0));

        // Next button
        button = findViewById(R.id.plus_colony_button_next);
        // Saving is done by ColonyExtendedSaveListener, which receives this activity.
        button.setOnClickListener(new ColonyExtendedSaveListener(this));
        couples.requestFocus();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The Up arrow closes the screen, and the item is still passed to the superclass.
        if (i == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
