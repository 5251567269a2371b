/*
 * Closes an observation form. It loads the form and its observations from the database, shows the
 * observation count, the start and stop times, the comment, any protocol and playback fields, and
 * an optional project or taxo group picker, then writes the edited values back. onCreate reads the
 * intent extras and fills the shared fields (formId, nullCount, hasProtocol, protocolData,
 * defaultTime, the calendars) that the click listeners, confirmAndSave and saveForm read later. A
 * save goes through confirmAndSave, which may ask for confirmation, and then saveForm. saveForm
 * updates the form and its observations, clears the per-form preferences, and either reopens this
 * activity for the next unfinished simultaneous form or returns home. Each database access opens a
 * session through DaoSessionHelper and releases it in a finally block.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.ProjectDao;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.service.TraceServiceLMTimer;
import ch.drareren.naturalist.ui.addobservation.plus.ProjectInfoActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.FormField;
import ch.drareren.naturalist.util.FormLoadResult;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.SortComparator2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import logging.AppLog;
import reporting.ErrorReporter;

/**
 * Shows the attributes associated with a form: starting and end time, comment.
 * The starting and end time can be edited.
 */
public class FormEndActivity extends AppCompatActivity {

    /**
     * Species id that means "no species". The last-observation and project queries exclude
     * observations with this id, and saveForm treats a next form whose only ready observation has
     * this id as a null count. It is also sent as OBSERVATION_ID to ProjectInfoActivity.
     */
    public static final int DEFAULT_INT = 0;

    /**
     * Shared reporter used by every catch block in this class, next to the AppLog entry.
     */
    public final ErrorReporter crashReporter = ErrorReporter.getInstance();

    /**
     * Kept from the launching intent; when it is null, formId stays 0 and the error is reported,
     * but onCreate still goes on.
     */
    public Bundle extras;

    /**
     * These views are looked up in onCreate before the database block, so updateTimeDisplay and
     * the listeners can use them even if that block fails.
     */
    public TextView startDateView;
    public Button startTimeButton;
    public Button stopTimeButton;
    public EditText commentEdit;
    /**
     * Filled by ObservationUtils.addPlaybackFields and saved under a "playback" object inside the protocol
     * JSON.
     */
    public final ArrayList playbackFields = new ArrayList<>();
    /**
     * Assigned only when the project picker is filled; saveForm reads it only while the
     * end_form_project view is visible.
     */
    public Spinner projectSpinner;
    /**
     * Assigned only by setupTaxoSpinner; confirmAndSave and saveForm read it only while the
     * end_form_taxo view is visible.
     */
    public Spinner taxoSpinner;
    /**
     * When true, saveForm walks the list from ObservationUtils.getSimultaneousForms to find the
     * next form to close. getLastProtocolJson may then also match a previous form by site.
     */
    public boolean simultaneousForm = false;

    /**
     * Row key passed to formDao.load; it is distinct from the form's getId_form string, which is
     * what observations are matched on.
     */
    public long formId;

    /**
     * Both calendars start at the current time, and setTimes overwrites them only with positive
     * values; saveForm receives their millisecond values.
     */
    public final Calendar startCalendar = Calendar.getInstance();
    public final Calendar stopCalendar = Calendar.getInstance();


    /**
     * setTimes clears this. It is kept for the time picker listeners.
     */
    public Calendar pendingCalendar;
    /**
     * Set with lastObsCalendar only when the form stops after the start of the current day;
     * otherwise both stay null.
     */
    public Calendar firstObsCalendar;
    public Calendar lastObsCalendar;
    /**
     * Set to a new calendar at the current time under the same condition as the two observation
     * calendars, else null.
     */
    public Calendar formStartCalendar;
    /**
     * Turned off when the last species observation comes from MOBILE_FORM_DELAYED; confirmAndSave
     * then never shows the 30-minute dialog.
     */
    public boolean checkDuration = true;

    /**
     * Time of the last ready observation that has a species, or the current time when there is
     * none or nullCount is set. confirmAndSave measures the 30 minutes from it, and
     * updateFormObservation stamps it on the zero-count observation.
     */
    public Long defaultTime = new Date().getTime();
    /**
     * True once the form's protocol_data holds a non-empty string. It gates protocol field saving,
     * progress saving and the coordinates written by updateFormObservation.
     */
    public boolean hasProtocol = false;
    /**
     * Comes from EXTRA_NULL_COUNT. saveForm sets it for the next form when that form has a single
     * ready observation without species. It skips the observation count, hides the project picker
     * and turns the last observation into a zero-count record.
     */
    public boolean nullCount = false;
    /**
     * Read from the protocol JSON and passed to each FormField to decide whether the field is
     * required and how it is shown.
     */
    public String placeType = "";
    /**
     * JSON text of the form's protocol. saveProtocolFields replaces it with its output, so the
     * playback save builds on the result of the field save made just before it.
     */
    public String protocolData = "";
    /**
     * Fields configured for the "form_end" stage of the protocol; they stay empty when the form
     * has no protocol.
     */
    public List<FormField> protocolFields = new ArrayList();
    /**
     * Left null without a protocol; updateFormObservation reads its restricted flag only after
     * checking hasProtocol.
     */
    public FormLoadResult formLoadResult;
    /**
     * Maps spinner position to project universal id. Position 0 maps to an empty string, which
     * saveForm stores as no project.
     */
    public final HashMap projectIdByPosition = new HashMap();
    /**
     * Maps spinner position to taxo group id. Position 0 maps to 0, the blank entry that
     * confirmAndSave refuses.
     */
    public final HashMap taxoIdByPosition = new HashMap();

    /**
     * Set only when onStart actually binds, so onStop unbinds only what was bound.
     */
    public boolean serviceBound = false;

    /**
     * True when the protocol's extended_species_list is "1"; saveForm then writes list_type into
     * the protocol JSON.
     */
    public boolean extendedSpeciesList = false;
    /**
     * saveForm writes "extended" when this is true and "basic" otherwise.
     */
    public boolean listTypeExtended = false;

    public boolean enabled = true;

    /**
     * Set when the intent carries EXTRA_PROJECT_ID. It hides the project picker, may open
     * ProjectInfoActivity, and is passed on to the next simultaneous form.
     */
    public Boolean hasProjectFromWebsite = false;
    public String projectId = "";
    public int projectIdWebsite = 0;
    // The spinner reports its first selection by itself when it is laid out: that one is skipped.
    public boolean skipProjectSelection = true;

