/*
 * Builds a ring-marking screen for one observation. onCreate loads the observation's details and
 * its stored "ring" module JSON. extractJson parses that JSON into the shared maps typesByDetail,
 * inscriptions and detailIds. onCreate then builds one card per detail: a label, one checkbox per
 * RingType and a comment field, all pre-filled from those maps. The check, save and delete
 * listeners are handed the activity itself, and buildJson turns the same map shapes back into a
 * JSON array. extractJson has to finish before the cards are built, or nothing would be
 * pre-filled.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.RingType;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import app.listeners.RingCheckListener;
import app.listeners.RingDeleteListener;
import app.listeners.RingSaveListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import reporting.ErrorReporter;

import logging.AppLog;

public class RingActivity extends AppCompatActivity {

    /**
     * Read from the OBSERVATION_ID extra, and used to filter both the detail query and the module
     * query; it stays 0 when the intent has no extras.
     */
    public long observationId;

    public final ErrorReporter errorReporter = ErrorReporter.getInstance();
    /**
     * Maps a detail id to the ring types read from the stored JSON; a checkbox starts checked only
     * when its type is in that detail's list.
     */
    public final HashMap<String, ArrayList<RingType>> typesByDetail = new HashMap();
    /**
     * Maps a detail id to the generated view id of that detail's comment EditText, filled while
     * the cards are built so the field can later be found with findViewById.
     */
    public final HashMap<String, Integer> commentViewIds = new HashMap<>();
    /**
     * Every id_detail seen in the stored JSON, including entries that carry neither a type nor an
     * inscription; being a set, repeated ids collapse to one.
     */
    public final HashSet<String> detailIds = new HashSet<>();
    /**
     * Maps a detail id to its stored inscription text, which becomes the starting text of that
     * detail's comment field.
     */
    public final HashMap<String, String> inscriptions = new HashMap<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_plus_ring);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.plus_ring_title);
            // enable the display of the back/up button on the action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // getLong without a default returns 0 when the key is absent.
            observationId = extras.getLong("OBSERVATION_ID");
            extras.getBoolean("IS_UPDATE", false);
            extras.getLong("FORM_ID", 0);

            try {
                // The session opened here is released in the finally block whether loading
                // succeeds or throws.
                DaoSession daoSession = DaoSessionHelper.openSession(this, false);
                ObservationDetailDao observationDetailDao = daoSession.getObservationDetailDao();
                ModuleDao moduleDao = daoSession.getModuleDao();

                QueryBuilder query = observationDetailDao.queryBuilder();
                query.where(ObservationDetailDao.Properties.Id_observation.eq(observationId));
                List<ObservationDetail> detailsList = query.list();

                QueryBuilder query2 = moduleDao.queryBuilder();
                // Both conditions must hold, so only the ring module of this observation matches;
                // only the first match is read below.
                query2.where(ModuleDao.Properties.Module_name.eq("ring"), ModuleDao.Properties.Id_observation.eq(observationId));
                List<Module> moduleList = query2.list();
                if (moduleList.size() > 0) {
                    // Runs before the card loop so that typesByDetail and inscriptions are already
                    // filled when checkboxes and comment fields are created; a JSON parse error
                    // jumps to the catch and no card is shown.
                    extractJson(moduleList.get(0).getJson());
                }

                LinearLayout mainLayout = new LinearLayout(this);
                mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mainLayout.setOrientation(LinearLayout.VERTICAL);
                for (ObservationDetail detail : detailsList) {

                    StringBuffer stringBuffer = new StringBuffer();

                    int spacing = 8;
                    int margin = 16;

                    // A null age or gender throws on the equals call below; the catch then skips
                    // every card, because mainLayout is attached to the screen only after the
                    // loop.
                    String age = detail.getAge();
                    String gender = detail.getGender();

                    // Do not display ring info if age and gender are "undefined"
                    if (age.equals("U") && gender.equals("U"))
                        continue;

                    LinearLayout sexLayout = new LinearLayout(this);
                    LinearLayout.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    final float scale = getResources().getDisplayMetrics().density;
                    // Converts dp to pixels with rounding: at density 2.0 the 16 dp margin gives
                    // 16*2+0.5 = 32.5, truncated to 32 px, and the 8 dp spacing gives 16 px.
                    int pixelsTwo = (int) (margin * scale + 0.5f);
                    int pixelsOne = (int) (spacing * scale + 0.5f);

                    layoutParams.setMargins(pixelsTwo, pixelsOne, pixelsTwo, pixelsOne);
                    sexLayout.setLayoutParams(layoutParams);
                    sexLayout.setOrientation(LinearLayout.VERTICAL);
                    int id = View.generateViewId();
                    sexLayout.setId(id);

                    String trad;
                    // Process age
                    if (!age.equals("U")) {
                        trad = age;
                        // Looks up a string resource named "age_" plus the lowercased code, e.g.
                        // "Ab" becomes "age_ab"; a result of 0 means no such resource, so the raw
                        // code stays as the label.
                        int intTradAge = getResources().getIdentifier("age_" + age.toLowerCase(), "string", getApplicationInfo().packageName);
                        if (intTradAge != 0)
                            trad = getString(intTradAge);
                        stringBuffer.append(trad);
                    }

                    // Process gender
                    if (!gender.equals("U")) {

                        // add a space between the age and the gender
                        if (!stringBuffer.toString().equals("")) {
                            // The space is added only when an age label is already there, so an
                            // undefined age with a known gender yields the gender label alone.
                            stringBuffer.append(" ");
                        }

                        trad = gender;
                        // Same lookup as for age, with the "sex_" prefix.
                        int intTradGender = getResources().getIdentifier("sex_" + gender.toLowerCase(), "string", getApplicationInfo().packageName);
                        if (intTradGender != 0)
                            trad = getString(intTradGender);
                        stringBuffer.append(trad);
                    }

                    TextView textView = new TextView(getApplicationContext());
                    String sexText = stringBuffer.toString();
                    textView.setText(sexText);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
                    sexLayout.addView(textView);

                    TextView ringText = new TextView(getApplicationContext());
                    ringText.setText(getString(R.string.ring_type_ring));
                    sexLayout.addView(ringText);

                    // One checkbox per RingType value, in the enum's declaration order.
                    for (RingType currenType : RingType.values()) {
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText(getString(currenType.labelResId));

                        if (typesByDetail.containsKey(detail.getId_detail())) {
                            ArrayList<RingType> ringTypes = typesByDetail.get(detail.getId_detail());
                            if (ringTypes.contains(currenType))
                                checkBox.setChecked(true);
                        }

                        sexLayout.addView(checkBox);

                        checkBox.setOnCheckedChangeListener(new RingCheckListener(this, detail, currenType));
                    }

                    EditText commentRing = new EditText(this);
                    LinearLayout.LayoutParams layPa = new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    commentRing.setLayoutParams(layPa);
                    commentRing.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    commentRing.setLines(3);
                    commentRing.setBackgroundResource(R.color.backgroundMenu);
                    commentRing.setHint(getString(R.string.ring_comment_ring));
                    int idComment = View.generateViewId();
                    // A detail id that appears twice in detailsList overwrites the earlier entry,
                    // so only the last comment field for that id can be found through this map.
                    commentViewIds.put(detail.getId_detail(), idComment);
                    commentRing.setId(idComment);
                    if (inscriptions.containsKey(detail.getId_detail())) {
                        String comment = inscriptions.get(detail.getId_detail());
                        commentRing.setText(comment);
                    }
                    sexLayout.addView(commentRing);

                    mainLayout.addView(sexLayout);
                }

                // mainLayout is attached only after every detail has been processed, so an
                // exception inside the loop leaves the scroll view empty.
                ScrollView scrollView = (ScrollView) findViewById(R.id.ring_scroll_content);
                scrollView.addView(mainLayout);

            } catch (Exception e) {
                AppLog.error("NatureLog", "Error plus_ring_save:" + e.getMessage());
                errorReporter.report(e);
            } finally {
                DaoSessionHelper.release();
            }
        }

        // activate listener
        View buttonValidate = findViewById(R.id.plus_ring_save);
        // Both buttons get their listeners even when the extras were missing or loading failed, in
        // which case the maps may be empty.
        buttonValidate.setOnClickListener(new RingSaveListener(this));

        View buttonDelete = findViewById(R.id.plus_ring_delete);
        buttonDelete.setOnClickListener(new RingDeleteListener(this));
    }

    /**
     * Parses a JSON array of objects, reading only entries that have "id_detail". A non-empty
     * "type" is split on commas, and each piece is matched to the RingType with that numeric id.
     * For example, [{"id_detail":"7","type":"1,3","inscription":"x"}] gives detailIds {"7"},
     * typesByDetail "7" -> [types 1 and 3] and inscriptions "7" -> "x". JSON that is not an array
     * is ignored. Malformed JSON makes readTree throw IOException to the caller.
     */
    public final void extractJson(String json) throws IOException {
        AppLog.debug("NatureLog", "RingActivity extract_json JSON CONTENT:" + json);

        JsonNode treeNode = null;
        ObjectMapper mapper = new ObjectMapper();

        treeNode = mapper.readTree(json);

        if (treeNode.isArray()) {
            ArrayList<HashMap<String, String>> idDetailRing = new ArrayList<>();
            for (JsonNode node : treeNode) {
                if (node.has("id_detail")) {
                    String id = node.get("id_detail").asText();
                    detailIds.add(id);
                    if (node.has("type")) {
                        if (!node.get("type").asText().equals("")) {
                            String[] ringTypesIds = node.get("type").asText().split(",");
                            ArrayList<RingType> ringTypes = new ArrayList<>();
                            for (String ringTypesId : ringTypesIds) {
                                // parseInt throws NumberFormatException on any piece that is not a
                                // plain integer, including one with a space, such as " 3" from "1,
                                // 3".
                                int rtid = Integer.parseInt(ringTypesId);
                                RingType ringType = null;
                                for (RingType t : RingType.values()) {
                                    if (t.id == rtid) {
                                        ringType = t;
                                        break;
                                    }
                                }
                                // An id that matches no RingType adds null to the list.
                                ringTypes.add(ringType);
                            }
                            // If the same id_detail appears twice, the later entry's types replace
                            // the earlier ones.
                            typesByDetail.put(id, ringTypes);
                        }
                    }
                    if (node.has("inscription")) {
                        inscriptions.put(id, node.get("inscription").asText());
                    }
                }
            }

        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverses extractJson, writing one object per id in the list's order. "type" is written only
     * when typesByDetail has the id and joins the type ids with commas, e.g. types 1 and 3 give
     * "1,3". An empty list gives "", which extractJson skips on reload. "inscription" is written
     * only when present.
     */
    public static String buildJson(RingActivity activity, ArrayList<String> detailIds, HashMap<String, ArrayList<RingType>> typesByDetail, HashMap<String, String> inscriptions) throws JsonProcessingException {

        ObjectMapper mapper = new ObjectMapper();

        ArrayList<HashMap<String, String>> idDetailRing = new ArrayList<>();
        HashMap<String, String> temp;
        for (String idDetail : detailIds) {
            temp = new HashMap<>();
            temp.put("id_detail", idDetail);
            if (typesByDetail.containsKey(idDetail)) {
                String idRingType = "";
                boolean first = true;
                for (RingType ringType : typesByDetail.get(idDetail)) {
                    // The first flag keeps a comma out of the front of the string.
                    idRingType += (first ? "" : ",") + ringType.id;
                    first = false;
                }
                temp.put("type", idRingType);
            }

            if (inscriptions.containsKey(idDetail)) {
                temp.put("inscription", inscriptions.get(idDetail));
            }

            idDetailRing.add(temp);
        }

        // Written as an array of string-to-string objects; key order inside each object follows
        // HashMap iteration, not insertion.
        String json = mapper.writeValueAsString(idDetailRing);

        AppLog.debug("NatureLog", "RingActivity build_json JSON CONTENT:" + json);

        return json;
    }

}
