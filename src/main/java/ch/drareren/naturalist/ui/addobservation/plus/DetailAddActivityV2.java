/*
 * Lets the user split an observation's individuals into details (age, sex, condition, flower
 * maturity, contact) and offers code icons that fit the current mix of details. onCreate loads the
 * observation's quantity, its stored details and an optional form protocol. It asks DrarerenSync
 * for the category values, builds one button grid per category and hides any category it gets no
 * values for. updateButtonIcons works out which code icons the details rule out and hands the
 * form's button JSON to buildIconRows, which lays the remaining icons out in rows. The listener
 * classes read and change the public fields shared here, and saveDetails writes the details list
 * back to the database.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;

import app.listeners.ActivityClickListener;
import app.listeners.AddDetailClickListener;
import app.listeners.CounterClickListener;
import app.listeners.DetailCategory;
import app.listeners.EnumLabels;
import app.listeners.QuantityWatcher;
import app.listeners.SelectionClickListener;
import app.sync.DrarerenSync;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.ProjectDao;
import ch.drareren.naturalist.ui.addobservation.EditorActionListener;
import ch.drareren.naturalist.ui.addobservation.LongClickListener;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import reporting.ErrorReporter;

import logging.AppLog;

public class DetailAddActivityV2 extends AppCompatActivity {
    public static final int NO_ID = 0;
    /**
     * Set to this in onCreate and handed to every listener created there; it stays null until
     * onCreate runs.
     */
    public DetailAddActivityV2 activity;

    public long observationId;
    /**
     * Replaced in onCreate by the result of the database query; if that query throws, it keeps the
     * empty list created here.
     */
    public List queriedDetails = new ArrayList();
    /**
     * In onCreate this becomes the same list object as queriedDetails and as the fragment's
     * details field, so a change made through any of these references changes what saveDetails
     * writes and what updateButtonIcons counts.
     */
    public List<ObservationDetail> details = new ArrayList();
    public EditText quantityEditText;
    public SharedPreferences preferences;
    /**
     * True only when a nonzero FORM_ID extra was passed; it gates reading the form's protocol data
     * in onCreate.
     */
    public boolean hasForm = false;
    public final String projectUniversalId = "";

    /**
     * Zero means no form; updateButtonIcons reads field protocols only when this is nonzero.
     */
    public Long formId = 0L;
    /**
     * Maps the whole-number part of each shown code button's "order" value to the button name. The
     * TreeMap keeps its keys ascending, so iterating it gives display order, and when two buttons
     * share a whole number only the later one is kept.
     */
    public TreeMap<Integer, String> orderedButtonCodes = new TreeMap<Integer, String>();
    /**
     * Button name mapped to the pair (atlas code, line length), in display order; buildIconRows
     * rebuilds it for family layouts.
     */
    public LinkedHashMap<String, Map.Entry<Integer, Integer>> orderedIconMap = new LinkedHashMap<String, Map.Entry<Integer, Integer>>();
    /**
     * Each category map is keyed by the generated view id of a button created in
     * addCategoryButtons.
     */
    public final HashMap<Integer, Button> genderButtons = new HashMap<Integer, Button>();
    public final HashMap<Integer, Button> ageButtons = new HashMap<Integer, Button>();
    public final HashMap<Integer, Button> conditionButtons = new HashMap<Integer, Button>();
    public final HashMap<Integer, Button> flowerMaturityButtons = new HashMap<Integer, Button>();
    public final HashMap<Integer, Button> contactButtons = new HashMap<Integer, Button>();
    public int ageCount = 0;
    public int genderCount = 0;
    public int conditionCount = 0;
    public int flowerMaturityCount = 0;
    public int contactCount = 0;
    public TableLayout genderGrid;
    public TableLayout conditionGrid;
    public TableLayout ageGrid;
    public TableLayout flowerMaturityGrid;
    public TableLayout contactGrid;
    /**
     * Set by findDetailLayout when only the landscape table exists; buildIconRows then puts every
     * icon on one line and skips the placeholder padding.
     */
    public boolean isLandscape = false;
    /**
     * Set by buildIconRows when the buttons JSON contains "ic_plus_family"; onCreate then hides
     * the validate button instead of wiring it.
     */
    public boolean isFamily = false;

    public long taxonomicId;
    /**
     * Quantity recorded on the observation, loaded in onCreate with null turned into 0; a value
     * above 2 hides codes 8, 10 and 16 in updateButtonIcons.
     */
    public Integer observationQuantity= 1;

    /**
     * Category key ("age", "sex", "condition", "flowermaturity" or "contact") mapped to its
     * entries, filled from getDetailConfig in onCreate; a missing key hides that category's
     * section.
     */
    public HashMap<String, List<String>> buttonsByCategory = new HashMap<>();


    /**
     * Each of these flags turns true when onCreate sets its category's section to GONE, either
     * because the key is absent or because building its buttons threw.
     */
    public boolean ageGridHidden;
    public boolean genderGridHidden;

    public boolean conditionGridHidden;

    public boolean flowerMaturityGridHidden;

    public boolean contactGridHidden;

    public final ErrorReporter exceptionLogger = ErrorReporter.getInstance();

    /**
     * This fragment is responsible to display the detail form
     */
    public DetailAddActivityFragmentV2 detailFragment;

    public DetailAddActivityV2() {
    }

    /**
     * Replaces the stored details of the observation by the current ones and raises the
     * observation's quantity if the details add up to more.
     */
    public static boolean saveDetails(DetailAddActivityV2 activity) {
        // The whole sequence from opening the session to updating the quantity runs in this try.
        // An IllegalStateException at any step is reported and makes the method return false, and
        // finally releases the session in every case.
        try {
            DaoSession session = DaoSessionHelper.openSession(activity, true);
            AbstractDao detailDao = session.getObservationDetailDao();
            QueryBuilder detailsQb = detailDao.queryBuilder();
            // Matches every stored detail row of this observation; the loop below deletes them
            // before the in-memory list is inserted, so the stored rows are replaced rather than
            // added to.
            detailsQb.where(ObservationDetailDao.Properties.Id_observation.eq(activity.observationId));
            List storedDetails = detailsQb.list();
            for (int i = 0; i < storedDetails.size(); i++) {
                detailDao.delete((ObservationDetail) storedDetails.get(i));
            }

            // Sum of the inserted details' quantities, compared below with the observation's own
            // quantity.
            int totalQuantity = 0;
            for (int i = 0; i < activity.details.size(); i++) {
                ObservationDetail detail = (ObservationDetail) activity.details.get(i);
                detailDao.insert(detail);
                totalQuantity += detail.getQuantity().intValue();
            }

            Observation observation = session.getObservationDao().load(activity.observationId);
            Integer quantity = observation.getQuantity();
            // The observation's quantity only ever grows. With a stored 3 and details of 2 and 2,
            // the sum 4 is written, while a stored 5 stays 5. A null quantity is always replaced
            // by the sum.
            if (quantity == null || quantity.intValue() < totalQuantity) {
                observation.setQuantity(totalQuantity);
                observation.update();
            }
        } catch (IllegalStateException e) {
            AppLog.d("Drareren", "Error DetailActivityV2 savingDetails:" + e.getMessage());
            activity.exceptionLogger.report(e);
            return false;
        } finally {
            DaoSessionHelper.release();
        }
        return true;
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_detail_add_v2);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.plus_detail_add_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The listeners created further down receive this reference.
        activity = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // All section flags are reset before the category blocks below decide which sections to
        // hide.
        ageGridHidden = false;
        genderGridHidden = false;
        conditionGridHidden = false;
        flowerMaturityGridHidden = false;
        contactGridHidden = false;

        // Get parameters
        Bundle b = getIntent().getExtras();
        if (null != b) {
            // A missing OBSERVATION_ID or TAXONOMIC_ID extra reads as 0, and a FORM_ID of 0 is
            // treated as no form.
            observationId = b.getLong("OBSERVATION_ID");
            b.getBoolean("IS_UPDATE", false);
            taxonomicId = b.getLong("TAXONOMIC_ID");
            formId = b.getLong("FORM_ID", 0L);
            hasForm = formId != 0L;
        }

        // Get details from DB (if any)
        String toolResults = "";
        String websiteCode = "";
        // A failure in this block is reported, and onCreate carries on with observationQuantity,
        // toolResults, websiteCode and queriedDetails as they stood before the failing step.
        try {
            DaoSession session = DaoSessionHelper.openSession(this, false);

            // Get quantity
            observationQuantity = session.getObservationDao().load(observationId).getQuantity();
            // Null becomes 0 so that later comparisons such as observationQuantity > 2 don't unbox
            // a null Integer.
            if (observationQuantity == null) {
                observationQuantity = 0;
            }

            // Read form data
            if (hasForm) {
                FormDao observationDao2 = session.getFormDao();
                QueryBuilder queryBuilder2 = observationDao2.queryBuilder();
                queryBuilder2.where(FormDao.Properties.Id.eq(formId));

                // The form row with id formId; its protocol_data JSON holds a "protocol" object
                // whose protocol_name and id_website texts are passed to getDetailConfig below.
                Form queriedForm = (Form) queryBuilder2.unique();
                String jsonData = queriedForm.getProtocol_data();

                if (jsonData != null) {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        // If the JSON cannot be parsed, the IOException is printed and both
                        // strings stay empty.
                        JsonNode node = mapper.readTree(jsonData);

                        node = node.get("protocol");
                        if (node != null) {
                            toolResults = node.get("protocol_name").textValue();
                            websiteCode = node.get("id_website").textValue();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Query observation details
            AbstractDao detailDao = session.getObservationDetailDao();
            de.greenrobot.dao.query.QueryBuilder detailsQb =
                    detailDao.queryBuilder();
            detailsQb.where(ObservationDetailDao.Properties.Id_observation.eq(observationId));

            queriedDetails = detailsQb.list();

        } catch (IllegalStateException e) {
            AppLog.d("Drareren", "Error DetailActivityV2 onResume:" + e.getMessage());
            exceptionLogger.report(e);
        } finally {
            DaoSessionHelper.release();
        }



        details = queriedDetails;
        // The fragment is looked up in the layout inflated above and receives the same list
        // object, so both share one detail list.
        detailFragment = (DetailAddActivityFragmentV2) getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        detailFragment.details = details;


        DrarerenSync synchronizator = new DrarerenSync(this);
        // The website id is stored per taxon under "taxo_website_<taxonomicId>"; "-1" is used when
        // none is stored.
        int websiteId = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("taxo_website_" + taxonomicId, "-1"));
        // Category values for this website, taxon and protocol; each category block below looks up
        // its key here.
        buttonsByCategory = (HashMap) synchronizator.getDetailConfig(websiteId, taxonomicId, toolResults, websiteCode);

        quantityEditText = (EditText) findViewById(R.id.plus_detail_add_edittext_quantity);

        if (quantityEditText.getText().length() != 0) {
            Integer.parseInt(quantityEditText.getText().toString());
        }

        Button buttonAddPlusQuantity = (Button) findViewById(
                R.id.plus_detail_button_add_plus_quantity);
        Button buttonMinusPlusQuantity = (Button) findViewById(
                R.id.plus_detail_button_minus_plus_quantity);

        genderGrid = (TableLayout) findViewById(R.id.plus_detail_add_layout_gender_grid);
        conditionGrid = (TableLayout) findViewById(R.id.plus_detail_add_layout_condition_grid);
        ageGrid = (TableLayout) findViewById(R.id.plus_detail_add_layout_age_grid);
        flowerMaturityGrid = (TableLayout) findViewById(R.id.plus_detail_add_layout_flowerMaturity_grid);
        contactGrid = (TableLayout) findViewById(R.id.plus_detail_add_layout_contact_grid);

        quantityEditText.setOnEditorActionListener(new EditorActionListener(activity, 1));
        quantityEditText.addTextChangedListener(new QuantityWatcher(activity, buttonMinusPlusQuantity));

        // The plus and minus counter buttons share one listener class, told apart by mode 0 and
        // mode 1.
        findViewById(R.id.plus_detail_button_add_plus_quantity).setOnClickListener(new CounterClickListener(activity, 0));
        findViewById(R.id.plus_detail_button_minus_plus_quantity).setOnClickListener(new CounterClickListener(activity, 1));

        /************************************* AGE ***********************************************/
        try {
            // Every category block follows the same pattern. A present key builds buttons from its
            // list, while an absent key or any exception during building hides the whole section
            // and sets its flag. For example, a config holding only "age" and "sex" leaves the
            // condition, flower maturity and contact sections hidden.
            if (buttonsByCategory.containsKey("age")) {
                List<String> ageEntries = (List<String>) buttonsByCategory.get("age");
                addCategoryButtons(ageEntries, DetailCategory.AGE, ageGrid, ageButtons);
            } else {
                findViewById(R.id.plus_detail_add_layout_age).setVisibility(View.GONE);
                ageGridHidden = true;
            }
        } catch (Exception e) {
            findViewById(R.id.plus_detail_add_layout_age).setVisibility(View.GONE);
            ageGridHidden = true;
        }

        /************************************* GENDER ***********************************************/
        try {
            if (buttonsByCategory.containsKey("sex")) {
                List<String> genderEntries = (List<String>) buttonsByCategory.get("sex");
                addCategoryButtons(genderEntries, DetailCategory.GENDER, genderGrid, genderButtons);
            } else {
                findViewById(R.id.plus_detail_add_layout_gender).setVisibility(View.GONE);
                genderGridHidden = true;
            }
        } catch (Exception e) {
            findViewById(R.id.plus_detail_add_layout_gender).setVisibility(View.GONE);
            genderGridHidden = true;
        }

        /************************************* CONDITION ***********************************************/
        try {
            if (buttonsByCategory.containsKey("condition")) {
                List<String> conditionEntries = (List<String>) buttonsByCategory.get("condition");
                addCategoryButtons(conditionEntries, DetailCategory.CONDITION, conditionGrid, conditionButtons);
            } else {
                findViewById(R.id.plus_detail_add_layout_condition).setVisibility(View.GONE);
                conditionGridHidden = true;
            }
        } catch (Exception e) {
            findViewById(R.id.plus_detail_add_layout_condition).setVisibility(View.GONE);
            conditionGridHidden = true;
        }

        /************************************* FLOWER MATURITY ***********************************************/
        try {
            if (buttonsByCategory.containsKey("flowermaturity")) {
                List<String> flowerMaturityEntries = (List<String>) buttonsByCategory.get("flowermaturity");
                addCategoryButtons(flowerMaturityEntries, DetailCategory.FLOWER, flowerMaturityGrid, flowerMaturityButtons);
            } else {
                findViewById(R.id.plus_detail_add_layout_flowerMaturity).setVisibility(View.GONE);
                flowerMaturityGridHidden = true;
            }
        } catch (Exception e) {
            findViewById(R.id.plus_detail_add_layout_flowerMaturity).setVisibility(View.GONE);
            flowerMaturityGridHidden = true;
        }

        /************************************* CONTACT ***********************************************/
        try {
            if (buttonsByCategory.containsKey("contact")) {
                List<String> contactEntries = (List<String>) buttonsByCategory.get("contact");
                addCategoryButtons(contactEntries, DetailCategory.CONTACT, contactGrid, contactButtons);
            } else {
                findViewById(R.id.plus_detail_add_layout_contact).setVisibility(View.GONE);
                contactGridHidden = true;
            }
        } catch (Exception e) {
            findViewById(R.id.plus_detail_add_layout_contact).setVisibility(View.GONE);
            contactGridHidden = true;
        }


        // This call must come before the validate button is set up. buildIconRows, reached through
        // it, sets isFamily when the form's buttons include "ic_plus_family", and that flag
        // decides below whether validate is wired or hidden.
        updateButtonIcons(details);

        // Button "Add"
        findViewById(R.id.plus_detail_button_add_individual).setOnClickListener(
                new AddDetailClickListener(activity, 0)
        );
        // Button "Validate"

        if (isFamily == false) {
            findViewById(R.id.plus_detail_button_validate).setOnClickListener(
                    new AddDetailClickListener(activity, 1)
            );
        }
        else
        {
            // Remove button validate
            (findViewById(R.id.plus_detail_button_validate)).setVisibility(View.GONE);
        }


        // Button "+MAX"
        // Calculate max possible quantity to enter
        computeRemainingQuantity(details);
        // The +MAX button is wired only if the current layout contains it.
        Button buttonAddMaxQuantity = (Button) findViewById(R.id.plus_detail_button_add_max);

        if(buttonAddMaxQuantity != null)
        {
            buttonAddMaxQuantity.setOnClickListener(new ActivityClickListener(activity, 0));
        }



        // The validate button is enabled only in the non-family case, which is also the only case
        // where it got a listener above.
        if (isFamily == false) {
            Button validateButton = (Button) findViewById(R.id.plus_detail_button_validate);
            validateButton.setEnabled(true);
        }
    }

    /**
     * Builds one button per entry, three per table row, and records each in map. Entry 0 is
     * skipped. Each label comes from the string resource named prefix plus the lowercased entry,
     * falling back to the raw entry when no such resource exists.
     */
    public final void addCategoryButtons(List<String> entries, DetailCategory category,
                                    TableLayout layout, HashMap map) {
        // Sizes are given in dp and converted to pixels for this screen.
        int margin = ObservationUtils.dpToPixelsInt(this, 10);
        int padding = ObservationUtils.dpToPixelsInt(this, 5);
        int height = ObservationUtils.dpToPixelsInt(this, 40);
        TableRow row = null;
        int nbColumns = 0;


        String entryPrefix = "";
        // The prefix is chosen per category so that, for instance, an age entry "AD" looks up the
        // string resource "age_ad".
        if (category == DetailCategory.AGE) {
            entryPrefix = "age_";
        } else if (category == DetailCategory.CONDITION) {
            entryPrefix = "condition_";
        } else if (category == DetailCategory.GENDER) {
            entryPrefix = "sex_";
        } else if (category == DetailCategory.FLOWER) {
            entryPrefix = "flowermaturity_";
        } else if (category == DetailCategory.CONTACT) {
            entryPrefix = "contact_";
        }
        // Start from index 1
        for (int i = 1; i < (entries.size()); i++) {
            int id = getResources().getIdentifier(
                    (entryPrefix + entries.get(i).toLowerCase()).toString(),
                    "string", getApplicationInfo().packageName);

            String buttonName;
            // getIdentifier returns 0 when no resource matches, and the raw entry is then used as
            // the label.
            if (id == 0) {
                buttonName = entries.get(i);
            } else
                buttonName = getString(id);

            Button appCodeButton = new Button(this);
            appCodeButton.setText(buttonName);
            // The fresh view id also serves as the key under which the button is stored in map.
            int btnTag = ViewCompat.generateViewId();
            appCodeButton.setId(btnTag);

            appCodeButton.setBackgroundColor(Color.LTGRAY);
            appCodeButton.setPadding(padding, 0, padding, 0);

            // Create new row every 3 cells
            if (row == null) {
                // A row is created and attached to the table with its first button; the counter
                // below resets it to null after the third, so the fourth button starts a second
                // row.
                row = new TableRow(this);
                row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setId(ViewCompat.generateViewId());
                row.setBaselineAligned(false);
                row.addView(appCodeButton);
                layout.addView(row);
            } else {
                row.addView(appCodeButton);
            }
            nbColumns++;

            if (nbColumns == 3) {
                nbColumns = 0;
                row = null;
            }

            // A width of 0 with weight 1 makes the buttons in a row share its width equally; each
            // also gets a top and a right margin.
            TableRow.LayoutParams lp = new TableRow.LayoutParams(0, height, 1);
            lp.setMargins(0, margin, margin, 0);
            appCodeButton.setLayoutParams(lp);

            // add button to the map, keyed by its view id
            map.put(btnTag, appCodeButton);

            // Set OnClickListener
            appCodeButton.setOnClickListener(new SelectionClickListener(i, 0, this, category));
        }
    }

    /**
     * Returns the portrait detail table if it exists, otherwise the landscape one, and in that
     * case marks the activity as landscape; buildIconRows relies on that flag for its single-line
     * layout and its padding.
     */
    public final TableLayout findDetailLayout() {
        TableLayout detailGrid;
        detailGrid = (TableLayout) findViewById(R.id.tl_detail);
        if (detailGrid == null) {
            detailGrid = (TableLayout) findViewById(R.id.tl_detail_landscape);
            isLandscape = true;
        }
        return detailGrid;
    }

    @Override
    public final void onBackPressed() {
        // This only finishes the activity; nothing in this method saves the details.
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The Menu press works as an OK and return to the upper level
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // The event still reaches the superclass after finish is called.
        return super.onOptionsItemSelected(item);
    }

    /**
     * This function calculates how much friends can be added to the observation.
     */
    public final Integer computeRemainingQuantity(List details) {
        Integer remainingFriends;
        Integer qty = 0;
        int totalFriends = 0;

        try {
            // Get observation total quantity
            DaoSession session = DaoSessionHelper.openSession(this, false);
            // If loading throws IllegalStateException, qty keeps 0 and the summing is skipped, so
            // the result falls back to 0 - 0 + 1 = 1.
            qty = session.getObservationDao().load(observationId).getQuantity();
            if (qty == null) {
                qty = 0;
            }

            // Get current quantity
            for (int i = 0; i < details.size(); i++) {
                ObservationDetail details2 = (ObservationDetail) details.get(i);
                totalFriends += details2.getQuantity();
            }

            // Take the quantity from the counter
            try {
                totalFriends += Integer.parseInt(quantityEditText.getText().toString());
            } catch (NumberFormatException e) {
                // counter is empty or not a number
            }
        } catch (IllegalStateException e) {
            AppLog.d("Drareren", "Error DetailAddActivityV2 checkQuantity:"
                    + e.getMessage());
            exceptionLogger.report(e);
        } finally {
            DaoSessionHelper.release();
        }

        // The result is the observation quantity minus the individuals already placed (details
        // plus the number in the counter) plus one, and never below 0. A quantity of 5, details of
        // 2 and 1 and a counter of 1 give 5 - 4 + 1 = 2; an empty counter adds nothing.
        remainingFriends = qty - totalFriends + 1;
        if (remainingFriends < 0) {
            remainingFriends = 0;
        }

        return remainingFriends;
    }

    /**
     * Computes which code buttons to hide and builds the "Plus grid".
     */
    public final void updateButtonIcons(List details) {

        // These tallies count individuals, not detail rows: a detail with gender M and quantity 3
        // adds 3 to malesNumber.
        int malesNumber = 0;
        int femalesNumber = 0;
        int pullNumber = 0;

        int adNumber = 0;
        int knownNotAdultNumber = 0;
        int notAdNumber = 0;
        int totalQuantity = 0;

        for (int i = 0; i < details.size(); i++) {
            ObservationDetail currentDetail = (ObservationDetail) details.get(i);

            totalQuantity += currentDetail.getQuantity();


            // Both "F" and "FT" count as female.
            if (currentDetail.getGender().equals("F") || currentDetail.getGender().equals("FT")) {
                femalesNumber += currentDetail.getQuantity();
            }
            if (currentDetail.getGender().equals("M")) {
                malesNumber += currentDetail.getQuantity();
            }

            if (currentDetail.getAge().equals("AD")) {
                adNumber += currentDetail.getQuantity();
            }
            if (!currentDetail.getAge().equals("AD") && !currentDetail.getAge().equals("U")) {
                knownNotAdultNumber += currentDetail.getQuantity();
            }

            // Only individuals whose age is PULL are counted here; code 13 and several sex-based
            // codes depend on this count below.
            if (currentDetail.getAge().equals("PULL")) {
                pullNumber += currentDetail.getQuantity();
            }

            // Counts individuals whose age is known and is neither adult nor PULL.
            if (!currentDetail.getAge().equals("AD") && !currentDetail.getAge().equals("U") && !currentDetail.getAge().equals("PULL")) {
                notAdNumber += currentDetail.getQuantity();
            }

        }

        // Names of code icons ruled out by the current details. buildIconRows skips any code
        // button listed here, and repeated names do no harm because the list is only checked with
        // contains.
        ArrayList hideButtons = new ArrayList<String>();

        // With only males (say 3 individuals, all M), the female and circle codes are hidden. With
        // no details at all, this rule and the next one both fire, because 0 equals every count.
        if ((femalesNumber == 0 || malesNumber > 0) && totalQuantity == malesNumber) {
            hideButtons.add("ic_plus_code2_female");
            hideButtons.add("ic_plus_code2_circle");
        }
        if ((malesNumber == 0 || femalesNumber > 0) && totalQuantity == femalesNumber) {
            hideButtons.add("ic_plus_code2_male");
            hideButtons.add("ic_plus_code2_circle");
        }
        // Once both sexes are present, the single-sex codes are hidden.
        if (malesNumber > 0 && femalesNumber > 0) {
            hideButtons.add("ic_plus_code2_male");
            hideButtons.add("ic_plus_code2_female");
        }
        // Codes 4 and 6 are shown only when there is at least one male and at least one female.
        if (malesNumber < 1 || femalesNumber < 1) {
            hideButtons.add("ic_plus_code4");
            hideButtons.add("ic_plus_code6");
        }
        // Either the summed details or the observation's stored quantity triggers this, so an
        // observation of 5 hides codes 8, 10 and 16 even before any detail is added.
        if (totalQuantity > 2 || observationQuantity > 2) {
            hideButtons.add("ic_plus_code8");
            hideButtons.add("ic_plus_code10");
            hideButtons.add("ic_plus_code16");
        }
        // With no individuals yet, every code listed in these three calls is passed to
        // EnumLabels.addFourEntries along with hideButtons, the guest code included.
        if (totalQuantity == 0) {
            EnumLabels.addFourEntries(hideButtons, "ic_plus_code2_circle", "ic_plus_code2_male", "ic_plus_code2_female", "ic_plus_code3");
            EnumLabels.addFourEntries(hideButtons, "ic_plus_code4", "ic_plus_code6", "ic_plus_code8", "ic_plus_code10");
            EnumLabels.addFourEntries(hideButtons, "ic_plus_code13", "ic_plus_code16", "ic_plus_code18", "ic_plus_guest_code0");
        }

        // Code 13 is shown only when at least one individual is a PULL.
        if (pullNumber == 0) {
            hideButtons.add("ic_plus_code13");
        }
        if (pullNumber > 0) {
            EnumLabels.addFourEntries(hideButtons, "ic_plus_code2_circle", "ic_plus_code2_female", "ic_plus_code2_male", "ic_plus_code3");
            EnumLabels.addFourEntries(hideButtons, "ic_plus_code4", "ic_plus_code6", "ic_plus_code8", "ic_plus_code10");
            hideButtons.add("ic_plus_guest_code0");
        }
        // This is also true when totalQuantity is 0. When every individual has an age other than
        // AD, U or PULL, the sex-based and adult codes are hidden, along with 16 and 18.
        if (notAdNumber == totalQuantity) {
            EnumLabels.addFourEntries(hideButtons, "ic_plus_code2_circle", "ic_plus_code2_female", "ic_plus_code2_male", "ic_plus_code3");
            EnumLabels.addFourEntries(hideButtons, "ic_plus_code4", "ic_plus_code6", "ic_plus_code8", "ic_plus_code10");
            hideButtons.add("ic_plus_code16");
            hideButtons.add("ic_plus_code18");
        }

        /************************************* PROJECT ************************************************/
        if(!projectUniversalId.equals(""))
        {
            DaoSession session = null;
            ObjectMapper mapper = null;
            Project queriedProject;
            String buttonsData;

            JsonNode node;
            try {
                session = DaoSessionHelper.openSession(this, false);
                ProjectDao projectDao = session.getProjectDao();
                QueryBuilder queryBuilder = projectDao.queryBuilder();
                queryBuilder.where(ProjectDao.Properties.Id_universal.eq(projectUniversalId), ProjectDao.Properties.Id_website.eq(0));

                queriedProject = (Project) queryBuilder.unique();
                if (queriedProject != null) {
                    try {
                        String jsonData = queriedProject.getJson_data();

                        mapper = new ObjectMapper();
                        node = mapper.readTree(jsonData);
                        node = node.get("buttons");
                        if (node != null && !node.textValue().equals("")) {
                            buttonsData = node.textValue();
                            JsonNode buttonsNode = mapper.readTree(buttonsData);
                            buildIconRows(buttonsNode, hideButtons, details);
                        }

                    }catch(Exception e)
                    {
                        exceptionLogger.report(e);
                    }


                }
            } catch (Exception e) {
                AppLog.d("Drareren", "Error setButtons:"
                        + e.getMessage());
                exceptionLogger.report(e);
            } finally {
                DaoSessionHelper.release();
            }
        }
        /************************************* FORM ************************************************/
        else if (formId != 0L)
        {
            // Only the first field protocol of the form is used. Its "buttons" node, which may be
            // null, goes to buildIconRows, which ignores a null or empty node. With no field
            // protocols, the icon table is left as it was.
            List queriedFieldProtocols = ObservationSaver.listFieldProtocols(this, formId);

            if (queriedFieldProtocols.size() > 0 ) {
                try {
                    String buttonData = ((FieldProtocol) queriedFieldProtocols.get(0)).getJson_data();
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode node = mapper.readTree(buttonData);
                    node = node.get("buttons");
                    buildIconRows(node, hideButtons, details);

                } catch (Exception e) {
                    AppLog.d("Drareren", "Error setting buttons formId(" + formId + "):"
                            + e.getMessage());
                    exceptionLogger.report(e);
                }

            }
        }

    }

    public final void buildIconRows(JsonNode buttonsNode, ArrayList hideButtons, List details)
    {
        // A null or empty buttons node leaves the table untouched. Otherwise the table is cleared
        // first, and rows are added back only when details is non-empty and the family layout
        // applies.
        if(buttonsNode != null && buttonsNode.size() > 0)
        {
            Iterator<String> iterator = null;
            HashMap<String, Map.Entry<Integer, Integer>> iconsByOrder = new HashMap<String, Map.Entry<Integer, Integer>>();
            JsonNode node = buttonsNode;
            TableLayout table = findDetailLayout();

            // remove all rows
            table.removeAllViews();
            // Button names are the JSON object's field names, visited in document order.
            iterator = node.fieldNames();
            // Now linking all text elements together with their data
            orderedButtonCodes = new TreeMap<Integer, String>();
            double max = 0;
            while (iterator.hasNext()) {
                String currentButton = iterator.next();

                JsonNode buttonInside = node.get(currentButton);

                // Is this is the family prog  ?
                if(currentButton.equals("ic_plus_family"))
                {
                    // Once set, isFamily stays true; nothing in this method sets it back to false.
                    isFamily = true;
                }


                // if code button then need to verify if it needs to be display
                if (
                        (currentButton.startsWith("ic_plus_code")
                                || currentButton.equals("ic_plus_guest_code0")
                                || currentButton.equals("ic_plus_nest")) &&
                                !hideButtons.contains(currentButton)
                ) {
                    // The hide check above used the original names, so these renamed variants are
                    // shown or hidden by the plain code4 and code6 names. The renamed name is what
                    // keys both maps and is later used as the drawable name.
                    if (currentButton.equals("ic_plus_code4")) {
                        currentButton = "ic_plus_code4_without_x2";
                    }

                    if (currentButton.equals("ic_plus_code6")) {
                        currentButton = "ic_plus_code6_without_x2";
                    }

                    int atlasCode = buttonInside.get("atlas_code").asInt();
                    if (buttonInside.get("order").asDouble() > max) {
                        max = buttonInside.get("order").asDouble();
                    }

                    // An order of 3.4 gives key 3 in orderedButtonCodes and 4 as the second value
                    // stored next to the atlas code, while 3.0 gives 0. Rounding after multiplying
                    // by 10 keeps one decimal digit, and that digit is later read as a line
                    // length.
                    Integer beforeComma = (int) buttonInside.get("order").asDouble();
                    // Remove before comma
                    double afterComma = buttonInside.get("order").asDouble() - beforeComma;
                    int intAfterComma = (int) Math.round(afterComma * 10);
                    orderedButtonCodes.put(beforeComma, currentButton);

                    // better save key + pair
                    iconsByOrder.put(currentButton, new AbstractMap.SimpleEntry<Integer, Integer>(atlasCode, intAfterComma));
                }

                if (currentButton.equals("config") || currentButton.equals("ic_plus_code18")) {
                    if (buttonInside.get("show_ignore") != null) {
                        buttonInside.get("show_ignore").asInt();
                    }
                }
            }

            // Rows are built only when the observation already has details.
            if (details.isEmpty() == false) {
                if (isLandscape) {
                    // put all icons on a single line
                    for (Map.Entry one : iconsByOrder.entrySet()) {
                        Map.Entry<Integer, Integer> entry = (Map.Entry<Integer, Integer>) one.getValue();
                        int currentValue = entry.getKey();
                        Map.Entry<Integer, Integer> newVal = new AbstractMap.SimpleEntry<Integer, Integer>(currentValue, iconsByOrder.size());
                        iconsByOrder.put((String) one.getKey(), newVal);
                    }
                }

                // Rows are built only for family layouts that have at least one icon.
                if(isFamily && iconsByOrder.size() != 0) {
                    // Rebuilt in ascending order of the whole-number part, with each button
                    // keeping its (atlas code, line length) pair.
                    orderedIconMap = new LinkedHashMap<String, Map.Entry<Integer, Integer>>();

                    for (Map.Entry name : orderedButtonCodes.entrySet()) {
                        String onText = (String) name.getValue();
                        orderedIconMap.put(onText, iconsByOrder.get(onText));
                    }


                    // the first icon of each line gives the number of icons on that line
                    int lineWho = 1;
                    // arrayLine[n] holds the length of line n, counting from 1, so slot 0 stays
                    // null. Five icons whose first carries 3 and whose fourth carries 2 give lines
                    // of 3 and 2. A line length of 0 never equals lineWho, which starts at 1, so
                    // all remaining icons stay on that line.
                    Integer[] arrayLine = new Integer[6];
                    int lineNb = 0;
                    int lineContent = 0;
                    boolean newLine = true;
                    for (Map.Entry ic : orderedIconMap.entrySet()) {
                        if (newLine){
                            lineContent = (int) ((Map.Entry) ic.getValue()).getValue();
                            lineNb++;
                            arrayLine[lineNb] = lineContent;
                            newLine = false;
                            lineWho = 1;
                        }
                        if(lineWho == lineContent)
                        {
                            newLine = true;
                        }
                        lineWho++;
                    }
                    // Counts the filled slots, which is the number of lines found above.
                    int nbLine = 0;
                    for (int i = 0; i < 6; i++) {
                        if(arrayLine[i] != null)
                        {
                            nbLine++;
                        }
                    }
                    // b is the position of the last icon placed, and sum is the running total of
                    // line lengths; row i takes the icons whose position c lies after b and before
                    // sum. With lines of 3 and 2, row 1 takes positions 0 to 2 and row 2 takes
                    // positions 3 and 4.
                    int b=-1;
                    int sum = 0;

                    for (int i = 1; i <= nbLine; i++) {
                        // "dynamic" row and column layout parameters
                        TableRow row = new TableRow(this);
                        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                                TableLayout.LayoutParams.MATCH_PARENT);

                        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        row.setLayoutParams(tableRowParams);

                        sum += arrayLine[i];

                        int c = 0;
                        for (Map.Entry inc : orderedIconMap.entrySet()) {
                                if(c > b && c < sum) {
                                    ImageView incView = new ImageView(this);
                                    // The tag carries the button name, and the same name selects
                                    // the drawable resource.
                                    incView.setTag(inc.getKey());
                                    incView.setImageResource(getResources().getIdentifier((String) inc.getKey(), "drawable", getPackageName()));

                                    // column layout for ImageViews
                                    TableRow.LayoutParams columnParams = new TableRow.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT);

                                    // Equal weights with a width of 0 make the icons share the row
                                    // width evenly.
                                    columnParams.weight = 20;
                                    columnParams.setMargins(10, 10, 10, 10);

                                    incView.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
                                    incView.setLayoutParams(columnParams);

                                    // Adding ImageView to row
                                    row.addView(incView);
                                    // Both the click and the long-click listener are created with
                                    // mode 1.
                                    incView.setOnClickListener(new ActivityClickListener(this, 1));
                                    incView.setOnLongClickListener(new LongClickListener(this, 1));
                                    b = c;
                                }
                                c++;
                        }

                        // fill the last line with invisible placeholders
                        if (!isLandscape && i == nbLine) {

                            // Pads the last portrait row as if the first row held 4 slots and
                            // every later row 5. One row of 3 icons gets 1 placeholder, and two
                            // rows holding 7 icons get 5 - (7 - 4) = 2. A result of 0 or less adds
                            // none.
                            int maxIcons = 5;
                            int j = 0;
                            if(i ==1)
                            {
                                j = 4 - orderedIconMap.size();

                            }else{
                                j = (i-1) *  maxIcons - (orderedIconMap.size() - 4);
                            }

                            for (int k = 0; k < j; k++) {
                                ImageView incView = new ImageView(this);
                                // Placeholders are invisible but still take their weighted share
                                // of the row, so the visible icons keep the same width as on full
                                // rows.
                                incView.setVisibility(View.INVISIBLE);

                                TableRow.LayoutParams columnParams = new TableRow.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT);

                                columnParams.weight = 20;
                                columnParams.setMargins(5, 5, 5, 5);
                                incView.setBackgroundResource(R.color.backgroundMenu);
                                incView.setImageResource(R.color.common_google_signin_btn_text_dark_disabled);
                                incView.setLayoutParams(columnParams);
                                row.addView(incView);
                            }
                        }
                        // Each row is added to the table only after its icons and any
                        // placeholders.
                        table.addView(row);
                    }
                }
            }
        }
    }


}