    /**
     * Builds the screen in three stages: read the extras, load and display everything from one
     * database session, then set the calendars and attach the listeners. The last stage runs even
     * when the database stage throws.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_end);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        getSupportActionBar().setTitle(R.string.end_form_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Reused below for the realtime flag of delayed forms and for the playback fields.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);


        // Read the parameters
        extras = getIntent().getExtras();
        if (extras != null) {
            formId = extras.getLong("FORM_ID");
            simultaneousForm = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
            // Each optional extra is read only when present, so the field defaults set above stay
            // in force otherwise.
            if (extras.containsKey("EXTRA_NULL_COUNT"))
                nullCount = extras.getBoolean("EXTRA_NULL_COUNT");
            if (extras.containsKey("EXTRA_PROJECT_ID")) {
                hasProjectFromWebsite = true;
                projectId = extras.getString("EXTRA_PROJECT_ID");
                projectIdWebsite = extras.getInt("PROJECT_ID_WEBSITE");
            }
        } else {
            AppLog.error("Drareren", "FormEndActivity onCreate extras is null");
            crashReporter.log("FormEndActivity onCreate", "extras is null");
            crashReporter.report(new Exception());
        }
        commentEdit = (EditText) findViewById(R.id.end_form_comment);

        startDateView = (TextView) findViewById(R.id.form_start_date);
        final TextView obsCountView = (TextView) findViewById(R.id.form_end_number_observations);
        startTimeButton = (Button) findViewById(R.id.datetime_end_select_start_time);
        stopTimeButton = (Button) findViewById(R.id.datetime_end_select_stop_time);
        // These -1 values survive a failed database block. formTime_stop then does not fall after
        // the start of today, so no observation calendars are built, and setTimes skips both
        // values because they are not above 0, leaving the calendars at the current time.
        long formTime_start = -1L;
        long formTime_stop = -1L;
        Long firstObsTime = -1L;
        Long lastObsTime = -1L;
        // Set the start and end time based on the form
        try {
            final DaoSession daoSession = DaoSessionHelper.openSession(this, true);
            final AbstractDao lastFormDao = daoSession.getFormDao();
            final AbstractDao lastObservationDao = daoSession.getObservationDao();
            Form formLast = (Form) lastFormDao.load(formId);
            long observationsCount = 0;
            // For a null count the query is skipped and the screen shows 0 observations.
            if (!nullCount) {
                QueryBuilder<Observation> observationQueryCount = lastObservationDao.queryBuilder();
                observationQueryCount.where(ObservationDao.Properties.Id_form.eq(formLast.getId_form()));
                observationsCount = observationQueryCount.count();
            }
            Observation lastObservation = null;
            // With a descending id order and a limit of 1, unique() returns the newest ready
            // observation that has a species, or null when there is none.
            QueryBuilder<Observation> observationQuery = lastObservationDao.queryBuilder();
            observationQuery.where(ObservationDao.Properties.Id_form.eq(formLast.getId_form()),
                    ObservationDao.Properties.Form_ready.eq(true),
                    ObservationDao.Properties.Id_specie.notEq(DEFAULT_INT));
            observationQuery.orderDesc(ObservationDao.Properties.Id);
            observationQuery.limit(1);
            lastObservation = observationQuery.unique();
            // Example: when the last observation was made at 10:00, defaultTime is 10:00, and a
            // stop time of 10:45 later triggers the 30-minute dialog.
            if (!nullCount && lastObservation != null) {
                if (lastObservation.getObservated_at() != null) {
                    defaultTime = lastObservation.getObservated_at();
                } else {
                    defaultTime = (new Date()).getTime();
                }
            } else {
                defaultTime = (new Date()).getTime();
            }
            // Only the plain MOBILE_FORM_DELAYED source disables the duration check; the realtime
            // variant does not.
            if (lastObservation != null) {
                if (lastObservation.getSource().equals("MOBILE_FORM_DELAYED"))
                    checkDuration = false;
            }
            String observationsString;
            // Counts of 0 and 1 both take the singular string.
            if (observationsCount > 1)
                observationsString = getString(R.string.end_form_nb_obs_plural);
            else
                observationsString = getString(R.string.end_form_nb_obs);
            obsCountView.setText(String.format(observationsString, observationsCount));
            String comment = formLast.getComment();
            if (comment != null)
                comment = formLast.getComment();
            else
                comment = "";
            if (!comment.equals(""))
                commentEdit.setText(comment);
            protocolData = formLast.getProtocol_data();
            String websiteId;
            String protocolName;
            FieldProtocol protocolFetch;
            // The form counts as a protocol form only when protocol_data is non-null and not
            // empty; anything below this check is skipped otherwise.
            if (protocolData != null && !protocolData.isEmpty()) {
                final ObjectMapper mapper = new ObjectMapper();
                hasProtocol = true;
                JsonNode protocol = mapper.readTree(protocolData);
                JsonNode root = protocol.get("protocol");
                // asText turns a numeric id_website into text, which Integer.parseInt below needs;
                // textValue, used for the other keys, gives null for non-text nodes.
                websiteId = root.get("id_website").asText();
                protocolName = root.get("protocol_name").textValue();
                placeType = root.get("place_type").textValue();
                String site_universal = root.get("id_universal_protocol_site").textValue();
                String placeUniversal = root.get("id_universal_protocol_place").textValue();

                final AbstractDao tallySiteDao = daoSession.getSiteDao();
                final AbstractDao tallyFieldProtocolDao = daoSession.getFieldProtocolDao();

                QueryBuilder<FieldProtocol> queryFieldProtocol = tallyFieldProtocolDao.queryBuilder();
                // Finds the protocol definition by website and name; its json_data holds the
                // button type, the list options and the taxo defaults read below.
                queryFieldProtocol.where(FieldProtocolDao.Properties.Id_website.eq(websiteId), FieldProtocolDao.Properties.Protocol_name.eq(protocolName));
                queryFieldProtocol.limit(1);
                protocolFetch = queryFieldProtocol.unique();

                AppLog.error("Drareren", "FormEndActivity Protocol node: " + root.toString());
                LinkedHashMap tallyList = null;
                // tallyList maps site universal id to form row id. The loop looks for the key
                // whose value is this form, leaving an empty site id when none matches.
                if (simultaneousForm) {
                    tallyList = ObservationUtils.getSimultaneousForms(formId, this);
                    // site of the simultaneous form matching this form, empty if none
                    String site_universal_sim = "";
                    for (Map.Entry<String, Long> entry : ((LinkedHashMap<String, Long>) tallyList).entrySet()) {
                        if (entry.getValue() == formId) {
                            site_universal_sim = entry.getKey();
                            break;
                        }
                    }
                    QueryBuilder<Site> queryTally = tallySiteDao.queryBuilder();
                    queryTally.where(SiteDao.Properties.Id_universal.eq(site_universal_sim));
                    List<Site> resultsTally = queryTally.list();
                    // Shows the first matching site's reference place, then its square number with
                    // " / " and the local site code when that code is not empty; a square "12"
                    // with code "A" gives "12 / A".
                    if (resultsTally.size() > 0) {
                        String refPlace = resultsTally.get(0).getRef_place();
                        String squareRoot = resultsTally.get(0).getSquare_number();
                        String siteSquare;
                        if (!resultsTally.get(0).getLocal_site_code().equals(""))
                            siteSquare = squareRoot + " / " + resultsTally.get(0).getLocal_site_code();
                        else siteSquare = squareRoot;
                        TextView site_text = (TextView) findViewById(R.id.form_end_site);
                        site_text.setVisibility(View.VISIBLE);
                        site_text.setText(refPlace + "\n\r" + siteSquare);
                    }
                }
                // Loads the fields configured for the form_end stage; formLoadResult also carries
                // the restricted flag used by updateFormObservation.
                formLoadResult = ObservationUtils.getFieldProtocolConfig(this, Integer.parseInt(websiteId), protocolName, placeType, "form_end");
                protocolFields = formLoadResult.getFieldList();
                // The copy button appears only when there are fields to fill and
                // getLastProtocolJson finds an earlier form to copy from.
                if (protocolFields.size() > 0) {
                    final JsonNode tallyProtoData = getLastProtocolJson(simultaneousForm, tallyList);
                    if (tallyProtoData != null) {
                        final LinearLayout copyLayout = (LinearLayout) findViewById(R.id.end_copy_last_protocol_container);
                        copyLayout.setVisibility(View.VISIBLE);
                        Button copyButton = (Button) findViewById(R.id.end_copy_last_protocol_bt);
                        copyButton.setOnClickListener(new AddObservationClickAction(this, tallyProtoData));
                    }
                }
                // Without a save_button_type the button setup is skipped entirely, and taxoSpecie
                // keeps its default of "1".
                JsonNode save_button_type_node = mapper.readTree(protocolFetch.getJson_data()).get("save_button_type");
                String taxoSpecie = "1";
                if (save_button_type_node != null) {
                    JsonNode extendedSpeciesListNode = mapper.readTree(protocolFetch.getJson_data()).get("extended_species_list");
                    boolean extendedSpeciesList = extendedSpeciesListNode != null && extendedSpeciesListNode.textValue().equals("1");
                    this.extendedSpeciesList = extendedSpeciesList;
                    String save_button_type = save_button_type_node.textValue();
                    Button next_partial = (Button) findViewById(R.id.end_form_button_next_partial);
                    Button next_partial_restrictive = (Button) findViewById(R.id.end_form_button_next_partial_restricted);
                    Button next_full = (Button) findViewById(R.id.end_form_button_next_full);
                    TextView finish_protocol_question = (TextView) findViewById(R.id.finish_protocol_question);
                    String next_partial_restrictive_text;
                    // The restricted button and the question appear only for extended lists, and
                    // the full button then takes the whole width; with a plain list both partial
                    // buttons carry the same partial label.
                    if (extendedSpeciesList) next_partial_restrictive_text = getString(R.string.restricted_list);
                    else next_partial_restrictive_text = getString(R.string.button_proto_partial);
                    next_partial_restrictive.setText(next_partial_restrictive_text);
                    if (extendedSpeciesList) {
                        next_partial_restrictive.setVisibility(View.VISIBLE);
                        finish_protocol_question.setVisibility(View.VISIBLE);
                        next_full.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        next_partial_restrictive.setVisibility(View.GONE);
                        finish_protocol_question.setVisibility(View.GONE);
                    }
                    String next_partial_text;
                    if (extendedSpeciesList) next_partial_text = getString(R.string.extended_list);
                    else next_partial_text = getString(R.string.button_proto_partial);
                    next_partial.setText(next_partial_text);
                    // A "full" button type hides both partial buttons. A "partial" type, or
                    // filter_strict set to "1", hides the full button.
                    if (save_button_type.equals("full")) {
                        findViewById(R.id.end_form_button_next_partial).setVisibility(View.GONE);
                        findViewById(R.id.end_form_button_next_partial_restricted).setVisibility(View.GONE);
                    }
                    boolean stricted = mapper.readTree(protocolFetch.getJson_data()).get("filter_strict").textValue().equals("1");
                    if (save_button_type.equals("partial") || stricted) {
                        next_full.setVisibility(View.GONE);
                    }
                }
                // For a null count the taxo group comes from the protocol's taxo node. Each later
                // key overrides an earlier one and "0" is ignored, so poly "3", transect "0",
                // point "5" gives 5. It is stored on the form before updateFormObservation reads
                // it.
                if (nullCount) {
                    JsonNode lastTaxo = mapper.readTree(protocolFetch.getJson_data()).get("taxo");
                    if (lastTaxo != null) {
                        JsonNode tmpNode = lastTaxo.get("taxo_poly");
                        if (tmpNode != null && !tmpNode.textValue().equals("0")) {
                            taxoSpecie = tmpNode.textValue();
                        }
                        tmpNode = lastTaxo.get("taxo_transect");
                        if (tmpNode != null && !tmpNode.textValue().equals("0")) {
                            taxoSpecie = tmpNode.textValue();
                        }
                        tmpNode = lastTaxo.get("taxo_point");
                        if (tmpNode != null && !tmpNode.textValue().equals("0")) {
                            taxoSpecie = tmpNode.textValue();
                        }
                    }
                    formLast.setId_taxo_group(Long.parseLong(taxoSpecie));
                    formLast.update();
                    // Looks up the coordinates of this form's place: in the first site sorted by
                    // square number, the places entry whose id_universal matches; they stay 0 when
                    // nothing matches.
                    QueryBuilder<Site> queryTally = tallySiteDao.queryBuilder();
                    queryTally.where(SiteDao.Properties.Id_universal.eq(site_universal));
                    queryTally.orderAsc(SiteDao.Properties.Square_number);
                    List<Site> resultsTally = queryTally.list();
                    double placeLat = 0D;
                    double placeLon = 0D;
                    if (resultsTally.size() > 0) {
                        JsonNode placesNode = mapper.readTree(resultsTally.get(0).getJson_data()).get("places");
                        for (int i = 0; i < placesNode.size(); i++) {
                            JsonNode place = placesNode.get(i);
                            String siteIdUniversal = place.get("id_universal").textValue();
                            if (siteIdUniversal.equals(placeUniversal)) {
                                placeLat = Double.parseDouble(place.get("lat").textValue());
                                placeLon = Double.parseDouble(place.get("lon").textValue());
                                break;
                            }
                        }
                    }
                    updateFormObservation(placeLat, placeLon, daoSession, formId);
                }
                LinearLayout pFields = (LinearLayout) findViewById(R.id.form_end_protocol_fields);
                // Each field adds its own view to the container. form_both fields are prefilled
                // from the stored protocol data under the same key scheme that saveProtocolFields
                // writes: "comment_" plus the key for comment fields, otherwise the lower-case
                // key.
                pFields.setVisibility(protocolFields.size() == 0 ? View.GONE : View.VISIBLE);
                for (Object protocolField : protocolFields) {
                    String value = "";
                    if (((FormField) protocolField).getName().equals("form_both"))
                        value = ObservationUtils.getProtocolValue(((FormField) protocolField).getType().equals("comment") ? "comment_" + ((FormField) protocolField).getKey() : ((FormField) protocolField).getKey().toLowerCase(), protocolData);
                    ((FormField) protocolField).addView(pFields, this, this, placeType, value, false);
                }
                // Playback fields are added only when the form has field protocols, and
                // ObservationUtils.addPlaybackFields fills playbackFields for saveForm.
                List tallyPlaybacks = ObservationSaver.listFieldProtocols(this, formId);
                if (tallyPlaybacks.size() > 0) {
                    LinearLayout pPlaybacks = (LinearLayout) findViewById(R.id.form_end_protocol_playbacks);
                    ObservationUtils.addPlaybackFields(tallyPlaybacks, playbackFields, daoSession, sharedPreferences, pPlaybacks, this);
                }
            }
            // Ready observations with a species, oldest first. The 24-hour clamp, the first and
            // last observation times and the project listener all use this list.
            QueryBuilder<Observation> observationQueryProject = lastObservationDao.queryBuilder();
            observationQueryProject.where(ObservationDao.Properties.Id_form.eq(formLast.getId_form()),
                    ObservationDao.Properties.Form_ready.eq(true), ObservationDao.Properties.Id_specie.notEq(DEFAULT_INT));
            observationQueryProject.orderAsc(ObservationDao.Properties.Observated_at);
            List<Observation> resultsObsProject = observationQueryProject.list();
            // A missing start or stop time defaults to the current time.
            if (formLast.getTime_start() == null)
                formTime_start = (new Date()).getTime();
            else
                formTime_start = formLast.getTime_start();
            if (formLast.getTime_stop() == null)
                formTime_stop = (new Date()).getTime();
            else
                formTime_stop = formLast.getTime_stop();
            // A span over 24 hours (86,400,000 ms) is cut back to the last observation time when
            // there is one. Start 08:00 on day 1 with stop 09:00 on day 3 is 49 hours, so stop
            // becomes the last observation's time.
            long deltaTime = Math.abs(formTime_stop - formTime_start);
            if (deltaTime > 24 * 60 * 60 * 1000 && resultsObsProject.size() > 0) {
                formTime_stop = resultsObsProject.get(resultsObsProject.size() - 1).getObservated_at();
            }
            // Keeps start and stop at least 2 seconds apart: with both at 10:00:00.500, stop
            // becomes 10:00:02.500.
            if (Math.abs(formTime_start - formTime_stop) < 2000) {
                formTime_stop += 2000;
            }
            // Delayed forms close at the current time when the realtime preference for the last
            // form is set, overriding the clamps above.
            if (lastObservation != null) {
                if ((lastObservation.getSource().equals("MOBILE_FORM_DELAYED") || lastObservation.getSource().equals("MOBILE_FORM_DELAYED_REALTIME"))
                        && Boolean.valueOf(sharedPreferences.getBoolean("last_previous_form_is_realtime", false))) {
                    Calendar cal_start = Calendar.getInstance();
                    formTime_stop = cal_start.getTimeInMillis();
                }
            }
            // Without a usable observation list, the range runs from the form start to
            // defaultTime; null observation times fall back to the form start.
            if (nullCount) {
                firstObsTime = formTime_start;
                lastObsTime = defaultTime;
                AppLog.debug("Drareren", "FormEndActivity onCreate is_null_count");
            } else {
                if (resultsObsProject.size() > 0) {
                    firstObsTime = resultsObsProject.get(0).getObservated_at();
                    AppLog.debug("Drareren", "FormEndActivity onCreate !is_null_count");
                    if (firstObsTime == null) {
                        firstObsTime = formTime_start;
                        AppLog.error("Drareren", "FormEndActivity onCreate start changed to formTime_start:" + firstObsTime.toString());
                    }
                    lastObsTime = resultsObsProject.get(resultsObsProject.size() - 1).getObservated_at();
                    if (lastObsTime == null) {
                        lastObsTime = formTime_start;
                        AppLog.debug("Drareren", "FormEndActivity onCreate stop changed to lastObsTime :" + lastObsTime.toString());
                    }
                } else {
                    firstObsTime = formTime_start;
                    lastObsTime = defaultTime;
                    AppLog.debug("Drareren", "FormEndActivity onCreate !is_null_count fallback");
                }
            }
            // The project picker is offered only for forms that are not null counts, have no
            // website project, have projects for this date and taxo group, and whose protocol_data
            // is null. Position 0 is a blank entry meaning no project.
            boolean hasProject = false;
            if (!nullCount && !hasProjectFromWebsite) {
                projectSpinner = (Spinner) findViewById(R.id.end_form_project_spinner);
                ArrayList stringArray = new ArrayList();
                List<Project> listProject = ObservationUtils.getProjectList(this, defaultTime, formLast.getId_taxo_group(), true, false);
                int i = 0;
                if (listProject.size() > 0 && protocolData == null) {
                    projectIdByPosition.put(i, "");
                    stringArray.add("");
                    i++;
                    for (Project project : listProject) {
                        projectIdByPosition.put(i, project.getId_universal());
                        stringArray.add(project.getProject_name());
                        i++;
                    }
                    ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, stringArray);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    projectSpinner.setAdapter(arrayAdapter);
                    projectSpinner.setOnItemSelectedListener(new ProjectSelectedListener(this, resultsObsProject, listProject));
                    hasProject = true;

                }
            }
            if (!hasProject)
                findViewById(R.id.end_form_project).setVisibility(View.GONE);

            // A website project with custom fields opens ProjectInfoActivity for this form, with
            // request code 309.
            if (hasProjectFromWebsite) {
                Project curProject;
                final AbstractDao projectDao = daoSession.getProjectDao();
                QueryBuilder<Project> queryProjects = projectDao.queryBuilder();
                queryProjects.where(ProjectDao.Properties.Id_universal.eq(projectId), ProjectDao.Properties.Id_website.eq(projectIdWebsite));
                curProject = queryProjects.unique();

                if (curProject != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode projectCustomFieldsNode = mapper.readTree(curProject.getJson_data()).get("custom_fields");
                    if (projectCustomFieldsNode != null && projectCustomFieldsNode.size() > 0) {
                        Intent openProjectFormLinkIntent = new Intent(this, ProjectInfoActivity.class);
                        openProjectFormLinkIntent.putExtra("OBSERVATION_ID", (int) DEFAULT_INT);
                        openProjectFormLinkIntent.putExtra("EXTRA_PROJECT_ID", projectId);
                        openProjectFormLinkIntent.putExtra("FORM_ID", formId);
                        openProjectFormLinkIntent.putExtra("IS_UPDATE", false);
                        startActivityForResult(openProjectFormLinkIntent, 309);
                    }
                }
            }

            // The taxo picker is shown only for null count forms that have neither a protocol nor
            // a website project.
            if (nullCount && !hasProtocol && !hasProjectFromWebsite) {
                setupTaxoSpinner();
            } else
                findViewById(R.id.end_form_taxo).setVisibility(View.GONE);
        } catch (Exception e) {
            AppLog.error("Drareren", "Error FormEndActivity formId(" + formId +
                    ")onCreate:" + e.getMessage());
            crashReporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }
        // Calendar set to the start of the current day, used to decide whether the observation
        // calendars are built.
        final Calendar fCal = new GregorianCalendar();
        fCal.set(Calendar.HOUR_OF_DAY, 0);
        fCal.set(Calendar.MINUTE, 0);
        fCal.set(Calendar.SECOND, 0);
        Calendar firstTime = null;
        Calendar lastTime = null;
        Calendar formLastTime = null;
        // The first and last observation calendars are built only when the form stops today; a
        // form that stopped yesterday leaves them null.
        if (formTime_stop > Long.valueOf(fCal.getTimeInMillis())) {
            lastTime = new GregorianCalendar();
            lastTime.setTimeInMillis(lastObsTime);
            formLastTime = new GregorianCalendar();
            firstTime = new GregorianCalendar();
            firstTime.setTimeInMillis(firstObsTime);
        }
        try {
            setTimes(formTime_start, formTime_stop, firstTime, lastTime, formLastTime);
        } catch (Exception e) {
            AppLog.error("Drareren", "Error FormEndActivity: problem with timing (" + e.getMessage() + ")");
            crashReporter.report(e);
        }
        // The same listener class edits the start time (0) or the stop time (1).
        startTimeButton.setOnClickListener(new FormEndTimePickerClickListener(this,  0));
        stopTimeButton.setOnClickListener(new FormEndTimePickerClickListener(this, 1));
        // Each save button has its own listener; the partial button goes through a time check
        // first.
        Button partialButton = findViewById(R.id.end_form_button_next_partial);
        partialButton.setOnClickListener(new TimeCheckClickListener(this));
        final Button partialRestrictedButton = findViewById(R.id.end_form_button_next_partial_restricted);
        partialRestrictedButton.setOnClickListener(new FormEndPartialNextListener(this));
        final Button fullButton = findViewById(R.id.end_form_button_next_full);
        fullButton.setOnClickListener(new FormEndFullNextListener(this));
        // Shows the calendars as set by setTimes, or the current time when that failed.
        updateTimeDisplay();
    }

    /**
     * The home item saves with the current calendars and marks the form as not full.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            saveForm(startCalendar.getTimeInMillis(), stopCalendar.getTimeInMillis(), false);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The form can only be left through the save buttons or the home item.
     */
    @Override
    public final void onBackPressed() {
        // Suppress the back button. Do nothing
    }

