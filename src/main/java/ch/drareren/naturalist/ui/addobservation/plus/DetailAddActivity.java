/*
 * Lets the user split an observation's total quantity into detail records, each carrying a
 * quantity plus a sex, age, condition and flower-maturity value. onCreate reads the observation
 * and taxon ids from the intent extras and loads the attribute options for the taxon. It then
 * computes the remaining quantity through getRemainingQuantity and wires the quantity stepper
 * buttons. addOptionButtons fills one grid per attribute with toggle buttons whose clicks write a
 * list index into the matching selected* field; a category with no options is hidden and flagged
 * unknown. The add button reads those fields, validates the entry, builds a query from its values
 * and either shows an 'already same' message or passes the new detail to the detail DAO before
 * finishing with a result code.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import a.a.a.b.g.j;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;

import core.app.shared.attribute.AttributeLoader;
import core.app.shared.entity.DaoSession;
import core.app.shared.entity.ObservationDetail;
import core.app.shared.entity.ObservationRow;
import core.app.shared.ui.observation.detail.EditorActionListener;
import ch.drareren.naturalist.util.DaoSessionHelper;
import core.app.shared.util.DisplayUtils;
import listeners.ClickListenerBase;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.ObservationDetailDao;

import reporting.ErrorReporter;

import e.a.a.h.e_2;

import java.util.HashMap;
import java.util.List;

public class DetailAddActivity extends AppCompatActivity {
    /**
     * Starting index for every selected* field. Index 0 is the list entry that addOptionButtons
     * never turns into a button, so it is what gets stored when nothing is selected.
     */
    public static final int DEFAULT_SELECTION = 0;

    public Toolbar toolbar;
    /**
     * Read from the OBSERVATION_ID extra. It is used in the details query and the observation
     * lookup in getRemainingQuantity, and it is copied onto every new detail.
     */
    public long observationId;
    /**
     * Filled once in onCreate. The back button only checks whether it is empty to pick its result
     * code.
     */
    public List<ObservationDetail> observationDetails;
    /**
     * Set to true when a category has no options or building its buttons throws. An unknown
     * category has its section hidden and stores "U" for that attribute.
     */
    public boolean ageUnknown, genderUnknown, conditionUnknown, flowerMaturityUnknown;

    public TableLayout genderGrid, conditionGrid, ageGrid, flowerMaturityGrid;
    public EditText quantityEdit;

    /**
     * Button maps keyed by generated view id. The click handlers iterate over a map's values to
     * reset every button of one category before marking the clicked one.
     */
    public HashMap<Integer, Button> genderButtons = new HashMap<>();
    public HashMap<Integer, Button> ageButtons = new HashMap<>();
    public HashMap<Integer, Button> conditionButtons = new HashMap<>();
    public HashMap<Integer, Button> flowerMaturityButtons = new HashMap<>();

    /**
     * Each is an index into the option list of the matching category in optionsByCategory. The
     * button click handlers write it and the add handler reads it.
     */
    public int selectedGender = DEFAULT_SELECTION;
    public int selectedAge = DEFAULT_SELECTION;
    public int selectedCondition = DEFAULT_SELECTION;
    public int selectedFlowerMaturity = DEFAULT_SELECTION;
    /**
     * Computed once in onCreate and not refreshed while the text changes. The stepper buttons, the
     * max button and the max label all use this value.
     */
    public int maxQuantity = 0;
    public long taxonomicId;
    public long formId;
    /**
     * Keys read by this class are "age", "sex", "condition" and "flowermaturity". A missing key
     * makes that category unknown.
     */
    public HashMap<String, List<String>> optionsByCategory = new HashMap<>();

    /**
     * Receives IllegalStateException raised while saving a detail.
     */
    public ErrorReporter exceptionLogger = ErrorReporter.getInstance();

    /**
     * Steps run in a fixed order: toolbar, intent extras, attribute options, remaining quantity,
     * stepper wiring, stored details, option grids, and finally the back and add buttons. The
     * options must be loaded before the grids are built, and quantityEdit must be found before
     * getRemainingQuantity runs, because that method reads its text.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_detail_add);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.plus_detail_add_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ageUnknown = genderUnknown = conditionUnknown = flowerMaturityUnknown = false;

        // Without extras the ids keep their default of zero; formId also falls back to 0L
        // explicitly.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            observationId = extras.getLong("OBSERVATION_ID");
            extras.getBoolean("IS_UPDATE", false);
            taxonomicId = extras.getLong("TAXONOMIC_ID");
            formId = extras.getLong("FORM_ID", 0L);
        }

        // The preference stored for this taxon is parsed as an int and passed to AttributeLoader.
        // When the key is absent, the default string "-1" becomes -1.
        String defCountry = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                .getString("taxo_website_" + taxonomicId, "-1");
        int country = Integer.parseInt(defCountry);
        optionsByCategory = new AttributeLoader(this).loadOptions(country, taxonomicId);

        quantityEdit = findViewById(R.id.plus_detail_add_edittext_quantity);
        // The value already in quantityEdit is counted, so the result is what can still be added
        // on top of it.
        maxQuantity = getRemainingQuantity();

        // With nothing left to assign, the stepper starts from 0 rather than from any prefilled
        // value.
        if (maxQuantity == 0) {
            quantityEdit.setText("0");
        }

        // The starting guess for the next value is one above the current text, or 1 when the text
        // is empty, capped at maxQuantity.
        int nextQuantity = 1;
        if (quantityEdit.getText().length() != 0) {
            nextQuantity = Integer.parseInt(quantityEdit.getText().toString()) + 1;
        }

        if (nextQuantity > maxQuantity) {
            nextQuantity = maxQuantity;
        }

        final Button plusButton = (Button) findViewById(R.id.plus_detail_button_add_plus_quantity);
        // After the cap, nextQuantity never exceeds maxQuantity, so the button starts enabled only
        // when maxQuantity is greater than 1. For maxQuantity 1 it starts disabled.
        plusButton.setEnabled(nextQuantity <= maxQuantity && maxQuantity > 1);
        final Button minusButton = (Button) findViewById(R.id.plus_detail_button_minus_plus_quantity);

        TextView maxTextView = findViewById(R.id.textViewMaxDetail);
        // The format string receives maxQuantity as its single argument.
        String maxTotalRaw = String.format(this.getString(R.string.plus_detail_max_total), maxQuantity);
        maxTextView.setText(maxTotalRaw);

        genderGrid = findViewById(R.id.plus_detail_add_layout_gender_grid);
        conditionGrid = findViewById(R.id.plus_detail_add_layout_condition_grid);
        ageGrid = findViewById(R.id.plus_detail_add_layout_age_grid);
        flowerMaturityGrid = findViewById(R.id.plus_detail_add_layout_flowerMaturity_grid);

        quantityEdit.setOnEditorActionListener(new EditorActionListener(this));

        // Keeps the stepper buttons in step with every text change, including those made by the
        // plus, minus and max buttons below.
        quantityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example with maxQuantity 3: text "3" gives 4, which disables plus; text "0"
                // gives 1, which disables minus; empty text behaves like "0". Unlike the check in
                // onCreate, this one has no maxQuantity > 1 term.
                int nextQuantity = 1;
                if (quantityEdit.getText().length() != 0) {
                    nextQuantity = Integer.parseInt(quantityEdit.getText().toString()) + 1;
                }
                plusButton.setEnabled(nextQuantity <= maxQuantity);
                minusButton.setEnabled(nextQuantity <= 1 ? false : true);
            }
        });

        // Adds one to the current value, treating empty text as 0, and caps the result at
        // maxQuantity. With maxQuantity 0, a click writes 0.
        findViewById(R.id.plus_detail_button_add_plus_quantity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextQuantity = 1;
                if (quantityEdit.getText().length() != 0) {
                    nextQuantity = Integer.parseInt(quantityEdit.getText().toString()) + 1;
                }
                if (nextQuantity > maxQuantity) {
                    nextQuantity = maxQuantity;
                }
                quantityEdit.setText(String.valueOf(nextQuantity), TextView.BufferType.EDITABLE);
            }
        });

        // Subtracts one and never goes below 0. Empty text also yields 0.
        findViewById(R.id.plus_detail_button_minus_plus_quantity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextQuantity = 0;
                if (quantityEdit.getText().length() != 0) {
                    nextQuantity = Integer.parseInt(quantityEdit.getText().toString()) - 1;
                }
                if (nextQuantity < 0) {
                    nextQuantity = 0;
                }
                quantityEdit.setText(String.valueOf(nextQuantity), TextView.BufferType.EDITABLE);
            }
        });

        // Writes maxQuantity directly, after which the text watcher disables the plus button.
        findViewById(R.id.plus_detail_button_add_max).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantityEdit.setText(String.valueOf(maxQuantity), TextView.BufferType.EDITABLE);
            }
        });

        // Builds a query on the detail DAO from observationId and keeps the resulting list. The
        // session is released in finally whether or not the query throws.
        try {
            DaoSession dbh = DaoSessionHelper.openSession(this, false);
            e_2<ObservationDetail> queryBuilder =
                    new e_2<>(dbh.observationDetailDao);
            queryBuilder.k(
                    ObservationDetailDao.Properties.Id_observation.a(observationId));
            observationDetails = queryBuilder.f();
        } catch (IllegalStateException ise) {
            j.q("Drareren", "Error DetailActivity onResume:" + ise.getMessage());
        } finally {
            DaoSessionHelper.release();
        }

        // Each of the four blocks below either builds one category's grid or, when the key is
        // missing or building throws, hides that section and flags the category unknown. The
        // category codes passed here (2 age, 1 sex, 3 condition, 4 flowermaturity) must match the
        // codes addOptionButtons uses for label prefixes and for choosing which selected* field to
        // set.
        try {
            if (optionsByCategory.containsKey("age")) {
                addOptionButtons(optionsByCategory.get("age"), 2, ageGrid, ageButtons);
            } else {
                DetailAddActivity.this.findViewById(R.id.plus_detail_add_layout_age).setVisibility(View.GONE);
                ageUnknown = true;
            }
        } catch (Exception e) {
            DetailAddActivity.this.findViewById(R.id.plus_detail_add_layout_age).setVisibility(View.GONE);
            ageUnknown = true;
        }
        try {
            if (optionsByCategory.containsKey("sex")) {
                addOptionButtons(optionsByCategory.get("sex"), 1, genderGrid, genderButtons);
            } else {
                DetailAddActivity.this.findViewById(R.id.plus_detail_add_layout_gender).setVisibility(View.GONE);
                genderUnknown = true;
            }
        } catch (Exception e) {
            DetailAddActivity.this.findViewById(R.id.plus_detail_add_layout_gender).setVisibility(View.GONE);
            genderUnknown = true;
        }
        try {
            if (optionsByCategory.containsKey("condition")) {
                addOptionButtons(optionsByCategory.get("condition"), 3, conditionGrid, conditionButtons);
            } else {
                DetailAddActivity.this.findViewById(R.id.plus_detail_add_layout_condition).setVisibility(View.GONE);
                conditionUnknown = true;
            }
        } catch (Exception e) {
            DetailAddActivity.this.findViewById(R.id.plus_detail_add_layout_condition).setVisibility(View.GONE);
            conditionUnknown = true;
        }
        try {
            if (optionsByCategory.containsKey("flowermaturity")) {
                addOptionButtons(optionsByCategory.get("flowermaturity"), 4, flowerMaturityGrid, flowerMaturityButtons);
            } else {
                DetailAddActivity.this.findViewById(R.id.plus_detail_add_layout_flowerMaturity).setVisibility(View.GONE);
                flowerMaturityUnknown = true;
            }
        } catch (Exception e) {
            DetailAddActivity.this.findViewById(R.id.plus_detail_add_layout_flowerMaturity).setVisibility(View.GONE);
            flowerMaturityUnknown = true;
        }

        // Returns RESULT_CANCELED when the startup list of details is empty and RESULT_OK
        // otherwise. ClickListenerBase delivers the click through onSingleClick.
        findViewById(R.id.plus_detail_button_back_to_detail).setOnClickListener(
                new ClickListenerBase() {
                    @Override
                    public void onSingleClick(View v) {
                        if (observationDetails.size() == 0) {
                            setResult(RESULT_CANCELED);
                            finish();
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });

        findViewById(R.id.plus_detail_button_add_individual).setOnClickListener(
                new ClickListenerBase() {
                    @Override
                    public void onSingleClick(View v) {
                        // The checked state decides the result code after a successful save: 56
                        // when ticked, RESULT_OK otherwise.
                        CheckBox addCB = findViewById(R.id.plus_detail_add_button_add_other_detail);
                        boolean addOther = addCB.isChecked();

                        // Empty text and text that does not parse as an int each stop here with
                        // their own message, before any attribute is read.
                        if (quantityEdit.getText().length() == 0) {
                            DisplayUtils.showMessage(DetailAddActivity.this,
                                    DetailAddActivity.this.getString(R.string.plus_detail_toast_needinput));
                            return;
                        }

                        final ObservationDetail detail = new ObservationDetail();
                        detail.observationId = observationId;
                        try {
                            detail.quantity = Integer.parseInt(quantityEdit.getText().toString());
                        } catch (Exception e) {
                            DisplayUtils.showMessage(DetailAddActivity.this,
                                    DetailAddActivity.this.getString(R.string.invalid_value));
                            return;
                        }


                        // Each known category stores the uppercased option at its selected index,
                        // so an untouched category stores entry 0 of its list. An unknown category
                        // stores "U".
                        if (!genderUnknown) {
                            detail.gender =
                                    optionsByCategory.get("sex").get(selectedGender).toUpperCase();
                        } else {
                            detail.gender = "U";
                        }

                        if (!ageUnknown) {
                            detail.age =
                                    optionsByCategory.get("age").get(selectedAge).toUpperCase();
                        } else {
                            detail.age = "U";
                        }

                        if (!conditionUnknown) {
                            detail.condition = optionsByCategory.get("condition").get(selectedCondition).toUpperCase();
                        } else {
                            detail.condition = "U";
                        }

                        if (!flowerMaturityUnknown) {
                            detail.flowerMaturity = optionsByCategory.get("flowermaturity").get(selectedFlowerMaturity).toUpperCase();
                        } else {
                            detail.flowerMaturity = "U";
                        }

                        // The checks run in order: remaining quantity, recomputed here with the
                        // current text, then the impossible-selection rule, then the store.
                        // Example: observation quantity 10, stored details 8, entered 3 gives 10 -
                        // 11 + 1 = 0, which is below 1, so the error toast shows; entering 2 gives
                        // 1 and passes.
                        if (getRemainingQuantity() < 1) {
                            Toast toast = Toast.makeText(
                                    DetailAddActivity.this, getString(R.string.plus_detail_message_quantity_error), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if ((detail.quantity == 0) || ((detail.gender.equals("U")) && (detail.age.equals("U")) && (detail.condition.equals("U")) && (detail.flowerMaturity.equals("U")))) {
                            DisplayUtils.showMessage(DetailAddActivity.this,
                                    getString(R.string.plus_detail_message_impossible_selection));
                        } else {
                            try {
                                // This session is opened with the flag true, while the other
                                // sessions in this class pass false. The release in finally pairs
                                // with this open even when an exception is thrown.
                                DaoSession dbh = DaoSessionHelper.openSession(DetailAddActivity.this, true);
                                e_2<ObservationDetail> queryBuilder =
                                        new e_2<>(dbh.observationDetailDao);
                                // The query conditions combine the observation id with all four
                                // attribute values of the new detail.
                                queryBuilder.k(
                                        ObservationDetailDao.Properties.Id_observation.a(detail.observationId),
                                        ObservationDetailDao.Properties.Age.a(detail.age),
                                        ObservationDetailDao.Properties.Gender.a(detail.gender),
                                        ObservationDetailDao.Properties.Condition.a(detail.condition),
                                        ObservationDetailDao.Properties.Flowermaturity.a(detail.flowerMaturity)
                                );

                                // A positive d() result blocks the save. The message mentions
                                // flower maturity when that category is known, and sex and age
                                // otherwise.
                                if (queryBuilder.d() > 0) {
                                    if (!flowerMaturityUnknown) {
                                        String message = getString(R.string.plus_detail_toast_already_same_flowermaturity);
                                        DisplayUtils.showMessage(DetailAddActivity.this, message);
                                    } else {
                                        String message = getString(R.string.plus_detail_toast_already_same_gender_age);
                                        DisplayUtils.showMessage(DetailAddActivity.this, message);
                                    }
                                } else {
                                    // The new detail is passed to the detail DAO, and only then
                                    // does the activity finish with a result code.
                                    dbh.observationDetailDao.j(detail);

                                    if (addOther) {
                                        setResult(56);
                                        finish();
                                    } else {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }

                            } catch (IllegalStateException ise) {
                                // Only IllegalStateException is caught here. The error is recorded
                                // and the activity stays open.
                                exceptionLogger.recordException(ise);
                                j.q("Drareren", "Error DetailAddActivity findViewById:" + ise.getMessage());
                            } finally {
                                DaoSessionHelper.release();
                            }
                        }
                    }
                });
    }

    /**
     * Builds toggle buttons for one category into targetGrid and registers them in targetButtons.
     * category picks the resource prefix for labels and, in the click handler, which selected*
     * field and button map are used. Codes outside 1 to 4 leave the prefix empty, and their clicks
     * set no selected* field.
     */
    public final void addOptionButtons(List items, final int category, TableLayout targetGrid, HashMap targetButtons) {
        TableRow currentRow = null;
        int itemCounter = 0;
        int padding = DisplayUtils.dpToPx(this, 5);
        int buttonMargin = DisplayUtils.dpToPx(this, 10);
        final int rowSpacing = DisplayUtils.dpToPx(this, 40);
        String categoryName = "";

        if (category == 2) {
            categoryName = "age_";
        } else if (category == 3) {
            categoryName = "condition_";
        } else if (category == 1) {
            categoryName = "sex_";
        } else if (category == 4) {
            categoryName = "flowermaturity_";
        }


        // Starts at index 1, so entry 0 never gets a button and serves as the value stored when
        // nothing is selected. A list of one entry builds no buttons.
        for (int i = 1; i < items.size(); i++) {
            // Looks up a string resource named prefix plus the lowercased item; for example, item
            // "X" in category 1 gives "sex_x". When no such resource exists (id 0), the raw item
            // text is shown.
            int resId = getResources().getIdentifier(categoryName + ((String) items.get(i)).toLowerCase(), "string", this.getApplicationInfo().packageName);
            String buttonText = "";
            if (resId == 0) {
                buttonText = (String) items.get(i);
            } else {
                buttonText = getString(resId);
            }

            // Create a new button
            Button button = new Button(this);
            button.setText(buttonText);
            // The generated id is the button's key in targetButtons.
            button.setId(ViewCompat.generateViewId());
            final int buttonId = button.getId();
            button.setBackgroundColor(Color.LTGRAY);
            button.setPadding(padding, 0, padding, 0);

            // Place it inside a row
            if (currentRow == null) {
                // A new row is started when none is open. It is added to the grid at once, so
                // buttons appended to it later also appear there.
                currentRow = new TableRow(this);
                currentRow.setLayoutParams(new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT
                ));
                currentRow.setId(ViewCompat.generateViewId());
                currentRow.setBaselineAligned(false);
                currentRow.addView(button);
                targetGrid.addView(currentRow);
            } else {
                currentRow.addView(button);
            }
            // After the third button the row is closed. Example: a list of 8 entries gives 7
            // buttons in rows of 3, 3 and 1.
            itemCounter += 1;
            if (itemCounter == 3) {
                currentRow = null;
                itemCounter = 0;
            }
            // Width 0 with weight 1 shares the row width equally among its buttons. Height is
            // 40dp, with 10dp top and right margins.
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(0, rowSpacing, 1);
            rowParams.setMargins(0, buttonMargin, buttonMargin, 0);
            button.setLayoutParams(rowParams);

            targetButtons.put(buttonId, button);
            // Copy of the loop index, used as the selected index when this button is chosen.
            final int itemNumber = i;

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reading the state before the reset lets a second click on the selected
                    // button clear the choice: the field returns to 0 and the button stays grey.
                    boolean wasSelected = v.isSelected();
                    // Only the buttons of the matching category are reset, so selections in other
                    // categories are kept.
                    if (category == 1) {
                        for (Button b : genderButtons.values()) {
                            b.setBackgroundColor(Color.LTGRAY);
                            b.setSelected(false);
                        }
                        if (wasSelected) {
                            selectedGender = 0;
                        } else {
                            selectedGender = itemNumber;
                        }
                    }
                    if (category == 2) {
                        for (Button b : ageButtons.values()) {
                            b.setBackgroundColor(Color.LTGRAY);
                            b.setSelected(false);
                        }
                        if (wasSelected) {
                            selectedAge = 0;
                        } else {
                            selectedAge = itemNumber;
                        }
                    }
                    if (category == 3) {
                        for (Button b : conditionButtons.values()) {
                            b.setBackgroundColor(Color.LTGRAY);
                            b.setSelected(false);
                        }
                        if (wasSelected) {
                            selectedCondition = 0;
                        } else {
                            selectedCondition = itemNumber;
                        }
                    }
                    if (category == 4) {
                        for (Button b : flowerMaturityButtons.values()) {
                            b.setBackgroundColor(Color.LTGRAY);
                            b.setSelected(false);
                        }
                        if (wasSelected) {
                            selectedFlowerMaturity = 0;
                        } else {
                            selectedFlowerMaturity = itemNumber;
                        }
                    }

                    // The accent colour is applied only when the button becomes selected;
                    // otherwise it keeps the grey set by the reset.
                    if (!wasSelected) {
                        v.setBackgroundColor(ContextCompat.getColor(DetailAddActivity.this, R.color.colorAccent));
                    }
                    v.setSelected(!wasSelected);
                }
            });
        }
    }

    // Observation quantity minus the quantities of its stored details and of the entered value, plus one
    public final Integer getRemainingQuantity() {
        // Example: observation quantity 10, stored details 3 and 2, entered text "4": 10 - (3 + 2
        // + 4) + 1 = 2.
        int quantityObservation = 0;
        int quantityDetail = 0;
        try {
            DaoSession dbh = DaoSessionHelper.openSession(this, false);
            // The row returned by m() for observationId supplies the total quantity.
            ObservationRow aObservationRow =
                    dbh.observationDao.m(observationId);
            quantityObservation = aObservationRow.quantity;

            e_2<ObservationDetail> queryBuilder =
                    new e_2<>(dbh.observationDetailDao);
            queryBuilder.k(
                    ObservationDetailDao.Properties.Id_observation.a(observationId));

            List<ObservationDetail> list = queryBuilder.f();
            for (int i = 0; i < list.size(); i++) {
                ObservationDetail aDetail = list.get(i);
                quantityDetail = quantityDetail + aDetail.quantity;
            }
            quantityDetail = quantityDetail + Integer.parseInt(quantityEdit.getText().toString());
        } catch (IllegalStateException ise) {
            j.q("Drareren", "Error DetailAddActivity checkQuantity:" + ise.getMessage());
        } finally {
            DaoSessionHelper.release();
        }

        // The added one means an entry that exactly uses up the observation's quantity yields 1,
        // which passes the < 1 check in the add handler.
        return quantityObservation - quantityDetail + 1;
    }

    /**
     * The toolbar's home arrow closes the activity. Every item, including home, is still passed on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
