/*
 * Shows the count screen for one stored observation and saves the quantity entered for it.
 * onCreate reads the intent extras, then opens a DAO session to fill in the species name, the date
 * and any saved quantity, and to adapt the buttons to the form's protocol JSON. An entered value
 * goes through onQuantityEntered, which parses and checks it before saveQuantity writes the
 * quantity and estimation code. After saving, the activity either hands the quantity back to its
 * caller when IS_UPDATE was set, or passes control to FormNavigator. Each database pass opens a
 * session with DaoSessionHelper and releases it in a finally block.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ProgressCounter;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import menus.FormMenuBuilder;
import logging.AppLog;
import reporting.ErrorReporter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NumberActivity extends AppCompatActivity {

    /**
     * Quantity saved when the text field is empty: onQuantityEntered maps "" to this 0 rather than
     * treating it as a parse error.
     */
    public static final int NO_VALUE = 0;

    /**
     * All three ids stay 0 when no extras arrive. taxoGroupId is not passed in; onCreate reads it
     * from the observation's species family and uses it only to pick the species-language
     * preference key.
     */
    public long observationId, formId, taxoGroupId;
    public TextView specieNameView, dateView;
    public Button notCountedButton;

    /**
     * hasForm is true only when a non-zero FORM_ID extra was passed. It decides whether the Up
     * arrow shows and whether the form menu is built.
     */
    public boolean hasForm = false, formHasTimestop = false, isUpdate = false, isPreviousObservation = false, protocolIsSimultaneous = false;

    public int speciesLanguage;

    /**
     * Kept after onCreate so saveQuantity can forward the same extras to
     * FormNavigator.startNextFormActivity.
     */
    public Bundle extras;

    public final ErrorReporter logger = ErrorReporter.getInstance();

    public SharedPreferences preferences;

    public EditText numberEditText;

    /**
     * When both this and isPreviousObservation are true, the start-counter button stays available.
     */
    public boolean previousFormIsRealtime = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result with request code 5 and RESULT_OK is handled. Its "quantity" extra
        // replaces the field text, and a missing extra shows as "0".
        if (requestCode == 5
                && resultCode == RESULT_OK) {
            Integer newQuantity = data.getIntExtra("quantity", 0);
            numberEditText.setText(newQuantity.toString());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_number);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.number_title);

        // With null extras every field keeps its default, so observationId is 0 and hasForm is
        // false.
        extras = getIntent().getExtras();
        // If extras is null, we do nothing and continue
        if (extras != null) {
            // Get data originally passed via an intent
            observationId = extras.getLong("OBSERVATION_ID");
            isPreviousObservation = this.extras.getBoolean("IS_PREVIOUS_OBSERVATION");
            formId = extras.getLong("FORM_ID", 0);
            protocolIsSimultaneous = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
            previousFormIsRealtime = extras.getBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME", false);
            // A missing FORM_ID reads as 0 through the default, so hasForm is false. The later
            // form queries then look up id 0.
            hasForm = formId != 0;
            formHasTimestop = extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP", false);
            isUpdate = this.extras.getBoolean("IS_UPDATE", false);
        }

        // The Up arrow shows only outside a form; inside a form, navigation goes through the form
        // menu built in onCreateOptionsMenu.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!hasForm);
        getSupportActionBar().setDisplayShowHomeEnabled(!hasForm);

        numberEditText = findViewById(R.id.number_edittext_number);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        specieNameView = findViewById(R.id.plus_sum_specie);
        dateView = findViewById(R.id.plus_sum_text_date);

        // Register button listeners
        findViewById(R.id.number_button_notcounted).setOnClickListener(new NumberButtonListener(this,0));
        // Each listener gets this activity and a fixed index, 0 to 4, one per button in the order
        // registered here.
        findViewById(R.id.number_button_equal).setOnClickListener(new NumberButtonListener(this,1));
        findViewById(R.id.number_button_estimation).setOnClickListener(new NumberButtonListener(this,2));
        findViewById(R.id.number_button_minimum).setOnClickListener(new NumberButtonListener(this,3));
        // The counter is offered for a new observation, or for a previous one whose form was
        // realtime. Otherwise both the button and its label are hidden, so no listener is needed.
        if (!isPreviousObservation || previousFormIsRealtime) {
            findViewById(R.id.number_button_start_counter).setOnClickListener(new NumberButtonListener(this, 4));
        } else {
            findViewById(R.id.number_button_start_counter).setVisibility(View.GONE);
            findViewById(R.id.number_text_view_start_counter).setVisibility(View.GONE);
        }
        // Pressing the keyboard's editor action goes through EditorActionListener with index 0,
        // not through a button.
        numberEditText.setOnEditorActionListener(new EditorActionListener(this,0));

        try {
            // Opened with false here, whereas saveQuantity passes true before writing.
            DaoSession session = DaoSessionHelper.openSession(this, false);

            Observation observation = session.getObservationDao().load(observationId);
            // A null anywhere in this getter chain throws. The outer catch then logs it, and the
            // rest of the screen setup below is skipped.
            taxoGroupId = observation.getSpecie().getFamily().getTaxoGroup().getId();
            String currentSysLanguage = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
            String speciesLanguageSettingKey = "preference_key_species_lang_" + String.valueOf(taxoGroupId);
            // The key is per taxonomic group; for example, group 3 gives
            // "preference_key_species_lang_3". It falls back to the language id for the system
            // locale. A stored value that is not an integer makes parseInt throw into the outer
            // catch.
            speciesLanguage = Integer.parseInt(preferences.getString(speciesLanguageSettingKey,currentSysLanguage));

            Specie specie = session.getSpecieDao().load(observation.getId_specie());

            notCountedButton = findViewById(R.id.number_button_notcounted);
            // For category "A" species only the background changes; the not-counted listener
            // registered above stays attached.
            if(specie.getCategory().equals("A")) {
                notCountedButton.setBackgroundResource(R.drawable.btn_default_disabled_holo_dark);
            }

            //get specie name
            specieNameView.setText(specie.getName(speciesLanguage));

            // get date
            long dateObservationAt = observation.getObservated_at();
            boolean isTimeless = observation.getNo_time();
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT, Locale.getDefault());
            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            new SimpleDateFormat();
            // An observation flagged with no time shows only a long-format date; otherwise it
            // shows a long date plus a short time.
            dateView.setText(isTimeless ? DateFormat.getDateInstance(SimpleDateFormat.LONG).format(new Date(dateObservationAt)) : DateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.SHORT).format(new Date(dateObservationAt)));

            // Show the saved quantity, if any
            if (observation.getQuantity() != null) {
                numberEditText.setText(observation.getQuantity().toString());
            }

            // unique() gives null when no form row has this id, which skips both the timer restore
            // and the protocol check below.
            QueryBuilder<Form> prevFormQuery = session.getFormDao().queryBuilder();
            prevFormQuery.where(FormDao.Properties.Id.eq(formId));
            Form prevForm = prevFormQuery.unique();

            // Any form was previously selected
            if (prevForm != null) {
                // Timer
                new ProgressCounter((LinearLayout) findViewById(R.id.time_notification_viewer),
                        (ProgressBar) findViewById(R.id.progressBar), 0, NumberActivity.this,
                        (TextView) findViewById(R.id.progressBarText),
                        (TextView) findViewById(R.id.progressBarGoalText),
                        (ImageView) findViewById(R.id.progressTimePause), prevForm.getId_form()).restoreCounter();

                // JSON of the protocol
                String protocol_data = prevForm.getProtocol_data();

                if (protocol_data != null) {
                    ObjectMapper mapper = new ObjectMapper();

                    try {
                        JsonNode rootNode = mapper.readTree(protocol_data);

                        // A protocol node without "popup_no_value" makes get() return null, and
                        // the call chain throws into the catch below. The not-counted button then
                        // stays visible.
                        JsonNode protocol = rootNode.get("protocol");

                        // If the protocol_data is not null, and the json of the protocol contains a node "popup_no_value"
                        // and its value is "1", hide the button for not counted
                        if (protocol != null && protocol.get("popup_no_value").textValue().equals("1")) {
                            notCountedButton.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // This inner catch keeps a bad protocol JSON from aborting the rest of
                        // onCreate; the error is logged and reported, and setup continues.
                        AppLog.debug("Drareren", "Error NumberActivity in protocol formId("+ formId +"):" + e.getMessage());
                        logger.reportException(e);
                    }
                }
            }

            // Define focus positions
            numberEditText.requestFocus();
            // Selecting the whole prefilled quantity means the first keystroke replaces it instead
            // of appending to it.
            numberEditText.selectAll();

            // Custom count-type buttons are built only for a new entry inside a form; an update
            // keeps the default buttons.
            if (hasForm && !isUpdate) {
                // JSON data of the protocol
                QueryBuilder<Form> formQuery = session.getFormDao().queryBuilder();
                formQuery.where(FormDao.Properties.Id.eq(formId));
                // This is the same form row already loaded above as prevForm. Here a null result
                // would throw into the outer catch rather than being skipped.
                Form form = formQuery.unique();
                String protocolData = form.getProtocol_data();

                if (protocolData != null) {
                    ObjectMapper mapper = new ObjectMapper();

                    try {
                        JsonNode rootNode = mapper.readTree(protocolData);
                        JsonNode protocolTree = rootNode.get("protocol");

                        // Get the data for the current protocol in field_protocols
                        if (protocolTree != null) {
                            String protocolName = protocolTree.get("protocol_name").textValue();
                            String websiteId = protocolTree.get("id_website").textValue();
                            QueryBuilder<FieldProtocol> protocolQuery = session.getFieldProtocolDao().queryBuilder();
                            // Field protocols must match both the website id and the protocol
                            // name; when several rows match, only the first returned is used.
                            protocolQuery.where(FieldProtocolDao.Properties.Id_website.eq(websiteId),
                                    FieldProtocolDao.Properties.Protocol_name.eq(protocolName));

                            List<FieldProtocol> protocolData2 = protocolQuery.list();
                            // With no matching field protocol, or with a count_types value that is
                            // absent, empty or not an array, the default buttons stay in place.
                            if (protocolData2.size() > 0) {
                                // We get the json data of only the first element that contains the current protocol name and website
                                JsonNode protocol_data_json = mapper.readTree(protocolData2.get(0).getJson_data());

                                //Retrieve the node "count_types" in the json to know if several buttons should be displayed
                                JsonNode countTypeTree = protocol_data_json.get("count_types");

                                // If "count_types" is defined in the field_protocol json, hide the default buttons
                                if (countTypeTree != null && countTypeTree.isArray() && countTypeTree.size() > 0) {
                                    LinearLayout buttonsContainer = findViewById(R.id.number_buttons_container);
                                    // The default button row is hidden and the detail container is
                                    // shown in its place, so only the per-count-type buttons are
                                    // visible.
                                    buttonsContainer.setVisibility(View.GONE);

                                    // Display a button for each value of the count_types field array
                                    LinearLayout buttonsContainerDetail = findViewById(R.id.number_buttons_detail_container);
                                    buttonsContainerDetail.setVisibility(View.VISIBLE);

                                    for (JsonNode countType : countTypeTree) {

                                        String countTypeText = countType.textValue();
                                        Button button = new Button(new ContextThemeWrapper(this, R.style.ButtonDrareren));
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                                        // Converts 3 dp to pixels with the screen density; for
                                        // example, density 2.0 gives a 6-pixel end margin.
                                        params.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
                                        button.setLayoutParams(params);
                                        // The label comes from the string resource "count_type_"
                                        // plus the lowercased type, for example "Male" →
                                        // count_type_male. getIdentifier returns 0 when there is
                                        // no such resource, and the raw text is then used.
                                        int nameId = getResources().getIdentifier("count_type_" + countTypeText.toLowerCase(), "string",
                                                getApplicationInfo().packageName);
                                        String name = nameId == 0 ? countTypeText : getString(nameId).toLowerCase();
                                        // Capitalizes only the first character, for example "male"
                                        // → "Male". An empty type string throws here, and that
                                        // exception reaches the outer catch, not the IOException
                                        // catch.
                                        String countTypeName = name.substring(0, 1).toUpperCase() + name.substring(1);
                                        button.setText(countTypeName);
                                        // The tag holds the raw count-type text, separate from the
                                        // translated label shown on the button.
                                        button.setTag(countTypeText);
                                        button.setOnClickListener(new NumberSaveClickListener(this));
                                        buttonsContainerDetail.addView(button);
                                    }
                                }
                            }
                        }

                    } catch (IOException e) {
                        // Only JSON read errors land here, and they are printed but not sent to
                        // the reporter. Other exceptions fall through to the outer catch.
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            AppLog.debug("Drareren", "Error NumberActivity observationId("+ observationId +")onCreate:" + e.getMessage());
            logger.reportException(e);
        } finally {
            // Runs after success or any caught exception, so every openSession above is paired
            // with a release.
            DaoSessionHelper.release();
        }
    }

    /**
     * Static entry point used with an explicit activity. Empty input becomes NO_VALUE. Input such
     * as "12a", or a number beyond int range, makes parseInt throw; a toast is then shown and
     * nothing is saved.
     */
    public static void onQuantityEntered(final NumberActivity activity, final String value, final String estimationLevel) {
        // Parse the value, and return if a error message was shown
        int quantity;
        try {
            quantity = value.length() == 0 ? NO_VALUE : Integer.parseInt(value);
        } catch (Exception e) {
            ObservationUtils.showToast(activity, activity.getString(R.string.invalid_value));
            return;
        }

        // If the entered quantity doesn't fit the observation's details
        if (!ObservationUtils.checkDetailCount(activity, quantity, activity.observationId)) {
            ObservationUtils.showToast(activity, activity.getString(R.string.number_toast_check_detail_count_error));
            return;
        }
        activity.saveQuantity(quantity, estimationLevel);
    }

    /**
     * Hides the keyboard, then writes the quantity and estimation code through a session opened
     * with true, so the change is stored before the next step.
     */
    public void saveQuantity(final int quantity, final String estimationLevel) {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(numberEditText.getWindowToken(), 0);

        try {
            DaoSession session = DaoSessionHelper.openSession(this, true);
            AbstractDao observationDao = session.getObservationDao();
            ObservationDetailDao detailDao = session.getObservationDetailDao();

            // Ensure there is no ObservationDetail set for this observation if the value is empty !!!
            QueryBuilder<ObservationDetail> detailQuery = detailDao.queryBuilder();
            detailQuery.where(ObservationDetailDao.Properties.Id_observation.eq(observationId));
            // Details are read before the quantity changes, so the check below sees the state as
            // it was before this save.
            List<ObservationDetail> details = detailQuery.list();

            Observation observation = (Observation) observationDao.load(observationId);
            // The previous quantity is captured before it is overwritten, so the branch below can
            // tell whether the observation had no quantity until now.
            Integer oldQuantity = observation.getQuantity();

            observation.setQuantity(quantity);
            observation.setEstimation_code(estimationLevel);
            observation.update();

            // Details that exist while no quantity was stored before are handled here. All unsent
            // observations are dumped as JSON to the log and to a reporter custom key, the details
            // are deleted, and a plain Exception is reported. The new quantity has already been
            // saved at this point.
            if (details.size() > 0 && oldQuantity == null) {
                // Log the unsent observations as JSON for debugging
                QueryBuilder<Observation> obsQuery = observationDao.queryBuilder();
                obsQuery.where(ObservationDao.Properties.Sent.eq(false));
                List<Observation> obsList = obsQuery.list();

                String jsonContent = ObservationUtils.observationsToJson(obsList, detailDao);
                AppLog.debug("Drareren", "NumberActivity JSON DEBUG:" + jsonContent);
                logger.setCustomKey("NumberActivity Quantity empty and details contains data, observation id : " + observationId, jsonContent);
                AppLog.debug("Drareren", "NumberActivity delete details that should not exist." + details.toString());

                for (int i = 0; i < details.size(); i++) {
                    details.get(i).delete();
                }
                logger.reportException(new Exception());
            }

            // In update mode the quantity returns under "quantity", the same key onActivityResult
            // reads. Otherwise FormNavigator opens the next form step with the original extras.
            if (isUpdate) {
                Intent data = new Intent();
                data.putExtra("quantity", quantity);
                setResult(RESULT_OK, data);
                finish();
            } else {
                FormNavigator.startNextFormActivity(this, observationId, extras);
            }

        } catch (Exception e) {
            // On failure the activity stays open and only logs and reports the error; the user
            // sees no message.
            AppLog.debug("Drareren", "Error NumberActivity saveValue:" + e.getMessage());
            logger.reportException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a form, or when the form has a time stop, no menu items are inflated, though
        // returning true still lets the menu be shown.
        if (!hasForm || formHasTimestop) {
            return true;
        }

        getMenuInflater().inflate(R.menu.activity_using_form, menu);

        // The menus associated with a form
        FormMenuBuilder formMenuBuilder = new FormMenuBuilder(formId, this,
                observationId, isUpdate, protocolIsSimultaneous);
        formMenuBuilder.buildMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up is routed through FormNavigator.confirmExitForm with the current form flags; the
        // switch then breaks and the superclass handler still runs.
        case android.R.id.home:
            // Up goes through FormNavigator, and super is still called afterwards.
            FormNavigator.confirmExitForm(this, observationId, formId,
                    hasForm, isUpdate, isPreviousObservation);
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

}