    /**
     * Checks the selected taxo group and the form duration before saving the form;
     * asks for confirmation when the form lasts more than 30 minutes.
     */
    public static void confirmAndSave(FormEndActivity activity, boolean saveInFull, long start, long stop) {
        // When the taxo picker is visible, the blank entry (id 0) stops the save with a message.
        View taxoView = activity.findViewById(R.id.end_form_taxo);
        if (taxoView != null && taxoView.getVisibility() == View.VISIBLE) {
            AdapterView taxoSpinner = activity.taxoSpinner;
            if (taxoSpinner != null) {
                Long id_taxo_group = (Long) activity.taxoIdByPosition.get(taxoSpinner.getSelectedItemPosition());
                if (id_taxo_group != null && id_taxo_group.equals(0L)) {
                    ObservationUtils.showToast(activity, activity.getString(R.string.form_end_choose_taxo));
                    return;
                }
            }
        }
        // The 30 minutes are counted from defaultTime, the last observation, while the duration
        // shown is stop minus start. Last observation 10:00 and stop 10:45 makes 45 minutes, so
        // the dialog opens. OK hands start, stop and saveInFull to the dialog listener; Cancel
        // only closes the dialog.
        if (activity.checkDuration && stop - activity.defaultTime > 30 * 60 * 1000) {
            long minutes = (stop - start) / 60000L;
            String duration = activity.formatDuration(minutes);
            new SimpleDateFormat();
            new AlertDialog.Builder(activity)
                    .setMessage(String.format(activity.getString(R.string.form_end_more_than_x_minutes), 30) + "\n\n"
                            + activity.getString(R.string.end_form_start_date) + " "
                            + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(activity.startCalendar.getTime()) + "\n"
                            + activity.getString(R.string.end_form_end_date) + " "
                            + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(activity.stopCalendar.getTime()) + "\n\n" + duration)
                    .setPositiveButton(android.R.string.ok, new FormEndDialogClickListener(activity, saveInFull, start, stop, 0))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        } else {
            activity.saveForm(start, stop, saveInFull);
        }
    }

