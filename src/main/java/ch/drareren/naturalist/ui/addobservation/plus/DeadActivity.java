/*
 * Edits the mortality details of one observation: dead or wounded, a remark, and a death cause
 * picked from five cause tiles or five shortcut tiles. onCreate loads the observation's stored
 * "mortality" module and restores the screen from its JSON through extract_json. buildJson writes
 * the same keys, so the two must change together. Picking a known cause in selectCause opens
 * DeadStep2Activity with request code 1, and onActivityResult copies the chosen indices back
 * before updateResumeCause redraws the summary. The chosen item index lives on the MortalityCause
 * constant itself, so it is shared with the step activities.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.listeners.DeadCancelListener;
import app.listeners.DeadCauseListener;
import app.listeners.DeadSaveListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.DeadCauseType;
import ch.drareren.naturalist.util.DeathCauseGroup;
import ch.drareren.naturalist.util.MortalityCause;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.greenrobot.dao.query.QueryBuilder;

import reporting.ErrorReporter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.AppLog;

public class DeadActivity extends AppCompatActivity {
    public RadioButton deadRadio;
    public RadioButton woundedRadio;
    /**
     * Mirrors the radio buttons: set by onRadioButtonClicked and extract_json, and written by
     * buildJson as 1 or 0.
     */
    public boolean wounded = false;

    /**
     * Matched against Module.Id_observation to find this observation's mortality module.
     */
    public long observationId;

    public EditText remark;
    public ImageView transportImg;
    public ImageView indirectDestructionImg;
    public ImageView destructionImg;
    public ImageView naturalImg;
    public ImageView unknownImg;

    public ImageView roadImg;
    public ImageView predationImg;
    public ImageView crashImg;
    public ImageView pyloneImg;
    public ImageView huntingImg;

    public TextView transportText;
    public TextView indirectDestructionText;
    public TextView destructionText;
    public TextView naturalText;
    public TextView unknownText;
    public TextView resumeCause;

    /**
     * Current top-level cause, UNKNOWN until restored from JSON or set by selectCause; its
     * selected field is the step-2 item index.
     */
    public MortalityCause cause = MortalityCause.UNKNOWN;
    /**
     * Detail group for the chosen step-2 item, derived by DeathCauseGroup.fromKey; its causes hold
     * the detail values shown in the summary and saved by buildJson.
     */
    public DeathCauseGroup category = DeathCauseGroup.ALL_OTHER;

    /**
     * Kept so onActivityResult can drop the step-2 preselection key from it; null when the
     * activity was started without extras.
     */
    public Bundle extras = null;

    public final ErrorReporter reporter = ErrorReporter.getInstance();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_dead);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.plus_mortality_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        long form_id = 0;
        boolean is_update = false;

        extras = getIntent().getExtras();
        if (extras != null) {
            // Missing keys read as 0 or false. With no extras at all, observationId stays 0.
            observationId = extras.getLong("OBSERVATION_ID");
            is_update = extras.getBoolean("IS_UPDATE", false);
            form_id = extras.getLong("FORM_ID", 0L);
        }

        resumeCause = findViewById(R.id.resume_cause);
        remark = findViewById(R.id.dead_remark);

        LinearLayout transport = findViewById(R.id.mortality_cause_transport);
        LinearLayout indirectDestruction = findViewById(R.id.mortality_cause_indirect_destruction);
        LinearLayout destruction = findViewById(R.id.mortality_cause_destruction);
        LinearLayout natural = findViewById(R.id.mortality_cause_natural);
        LinearLayout unknown = findViewById(R.id.mortality_cause_unknown);

        transportImg = findViewById(R.id.mortality_cause_transport_img);
        indirectDestructionImg = findViewById(R.id.mortality_cause_indirect_destruction_img);
        destructionImg = findViewById(R.id.mortality_cause_destruction_img);
        naturalImg = findViewById(R.id.mortality_cause_natural_img);
        unknownImg = findViewById(R.id.mortality_cause_unknown_img);

        transportText = findViewById(R.id.mortality_cause_transport_text);
        indirectDestructionText = findViewById(R.id.mortality_cause_indirect_destruction_text);
        destructionText = findViewById(R.id.mortality_cause_destruction_text);
        naturalText = findViewById(R.id.mortality_cause_natural_text);
        unknownText = findViewById(R.id.mortality_cause_unknown_text);

        deadRadio = findViewById(R.id.radio_is_dead);
        woundedRadio = findViewById(R.id.radio_is_wounded);

        LinearLayout shortcut1 = findViewById(R.id.mortality_shortcut_road);
        LinearLayout shortcut2 = findViewById(R.id.mortality_shortcut_predation);
        LinearLayout shortcut3 = findViewById(R.id.mortality_shortcut_crash);
        LinearLayout shortcut4 = findViewById(R.id.mortality_shortcut_pylone);
        LinearLayout shortcut5 = findViewById(R.id.mortality_shortcut_hunting);

        roadImg = findViewById(R.id.mortality_shortcut_road_img);
        predationImg = findViewById(R.id.mortality_shortcut_predation_img);
        crashImg = findViewById(R.id.mortality_shortcut_crash_img);
        pyloneImg = findViewById(R.id.mortality_shortcut_pylone_img);
        huntingImg = findViewById(R.id.mortality_shortcut_hunting_img);

        try
        {
            // Opens a DAO session; the finally block releases it whether the query and restore
            // succeed or throw.
            QueryBuilder<Module> qb = DaoSessionHelper.openSession(this, true).getModuleDao().queryBuilder();
            // Looks for the module named "mortality" attached to this observation; at most one is
            // expected.
            qb.where(ModuleDao.Properties.Module_name.eq("mortality"), ModuleDao.Properties.Id_observation.eq(observationId));
            List<Module> modules = qb.list();

            if (modules.size() > 0) {
                AppLog.info("Drareren", "DeadActivity loading existing mortality module.");
                // Duplicates are reported but not fatal: only the first row is used.
                if (modules.size() > 1) {
                    AppLog.error("Drareren", "DeadActivity set_existing_dead_info modules.size > 1 mortality module.");
                    reporter.setCustomKey("modules_size", "DeadActivity set_existing_dead_info modules.size > 1 mortality module.");
                    reporter.recordException(new Exception());
                }
                Module module = modules.get(0);
                String json = module.getJson();
                // Restores radio, remark, cause, category and summary; a missing JSON key makes
                // JsonNode.get return null and throws, which lands in the catch below with the
                // screen partly restored.
                extract_json(json);

                // Maps the restored cause by its enum position, so this switch depends on the
                // declaration order of MortalityCause: positions 1 to 4 pick transport, indirect
                // destruction, destruction and natural, and any other position highlights the
                // unknown tile.
                switch (cause.ordinal()) {
                    case 1:
                        highlightCause(transportImg, transportText, R.drawable.mortality_cause_transport_selected);
                        break;
                    case 2:
                        highlightCause(indirectDestructionImg, indirectDestructionText, R.drawable.mortality_cause_indirect_destruction_selected);
                        break;
                    case 3:
                        highlightCause(destructionImg, destructionText, R.drawable.mortality_cause_destruction_selected);
                        break;
                    case 4:
                        highlightCause(naturalImg, naturalText, R.drawable.mortality_cause_natural_selected);
                        break;
                    default:
                        highlightCause(unknownImg, unknownText, R.drawable.mortality_cause_unknown_selected);
                        break;
                }
            }
        }
        catch(Exception e)
        {
            // Any failure, database or JSON, is logged and reported, and the screen still opens
            // with whatever values were set so far.
            AppLog.error("Drareren", "Error set_existing_dead_info:" + e.getMessage());
            reporter.setCustomKey("set_existing_dead_info","DeadActivity set_existing_dead_info mortality module.");
            reporter.recordException(new Exception());
        }
        finally {
            DaoSessionHelper.release();
        }
        // Shortcut tiles pass codes 1 to 5, the five cause tiles 6 to 9 and 0 for unknown;
        // DeadCauseListener interprets these codes.
        shortcut1.setOnClickListener(new DeadCauseListener(this, 1));
        shortcut2.setOnClickListener(new DeadCauseListener(this, 2));
        shortcut3.setOnClickListener(new DeadCauseListener(this, 3));
        shortcut4.setOnClickListener(new DeadCauseListener(this, 4));
        shortcut5.setOnClickListener(new DeadCauseListener(this, 5));
        transport.setOnClickListener(new DeadCauseListener(this, 6));
        indirectDestruction.setOnClickListener(new DeadCauseListener(this, 7));
        destruction.setOnClickListener(new DeadCauseListener(this, 8));
        natural.setOnClickListener(new DeadCauseListener(this, 9));
        unknown.setOnClickListener(new DeadCauseListener(this, 0));

        findViewById(R.id.plus_dead_save).setOnClickListener(new DeadSaveListener(this));

        findViewById(R.id.plus_dead_cancel).setOnClickListener(new DeadCancelListener(this));
    }

    /**
     * Parses a saved mortality module JSON and pushes its values into the radio buttons, remark,
     * enum selection state and summary. Keys read are comment, wounded, step1, death_cause2, plus
     * one key per DeadCauseType of the restored group; buildJson is the matching writer. Throws
     * IOException on malformed JSON.
     */
    public final void extract_json(String json) throws IOException
    {
        AppLog.info("Drareren", "DeadActivity extract_json JSON CONTENT:" + json);

        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        com.fasterxml.jackson.databind.JsonNode root= mapper.readTree(json);

        String comment = root.get("comment").asText();

        int w = root.get("wounded").asInt();
        // Any non-zero number counts as wounded; buildJson only writes 1 or 0.
        wounded = (w == 0) ? false : true;
        if (wounded) {
            woundedRadio.setChecked(true);
            deadRadio.setChecked(false);
        } else {
            woundedRadio.setChecked(false);
            deadRadio.setChecked(true);
        }

        remark.setText(comment);

        String selected_cause = root.get("step1").asText();

        // Falls back to UNKNOWN when no cause matches
        cause = MortalityCause.UNKNOWN;
        // step1 holds the cause label written by buildJson; it is matched against each constant's
        // label.
        MortalityCause possible_causes[] = MortalityCause.values();
        for (MortalityCause c : possible_causes) {
            if (c.label.equals(selected_cause)) {
                cause = c;
                break;
            }
        }

        String death_cause_name = root.get("death_cause2").asText();
        // Restores cause.selected as the item whose group key matches the saved one.
        if (cause != MortalityCause.UNKNOWN) {
            // Probes each index by setting cause.selected and asking getValue for its key: if the
            // saved key belongs to item 2, the loop tries 0, 1, 2 and stops there. With no match
            // the previous selected value is put back.
            int restored = cause.selected;
            int count = getResources().getStringArray(cause.arrayResource).length;
            for (int i = 0; i < count; i++) {
                cause.selected = i;
                if (death_cause_name.equals(cause.getValue(this))) {
                    restored = i;
                    break;
                }
            }
            cause.selected = restored;
        }
        // Resolves the group from the same key; for UNKNOWN, death_cause2 was written as the
        // UNKNOWN label.
        category = DeathCauseGroup.fromKey(death_cause_name);

        // Restores each detail type of the group: level 1 holds a string from its values array
        // that is turned back into an index, level 2 holds free text, and other levels are left
        // unchanged.
        for (DeadCauseType t : category.causes) {
            switch (t.level) {
                case 1: {
                    String t_string = root.get(t.fieldName).asText();
                    String[] array = getResources().getStringArray(t.valuesId);

                    // Find the index by searching array values
                    int selected = -1;
                    // Without a break the last equal entry wins; no match leaves -1.
                    for (int i = 0; i < array.length; i++) {
                        if (array[i].equals(t_string)) {
                            selected = i;
                        }
                    }

                    t.selected = selected;
                    break;
                }

                case 2: {
                    t.title = root.get(t.fieldName).asText();
                    break;
                }
            }
        }

        // Must run after cause.selected and category are restored, since the summary reads both.
        updateResumeCause(cause, category);
    }

    // Build the JSON String representing the module details
    public static String buildJson(DeadActivity d, MortalityCause c, DeathCauseGroup g) throws JsonProcessingException {
        // Writes the keys that extract_json reads back: comment, wounded as 1 or 0, death_cause2
        // as the item key (or the UNKNOWN label), one entry per detail type of g, and step1 as the
        // cause label. HashMap gives no fixed key order in the output.
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();

        Map<String, Object> root = new HashMap<>();
        root.put("comment", d.remark.getText().toString());
        root.put("wounded", (d.wounded ? 1: 0));
        root.put("death_cause2", (c == MortalityCause.UNKNOWN) ? c.label : c.getValue(d));

        for (DeadCauseType t : g.causes) {
            switch (t.level) {
                case 1: {
                    int selected = t.selected;
                    String data;
                    String[] values = d.getResources().getStringArray(t.valuesId);
                    // selected must index the values array; the stored string, not the index, is
                    // saved so extract_json can find it again by value.
                    data = values[selected];

                    root.put(t.fieldName, data);
                    break;
                }

                default: {
                    root.put(t.fieldName, t.title);
                    break;
                }
            }
        }

        root.put("step1", c.label);

        String json = mapper.writeValueAsString(root);
        AppLog.info("Drareren", "DeadActivity build_json JSON CONTENT:" + json);
        return json;
    }

    /**
     * Updates wounded from the clicked radio button; only a button that is now checked changes it,
     * so an unchecking event is ignored.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_is_wounded:
                if (checked)
                    this.wounded = true;
                break;
            case R.id.radio_is_dead:
                if (checked)
                    this.wounded = false;
                break;
        }
    }

    /**
     * Applies a top-level cause choice. Cause tiles (isShortcut false) first restore all shortcut
     * icons, and the chosen tile is highlighted either way. UNKNOWN needs no detail, so the
     * summary is hidden and nothing more happens. Any other cause is sent to DeadStep2Activity as
     * DEAD_CAUSE in the given extras with request code 1, which onActivityResult answers.
     */
    public static void selectCause(DeadActivity activity, Bundle extras, MortalityCause c, ImageView ci, TextView ct, int imageResource, boolean isShortcut) {
        activity.cause = c;

        if (!isShortcut)
            activity.resetShortcuts(null, 0);

        activity.highlightCause(ci, ct, imageResource);

        if (c == MortalityCause.UNKNOWN)
        {
            activity.resumeCause.setVisibility(View.GONE);
        }
        else
        {
            // Mutates the passed bundle, so the cause code stays in it for later launches that
            // reuse it.
            extras.putInt("DEAD_CAUSE", activity.cause.code);
            Intent pp = new Intent(activity, DeadStep2Activity.class);
            pp.putExtras(extras);
            activity.startActivityForResult(pp, 1);
        }
    }


    /**
     * Returns all five cause tiles to their normal icon and gray text, then marks only ci and ct
     * with imageResource and the foreground color; passing one of those tile pairs leaves exactly
     * one tile highlighted.
     */
    public final void highlightCause(ImageView ci, TextView ct, int imageResource)
    {
        transportImg.setImageResource(R.drawable.mortality_cause_transport);
        indirectDestructionImg.setImageResource(R.drawable.mortality_cause_indirect_destruction);
        destructionImg.setImageResource(R.drawable.mortality_cause_destruction);
        naturalImg.setImageResource(R.drawable.mortality_cause_natural);
        unknownImg.setImageResource(R.drawable.mortality_cause_unknown);

        transportText.setTextColor(ContextCompat.getColor(this, R.color.gray));
        indirectDestructionText.setTextColor(ContextCompat.getColor(this, R.color.gray));
        destructionText.setTextColor(ContextCompat.getColor(this, R.color.gray));
        naturalText.setTextColor(ContextCompat.getColor(this, R.color.gray));
        unknownText.setTextColor(ContextCompat.getColor(this, R.color.gray));

        ci.setImageResource(imageResource);
        ct.setTextColor(ContextCompat.getColor(this, R.color.foreground1));
    }

    /**
     * Restores the five shortcut icons to their defaults; a non-null si then receives
     * imageResource, while null only clears.
     */
    public final void resetShortcuts(ImageView si, int imageResource)
    {
        roadImg.setImageResource(R.drawable.ic_plus_dead_vehicle_type_array_road_vehicle);
        predationImg.setImageResource(R.drawable.ic_plus_dead_natural_causes_array_predation);
        crashImg.setImageResource(R.drawable.ic_plus_dead_indirect_destruction_cause_array_crash);
        pyloneImg.setImageResource(R.drawable.ic_plus_dead_indirect_destruction_cause_array_electric_pylone);
        huntingImg.setImageResource(R.drawable.ic_plus_dead_intentional_destruction_array_hunting);

        if (si != null)
        {
            si.setImageResource(imageResource);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // close this activity and return to previous activity
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the DeadStep2Activity launch from selectCause; its result carries the
        // step-2 index and the detail values.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                Bundle receivedData = data.getExtras();
                // Drops the preselection key from this screen's extras once step 2 has answered,
                // so a later step-2 launch built from them does not auto-click that item again.
                if (receivedData.containsKey("EXTRA_DEAD_CAUSE_PRESELECT_STEP_2"))
                {
                    if (extras != null)
                    {
                        extras.remove("EXTRA_DEAD_CAUSE_PRESELECT_STEP_2");
                    }
                }

                // Sets the index on the shared enum constant before fromKey, because getValue
                // reads it to name the group.
                cause.selected = receivedData.getInt("EXTRA_DEAD_CAUSE_STEP_2_CARDINAL");
                category = DeathCauseGroup.fromKey(cause.getValue(this));

                // Level-1 detail values come back as indices (missing gives -1) and level-2 values
                // as text (missing gives empty); each type's extra names its key.
                for (DeadCauseType t : category.causes) {
                    switch(t.level) {
                        case 1: {
                            t.selected = receivedData.getInt(t.extra,-1);
                            break;
                        }

                        case 2: {
                            t.title = receivedData.getString(t.extra, "");
                            break;
                        }
                    }
                }

                updateResumeCause(cause, category);
            }
        }
    }

    /**
     * Builds the summary from the selected item's label, then the group's detail values in
     * parentheses joined by "/". For example, item "A" with a level-1 value shown as "B" and a
     * level-2 title "C" gives "A (B/C)", prefixed by the plus_dead_resume_cause string. UNKNOWN
     * yields an empty string and hides the line.
     */
    public final void updateResumeCause(MortalityCause cause, DeathCauseGroup g) {
        String supplement = "";

        if (cause == MortalityCause.UNKNOWN)
            supplement = "";
        else {
            supplement += getResources().getStringArray(cause.arrayResource)[cause.selected];

            if (g.causes.length > 0) {
                supplement += " (";

                boolean first = true;
                for (DeadCauseType t : g.causes) {
                    if (!first)
                        supplement += "/";

                    switch (t.level) {
                        case 1: {
                            // Uses the display array arrayId with the index that extract_json
                            // found in valuesId, so both arrays must list items in the same order.
                            String[] values = getResources().getStringArray(t.arrayId);
                            supplement += values[t.selected];
                            break;
                        }

                        default: {
                            supplement += t.title;
                            break;
                        }
                    }

                    first = false;
                }

                supplement += ")";
            }
        }

        if (supplement.equals("")) {
            resumeCause.setVisibility(View.GONE);
        } else {
            resumeCause.setText(getString(R.string.plus_dead_resume_cause) + " " + supplement);
            resumeCause.setVisibility(View.VISIBLE);
        }
    }
}