    /**
     * True when no ready observation of the form is unfinished, and also when the form has none.
     * saveForm uses it to pick the next simultaneous form still to close.
     */
    public static boolean allObservationsFinished(Long id, FormDao formDao, ObservationDao observationDao) {
        boolean finished = true;
        Form form = formDao.load(id);
        QueryBuilder<Observation> qb = observationDao.queryBuilder();
        qb.where(ObservationDao.Properties.Id_form.eq(form.getId_form()),
                ObservationDao.Properties.Form_ready.eq(true));
        List<Observation> result = qb.list();
        for (int i = 0; i < result.size(); i++) {
            if (!result.get(i).getFinished()) {
                finished = false;
                break;
            }
        }
        return finished;
    }

    /**
     * Format the duration (in minutes) in h and min
     */
    public final String formatDuration(long duration) {
        // Example: 135 minutes gives 2 hours with the plural string and 15 with the plural minute
        // string; 60 gives 1 hour with no minute part. Under 60, including 0 or negative values,
        // the plural minute string is appended directly after the prefix.
        String resultDuration = "";
        if (duration >= 60) {
            long hours = duration / 60;
            long minutes = duration - (60 * hours);
            String hourAndMinues = getString(R.string.form_end_duration) + " ";
            if (hours > 1)
                hourAndMinues = hourAndMinues + String.format(getString(R.string.duration_hours), hours);
            else
                hourAndMinues = hourAndMinues + String.format(getString(R.string.duration_hour), hours);
            hourAndMinues += " ";
            if (minutes > 0) {
                if (minutes > 1)
                    hourAndMinues += String.format(getString(R.string.duration_minutes), minutes);
                else
                    hourAndMinues += String.format(getString(R.string.duration_minute), minutes);
            }
            resultDuration = hourAndMinues;
        } else
            resultDuration = getString(R.string.form_end_duration) + String.format(getString(R.string.duration_minutes), duration);
        return resultDuration;
    }

    /**
     * Connection to update (react) of
     * {@link TraceServiceLMTimer} service
     */
    public final SyncServiceConnection serviceConnection = new SyncServiceConnection();

    /**
     * Binds to the trace service only when it is already among the running services, so the bind
     * does not start a service that is stopped.
     */
    @Override
    public final void onStart() {
        super.onStart();

        // check service initialization
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TraceServiceLMTimer.class.getName().equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }

        // bind service if it is running
        if (isRunning) {
            bindService(new Intent(getApplicationContext(), TraceServiceLMTimer.class), serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Unbinding is paired with the flag set in onStart, so a service that was never bound is not
     * unbound.
     */
    @Override
    public final void onStop() {
        super.onStop();

        // unbind service if it is bound
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * get protocolData from the last form saved for the same protocol and site
     */
    public final JsonNode getLastProtocolJson(boolean simultaneousForm, LinkedHashMap tallyList) {
        try {
            // Opens its own session, released in the finally block; on any error it reports it and
            // returns null, so no copy button appears.
            final DaoSession tallySession = DaoSessionHelper.openSession(this, false);
            final ObjectMapper mapper = new ObjectMapper();
            JsonNode protocol = mapper.readTree(protocolData);
            JsonNode root = protocol.get("protocol");
            String websiteId = root.get("id_website").asText();
            String protocolName = root.get("protocol_name").textValue();
            String placeUniversal;
            String site_universal = root.get("id_universal_protocol_site").textValue();
            placeUniversal = root.get("id_universal_protocol_place").textValue();
            final AbstractDao tallySiteDao = tallySession.getSiteDao();
            QueryBuilder<Site> queryTally = tallySiteDao.queryBuilder();
            queryTally.where(SiteDao.Properties.Id_universal.eq(site_universal));
            queryTally.orderAsc(SiteDao.Properties.Square_number);
            List<Site> resultsTally = queryTally.list();
            if (!resultsTally.isEmpty()) {
                JsonNode placesNode = mapper.readTree(resultsTally.get(0).getJson_data()).get("places");
                // A site with one place or fewer has no earlier place to copy from, unless the
                // form is simultaneous.
                if (placesNode.size() <= 1 && !simultaneousForm)
                    return null;
                ArrayList<String> tallyPlacesUid = new ArrayList<>();
                for (int i = 0; i < placesNode.size(); i++) {
                    JsonNode place = placesNode.get(i);
                    String siteIdUniversal = place.get("id_universal").textValue();
                    tallyPlacesUid.add(siteIdUniversal);
                }
                final AbstractDao tallyFormDao = tallySession.getFormDao();
                // Only forms with protocol data and a set is_full value are candidates; the
                // returned list is reversed so rows returned later are checked first.
                String queryString = "WHERE protocol_data is not null and is_full is not null";
                List<Form> tallyFormsAll = tallyFormDao.queryRaw(queryString);
                Collections.reverse(tallyFormsAll);
                for (Form formUid : tallyFormsAll) {
                    String protoData = formUid.getProtocol_data();
                    if (protoData != null && !protoData.isEmpty()) {
                        try {
                            JsonNode protocolForm = mapper.readTree(protoData);
                            JsonNode rootForm = protocolForm.get("protocol");
                            placeUniversal = rootForm.get("id_universal_protocol_place").textValue();
                            String protocolNameForm = rootForm.get("protocol_name").textValue();
                            // A candidate must be another form of the same protocol, on a place of
                            // the current site, or, for simultaneous forms, any form while
                            // tallyList contains the current site.
                            if (!formUid.getId().equals(formId) && protocolNameForm.equals(protocolName)) {
                                if (tallyPlacesUid.contains(placeUniversal)) {
                                    return protocolForm;
                                } else if (simultaneousForm) {
                                    if (tallyList.containsKey(site_universal)) {
                                        return protocolForm;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            AppLog.error("Drareren", "Error FormEndActivity loading protocol data formId(" + formUid.getId_form() + "):" + e.getMessage());
                            crashReporter.report(e);
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            AppLog.error("Drareren", "Error getLastProtocolJson formId(" + formId + "):" + e.getMessage());
            crashReporter.report(e);
            return null;
        } finally {
            DaoSessionHelper.release();
        }
    }
    /**
     * save the protocol data to updated json for form
     */
    public final String saveProtocolFields(LinearLayout myLayout, List myFields, String protocolNode) {
        // Returns the new protocol JSON, or "-1" when a required field is empty or the update
        // fails; saveForm stops on "-1" before writing the form.
        boolean hasError = false;
        try {
            String fieldsRequired = "";
            // Every missing required field is listed as "-" plus its label, one per line, in a
            // single message.
            for (Object protocolField : myFields) {
                FormField p = ((FormField) protocolField);
                if (p.isRequired(placeType))
                    if (p.readValue(myLayout) == null)
                        fieldsRequired += "-" + p.label + "\n";
            }
            if (!fieldsRequired.equals("")) {
                ObservationUtils.showToast(this, getString(R.string.missing_fields) + "\n" + fieldsRequired);
                return "-1";
            }
            final ObjectMapper mapper = new ObjectMapper();
            final ObjectNode json = (ObjectNode) mapper.readTree(protocolData);
            // With a sub-node name such as "playback", putObject creates or replaces that child of
            // "protocol" as an empty object, so its values come only from this call.
            if (!protocolNode.equals(""))
                ((ObjectNode) json.get("protocol")).putObject(protocolNode);
            // Fields that read null are skipped, which leaves any value already under their key.
            // Comment fields go to "comments" as "comment_" plus the key; the others go under the
            // lower-case key.
            for (Object p : myFields) {
                String value = ((FormField) p).readValue(myLayout);
                if (value != null) {
                    if (((FormField) p).type.equals("comment"))
                        ((ObjectNode) json.get("comments")).put("comment_" + ((FormField) p).key, value);
                    else {
                        if (protocolNode.equals(""))
                            ((ObjectNode) json.get("protocol")).put(((FormField) p).key.toLowerCase(), value);
                        else
                            ((ObjectNode) json.get("protocol").get(protocolNode)).put(((FormField) p).key.toLowerCase(), value);
                    }
                }
            }
            // Storing the result in protocolData lets the next call build on these values.
            protocolData = json.toString();
        } catch (Exception e) {
            AppLog.error("Drareren", "Error FormEndActivity in protocol formId(" + formId + "):" + e.getMessage());
            crashReporter.report(e);
            hasError = true;
        }
        if (hasError) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.login_dialog_general_error_title)
                    .setMessage(R.string.login_dialog_general_error_message)
                    .create()
                    .show();

            return "-1";
        } else
            return protocolData;
    }

    /**
     * Sets the start and stop time.
     *
     * @param start The start time formatted as the number of milliseconds elapsed since midnigth Jan 1, 1970
     * @param stop  The stop time formatted as the number of milliseconds elapsed since midnigth Jan 1, 1970
     */
    public final void setTimes(final Long start, final Long stop, final Calendar first, final Calendar last, final Calendar formStart) {
        // Values of 0 or less leave the calendars unchanged; the three reference calendars are
        // stored as given and may be null.
        pendingCalendar = null;
        firstObsCalendar = first;
        lastObsCalendar = last;
        formStartCalendar = formStart;
        if (start > 0)
            startCalendar.setTimeInMillis(start);
        if (stop > 0)
            stopCalendar.setTimeInMillis(stop);
    }

    /**
     * Builds the taxo spinner from the enabled groups. Position 0 is a blank entry with id 0,
     * which confirmAndSave refuses.
     */
    public final void setupTaxoSpinner() {
        // Position 0 is the blank entry; the groups then follow from position 1.
        taxoSpinner = (Spinner) findViewById(R.id.end_form_taxo_spinner);
        ArrayList stringArray = new ArrayList();
        int i = 0;
        taxoIdByPosition.put(i, Long.valueOf(0));
        stringArray.add("");
        i++;

        final SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        List<TaxoGroup> taxoGroups = new ArrayList<>();
        try {
            final DaoSession mySession = DaoSessionHelper.openSession(this, false);
            final AbstractDao taxoDao = mySession.getTaxoGroupDao();
            QueryBuilder<TaxoGroup> qbTaxo = taxoDao.queryBuilder();
            qbTaxo.orderAsc(TaxoGroupDao.Properties.Name);
            taxoGroups = qbTaxo.list();
        } catch (IllegalStateException ise) {
            AppLog.error("Drareren", "Error PreferenceSpeciePositionActivity loadList:" + ise.getMessage());
            crashReporter.report(ise);
        } finally {
            DaoSessionHelper.release();
        }

        //remove taxo groups disabled on website
        int taxoGroupsCount = taxoGroups.size();
        // Groups whose taxo_website_ preference is missing or "0" are dropped; the loop runs
        // backwards so that removing an entry does not shift the ones still to be checked.
        for (int j = taxoGroupsCount - 1; j >= 0; j--) {
            if (sPreferences.getString("taxo_website_" + taxoGroups.get(j).getId(), "0").equals("0")) {
                taxoGroups.remove(j);
            }
        }
        //set preference context
        for (TaxoGroup taxo : taxoGroups) {
            // The user's position preference, 100 when unset, becomes the sequence used for
            // sorting.
            taxo.setSequence(sPreferences.getInt("preference_key_species_position_" + taxo.getId(), 100));
        }
        //order for preference context
        Collections.sort(taxoGroups, new SortComparator2(1));
        for (TaxoGroup taxo : taxoGroups) {
            //find translated value
            String id = "taxo_group_" + taxo.getId();
            // Uses the translated string taxo_group_<id> when the resource exists, otherwise the
            // database name.
            int resourceIdTaxo = getResources().getIdentifier(id, "string", getApplicationInfo().packageName);
            String nameTaxo = (resourceIdTaxo == 0 ? taxo.getName() : getString(resourceIdTaxo));

            taxoIdByPosition.put(i, taxo.getId());
            stringArray.add(nameTaxo);
            i++;
            // The adapter is rebuilt for each group, so the one that remains holds every entry.
            ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, stringArray);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            taxoSpinner.setAdapter(arrayAdapter);
        }
        taxoSpinner.setOnItemSelectedListener(new FormSpinnerListener(this, 0));
    }

    /**
     * Saves the form to the database, then opens the next unfinished simultaneous form
     * or goes back home
     */
    public final void saveForm(long start, long stop, boolean saveInFull) {
        // An empty comment is stored as null.
        String comment = commentEdit.getText().toString();

        try {
            final DaoSession mySession = DaoSessionHelper.openSession(this, true);
            final ObservationDao observationDao = mySession.getObservationDao();
            final FormDao formDao = mySession.getFormDao();
            // Update the form
            final Form form = (Form) formDao.load(formId);
            final String id_form = form.getId_form();

            if (comment.equals(""))
                form.setComment(null);
            else
                form.setComment(comment);

            form.setTime_stop(stop);
            form.setTime_start(start);
            form.setIs_full(saveInFull);
            // A null count form without protocol gets its taxo group from the picker; when the
            // picker is hidden or left blank it gets group 1.
            if (nullCount && !hasProtocol) {
                Long id_taxo_group = 1L;
                View taxoView = findViewById(R.id.end_form_taxo);
                if (taxoView != null && taxoView.getVisibility() == View.VISIBLE) {
                    id_taxo_group = (Long) taxoIdByPosition.get(taxoSpinner.getSelectedItemPosition());
                    if (id_taxo_group != null && id_taxo_group.equals(0L))
                        id_taxo_group = 1L;
                }
                form.setId_taxo_group(id_taxo_group);
            }
            // Protocol fields are saved first and playback fields second; a "-1" from either
            // returns before formDao.update, so nothing is written and the user can correct the
            // fields.
            if (hasProtocol && !protocolFields.isEmpty()) {
                String tmpData = saveProtocolFields((LinearLayout) findViewById(R.id.form_end_protocol_fields), protocolFields, "");
                if (tmpData.equals("-1"))
                    return;
                else
                    form.setProtocol_data(tmpData);
            }
            if (hasProtocol && !playbackFields.isEmpty()) {
                String tmpData = saveProtocolFields((LinearLayout) findViewById(R.id.form_end_protocol_playbacks), playbackFields, "playback");
                if (tmpData.equals("-1"))
                    return;
                else
                    form.setProtocol_data(tmpData);
            }
            // Writes list_type into the protocol JSON already set on the form, after the field
            // saves.
            if (extendedSpeciesList) {
                String tmpData = form.getProtocol_data();
                final ObjectMapper mapper = new ObjectMapper();
                JsonNode tmpNode = mapper.readTree(tmpData);
                JsonNode protocolNode = tmpNode.get("protocol");
                ((ObjectNode) protocolNode).put("list_type", listTypeExtended ? "extended" : "basic");
                tmpData = tmpNode.toString();
                form.setProtocol_data(tmpData);
            }
            QueryBuilder<Observation> qb = observationDao.queryBuilder();
            qb.where(ObservationDao.Properties.Id_form.eq(form.getId_form()),
                    ObservationDao.Properties.Form_ready.eq(true));
            List<Observation> result = qb.list();
            // Unless the first ready observation is MOBILE_FORM_DELAYED, every ready observation
            // is marked finished and the form gets their mean position: 46.0 and 46.2 give 46.1.
            if (!result.isEmpty() && result.get(0) != null && !result.get(0).getSource().equals("MOBILE_FORM_DELAYED")) {
                double lat = 0;
                double lon = 0;
                for (int i = 0; i < result.size(); i++) {
                    result.get(i).setFinished(true);
                    observationDao.update(result.get(i));
                    lat += result.get(i).getLatitude();
                    lon += result.get(i).getLongitude();
                }
                form.setLatitude(lat / (double) result.size());
                form.setLongitude(lon / (double) result.size());
            }
            formDao.update(form);
            // Update the observations
            if (nullCount && !hasProtocol) {
                updateFormObservation(0, 0, mySession, formId);
            }
            View projectView = findViewById(R.id.end_form_project);
            // The chosen project, or null for the blank entry, is set on every ready observation.
            if (!result.isEmpty() && result.get(0) != null && projectView != null && projectView.getVisibility() == View.VISIBLE) {
                String id_project = (String) projectIdByPosition.get(projectSpinner.getSelectedItemPosition());
                if (id_project != null && id_project.equals("")) id_project = null;
                for (int i = 0; i < result.size(); i++) {
                    result.get(i).setId_project(id_project);
                    observationDao.update(result.get(i));
                }
            }
            // Stops position tracing and cancels the notification with id 43423 before the
            // per-form preferences are cleared.
            FormNavigator.stopTraceService(this);
            ObservationUtils.cancelNotification(this, 43423);
            final SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor ed = sPreferences.edit();
            ObservationUtils.clearFormPreferences(sPreferences, ed, String.valueOf(formId));
            if (!sPreferences.getString("playback_played", "").equals("")) {
                ed.putString("playback_played", "");
            }
            // Removes the progress bar counters kept under the form's id_form string.
            if (sPreferences.contains("pref_progress_bar_counter_start_timestamp_" + id_form))
                ed.remove("pref_progress_bar_counter_start_timestamp_" + id_form);
            if (sPreferences.contains("pref_progress_bar_counter_max_" + id_form)) {
                ed.remove("pref_progress_bar_counter_max_" + id_form);
            }
            if (sPreferences.contains("pref_progress_bar_counter_finished_" + id_form)) {
                ed.remove("pref_progress_bar_counter_finished_"  + id_form);
            }
            ed.apply();
            // Runs after the preferences are applied; saveProtocolProgress writes its own keys
            // through a separate editor.
            if (hasProtocol) {
                saveProtocolProgress();
            }
            boolean isContinue = false;
            Long id = 0L;
            // Walks the simultaneous forms in map order. Any form without ready observations first
            // gets one created, and the first other form that still has unfinished observations is
            // chosen. When none is left, this form is removed from the simultaneous list.
            if (simultaneousForm) {
                LinkedHashMap tmpList = ObservationUtils.getSimultaneousForms(formId, this);
                for (Map.Entry entry : ((LinkedHashMap<String, Long>) tmpList).entrySet()) {
                    Long value = (Long) entry.getValue();
                    Form curForm = formDao.load(value);
                    QueryBuilder<Observation> observationQuery = observationDao.queryBuilder();
                    observationQuery.where(ObservationDao.Properties.Id_form.eq(curForm.getId_form()), ObservationDao.Properties.Form_ready.eq(true));
                    if (observationQuery.list().isEmpty()) {
                        ObservationSaver.createObservation(sPreferences, mySession, observationDao, sPreferences.getInt("user_id", 0), 3, true, curForm, (new Date()).getTime(), projectId);
                    }
                    if (value != formId && !allObservationsFinished(value, formDao, observationDao)) {
                        isContinue = true;
                        id = value;
                        break;
                    }
                }
                if (!isContinue) {
                    ObservationUtils.removeSimultaneousForm(this, formId);
                }
                AppLog.debug("Drareren", "is_simultaneous_form FormEndActivity ");
            }
            // Before reopening this screen for the next form, that form's not-ready observations
            // are deleted. The new screen is a null count when the only ready observation left has
            // no species.
            if (isContinue) {
                Form curForm = formDao.load(id);
                QueryBuilder<Observation> querySim = observationDao.queryBuilder();
                querySim.where(ObservationDao.Properties.Id_form.eq(curForm.getId_form()), ObservationDao.Properties.Form_ready.eq(false));
                List<Observation> observationsDel = querySim.list();
                for (int i = 0; i < observationsDel.size(); i++) {
                    FormNavigator.deleteCurrentObservation(this, observationsDel.get(i).getId());
                }
                Intent FormEndIntent = new Intent(this, FormEndActivity.class);
                FormEndIntent.putExtra("FORM_ID", id);
                FormEndIntent.putExtra("PROTOCOL_IS_SIMULTANEOUS_FORM", simultaneousForm);
                if (hasProjectFromWebsite) {
                    FormEndIntent.putExtra("EXTRA_PROJECT_ID", projectId);
                    FormEndIntent.putExtra("PROJECT_ID_WEBSITE", projectIdWebsite);
                }
                querySim = observationDao.queryBuilder();
                querySim.where(ObservationDao.Properties.Id_form.eq(curForm.getId_form()), ObservationDao.Properties.Form_ready.eq(true));
                observationsDel = querySim.list();
                if (observationsDel.size() == 1 && observationsDel.get(0).getId_specie() == DEFAULT_INT) {
                    FormEndIntent.putExtra("EXTRA_NULL_COUNT", true);
                } else {
                    FormEndIntent.putExtra("EXTRA_NULL_COUNT", false);
                }
                startActivity(FormEndIntent);
                // Finishing keeps only one instance of this screen on the stack.
                finish();
            } else FormNavigator.goToHome(this);
        } catch (Exception e) {
            AppLog.error("Drareren", "Error FormEndActivity formId(" + formId +
                    ") findViewById:" + e.getMessage());
            crashReporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * "generic" protocol save minimal progress to session preferences
     * (additional progress saved to json data for form)
     *
     */
    public final void saveProtocolProgress() {
        String placeUniversal;
        try {
            final DaoSession mySession = DaoSessionHelper.openSession(this, false);
            // Uses protocolData as updated by the field saves above.
            final String protoData = protocolData;
            final ObjectMapper mapper = new ObjectMapper();
            JsonNode protocol = mapper.readTree(protoData);
            JsonNode root = protocol.get("protocol");
            String websiteId = root.get("id_website").asText();
            String protocolName = root.get("protocol_name").textValue();
            String site_universal = root.get("id_universal_protocol_site").textValue();
            placeUniversal = root.get("id_universal_protocol_place").textValue();
            Integer visitNumber = Integer.parseInt(root.get("visit_number").textValue());
            final AbstractDao tallySiteDao = mySession.getSiteDao();
            QueryBuilder<Site> queryTally = tallySiteDao.queryBuilder();
            queryTally.where(SiteDao.Properties.Id_universal.eq(site_universal));
            queryTally.orderAsc(SiteDao.Properties.Square_number);
            List<Site> resultsTally = queryTally.list();
            if (!resultsTally.isEmpty()) {
                JsonNode placesNode = mapper.readTree(resultsTally.get(0).getJson_data()).get("places");
                // Progress is kept only for sites with more than one place. The unfinished places
                // and the visit number are stored under protocolName_websiteId, and
                // running_protocol points at that key; protocol "X" on website "2" uses "X_2".
                // When no place is left, both keys are removed.
                if (placesNode.size() > 1) {
                    final SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    final SharedPreferences.Editor ed = sPreferences.edit();
                    final String preferenceKey = protocolName + "_" + websiteId;
                    HashMap formPlaces = ObservationSaver.getProtocolPlacesDone(this, site_universal);
                    HashMap tempList = ObservationUtils.getUnfinishedPlaces(formPlaces, placesNode.size(), visitNumber);
                    List places = (List) tempList.get("places");
                    Integer visit_number = (Integer) tempList.get("visit_number");
                    if (places.isEmpty()) {
                        ed.remove(preferenceKey);
                        ed.remove("running_protocol");
                    } else {
                        String protocolIdData = ObservationUtils.buildKey(site_universal, places, visit_number);
                        ed.putString(preferenceKey, protocolIdData);
                        ed.putString("running_protocol", preferenceKey);
                    }
                    ed.apply();
                }
            }
        } catch (Exception e) {
            AppLog.error("Drareren", "Error saveProtocolProgress formId(" + formId + "):" + e.getMessage());
            crashReporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Attach taxoname results to last form generated observation
     * etc related to form selected taxo
     */
    public final void updateFormObservation(double latitude, double longitude, DaoSession daoSession, long lastFormId) {
        final AbstractDao lastFormDao = daoSession.getFormDao();
        final AbstractDao lastObservationDao = daoSession.getObservationDao();
        Form formLast = (Form) lastFormDao.load(lastFormId);
        // Takes the newest observation of the form whatever its ready state and turns it into a
        // zero-count, finished record stamped with defaultTime.
        QueryBuilder<Observation> observationQueryLast = lastObservationDao.queryBuilder();
        observationQueryLast.where(ObservationDao.Properties.Id_form.eq(formLast.getId_form()));
        observationQueryLast.orderDesc(ObservationDao.Properties.Id);
        observationQueryLast.limit(1);
        Observation lastObservation = observationQueryLast.unique();
        long id_specie = 0;
        int atlas_code = 0;
        Long id_taxo_group = formLast.getId_taxo_group();
        // Nothing is changed when the form has no taxo group.
        if (id_taxo_group != null) {
            // An unrestricted protocol whose first field protocol lists exactly one id in
            // filter_id_species uses that species with atlas code 99; a parse error resets both
            // values to 0.
            if (hasProtocol && !(Boolean) formLoadResult.restricted) {
                List dbFieldsTmp;
                dbFieldsTmp = ObservationSaver.listFieldProtocols(this, lastFormId);
                if (dbFieldsTmp.size() > 0) {
                    try {
                        final ObjectMapper mapperF = new ObjectMapper();
                        String filterIdSpecies = mapperF.readTree(((FieldProtocol) dbFieldsTmp.get(0)).getJson_data()).get("filter_id_species").textValue();
                        if (filterIdSpecies != null) {
                            String [] filterSpecies = filterIdSpecies.split(",");
                            if (filterSpecies.length == 1) {
                                id_specie = Long.parseLong(filterSpecies[0]);
                                atlas_code = 99;
                            }
                        }
                    } catch (Exception e) {
                        AppLog.error("Drareren", new StringBuilder("Error FormEndActivity default id_species with atlas code 99 and form id:(")
                                        .append(lastFormId).append(") ").append(e.getMessage()).toString());
                        crashReporter.report(e);
                        atlas_code = 0;
                        id_specie = 0;
                    }
                }
            }
            // Without a single filtered species the id is derived from the group: group 1 gives
            // 10000, group 5 gives 10005.
            if (id_specie == 0)  id_specie = (id_taxo_group.intValue() == 1 ? 10000 : id_taxo_group + 10000);

            lastObservation.setId_specie(id_specie);
            lastObservation.setQuantity(0);
            lastObservation.setEstimation_code("EXACT_VALUE");
            lastObservation.setAtlas_code(atlas_code);
            lastObservation.setForm_ready(true);
            lastObservation.setFinished(true);
            lastObservation.setObservated_at(defaultTime);
            lastObservation.setNo_time(false);
            // Coordinates are written only for protocol forms; onCreate passes the place position,
            // which stays 0 when no place matches.
            if (hasProtocol) {
                lastObservation.setLatitude(latitude);
                lastObservation.setLongitude(longitude);
            }

            lastObservationDao.update(lastObservation);
        }
    }

    /**
     * Updates the view that shows the times.
     */
    public final void updateTimeDisplay() {
        final SimpleDateFormat sdf = new SimpleDateFormat();
        // The minutes are truncated toward zero, so 59,999 ms shows as 0 minutes; a stop before
        // the start gives a negative duration.
        long start = startCalendar.getTimeInMillis();
        long stop = stopCalendar.getTimeInMillis();
        startTimeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(startCalendar.getTime()));
        stopTimeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(stopCalendar.getTime()));
        long minutes = (stop - start) / (1000 * 60);
        String formattedDuration = formatDuration(minutes);
        // The date line shows the full start date and time, an arrow, the stop time, and the
        // duration on a second line.
        startDateView.setText(DateFormat.getDateTimeInstance(
                DateFormat.FULL, DateFormat.MEDIUM).format(startCalendar.getTime()) + " -> " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(stopCalendar.getTime()) + "\n" + formattedDuration);
    }

}
