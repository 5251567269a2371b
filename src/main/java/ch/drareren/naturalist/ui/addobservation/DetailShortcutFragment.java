/*
 * Shows an observation's shortcut buttons as rows of icons and turns a tap into database writes or
 * a follow-up activity. Buttons come from the "buttons" JSON of a project, found by universal and
 * website id, or of the form's first field protocol; buildButtonsFromJson keeps each key's atlas
 * code and row size in buttonMap and draws the table. onAttach must run first, since the listener
 * and activity it sets supply the observation id, count and context for later calls.
 * onPlusButtonClicked handles taps, refreshFromObservation and applySelectedDetail map stored
 * atlas codes and details to buttons, and updateDetailButtons rebuilds the table when the disabled
 * keys change.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.ProjectDao;
import ch.drareren.naturalist.ui.addobservation.plus.AdditionalInformation;
import ch.drareren.naturalist.ui.addobservation.plus.CommentActivity;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;
import ch.drareren.naturalist.ui.addobservation.plus.NestActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

import app.adapters.SpeciesNumberCallbacks;
import app.version.ServiceCallbacks;
import logging.AppLog;
import reporting.ErrorReporter;

public class DetailShortcutFragment extends Fragment {

    /**
     * Inflated in onCreateView; every lookup by tag and the table rebuild go through it, so
     * setButtons and updateButtonHighlights need onCreateView to have run.
     */
    public View rootView;
    /**
     * Loaded in onCreateView and passed to ObservationUtils.buildUniqueId whenever
     * applySelectedDetail inserts detail rows.
     */
    public SharedPreferences prefs;
    public static final int INITIAL_COUNT = 0;
    /**
     * Supplies the observation id, form id, species count and selected species, and is told when a
     * detail is chosen or another activity opens; it stays null when the cast in onAttach fails.
     */
    public SpeciesNumberCallbacks listener;
    public Boolean ignoreShownFlag = false;
    /**
     * True when hosted by TwoPanelsActivity; the ignore shortcut is then hidden whatever
     * showIgnore says.
     */
    public Boolean fromTwoPanels = false;
    /**
     * Set by buildButtonsFromJson when a "config" or "ic_plus_code18" entry carries show_ignore 1;
     * nothing here sets it back to false, so it stays true across rebuilds.
     */
    public Boolean showIgnore = false;
    /**
     * Taken from the listener rather than from the fragment host, and used as the context for
     * sessions, inflating and every new view.
     */
    public Activity activity = null;
    /**
     * Key of the last tapped code button, or of the single button picked by auto-select;
     * applySelectedDetail does nothing while it is empty.
     */
    public String selectedButton = "";
    /**
     * Maps a button key to a SimpleEntry of its atlas code and its buttons-per-row count, in
     * display order, with "ic_plus_trash" last; replaced only by a build that finds at least one
     * button.
     */
    public LinkedHashMap buttonMap = new LinkedHashMap<>();
    /**
     * Maps the integer part of each button's order to its key; the TreeMap keeps it sorted, and
     * two buttons sharing an integer order leave only the one read last.
     */
    public TreeMap orderMap = new TreeMap<>();
    /**
     * Used to look up field protocols only while universalId is empty.
     */
    public Long formId;
    /**
     * When true and the protocol yields a single button, that button is chosen at once and the
     * table is not redrawn.
     */
    public boolean autoSelect = false;
    /**
     * A non-empty value makes setButtons read the buttons from the project matching it and
     * websiteId instead of from the form.
     */
    public String universalId = "";
    public int websiteId = 0;
    public final ErrorReporter errorLogger = ErrorReporter.getInstance();
    public LinearLayout popupLayout;
    public PopupWindow popupWindow;
    /**
     * The popup, its layout and this compass are created afresh each time a build draws the
     * direction button; updateDetailButtons carries the chosen angle over to the new compass.
     */
    public DirectionView directionView;

    /**
     * True once an angle is picked in the compass or a "direction" module exists for the
     * observation; it disables codes 13 and 18 and the nest button and darkens the direction
     * button. Nothing here sets it back to false.
     */
    public boolean hasDirection = false;
    /**
     * Key matching the observation's stored atlas code, set by refreshFromObservation; a value of
     * code13, code18 or nest makes buildButtonKeys disable the direction button.
     */
    public String currentButton = "";

    /**
     * Used when the system recreates the fragment; formId then stays null and universalId empty,
     * so setButtons builds no buttons.
     */
    public DetailShortcutFragment() {
    }
    /*
     ## idForm : identifiant du protocole
     ## auto_select : le bouton est sélectionné automatiquement s'il est unique
    */
    public DetailShortcutFragment(Long idForm, boolean auto_select) {
        super();
        formId = idForm;
        autoSelect = auto_select;
    }

    /**
     * Selects the project path in setButtons; formId stays null, so the project alone supplies the
     * buttons.
     */
    public DetailShortcutFragment(String idUniversal, int idWebsite) {
        super();
        universalId = idUniversal;
        websiteId = idWebsite;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Inside TwoPanelsActivity the callbacks are served by that activity's detailFragment as
        // read at attach time; elsewhere the host itself must implement SpeciesNumberCallbacks,
        // and a failed cast is logged and leaves listener null.
        try {
            if (context instanceof TwoPanelsActivity) {
                listener = ((TwoPanelsActivity) context).detailFragment;
                fromTwoPanels = true;
            } else {
                listener = (SpeciesNumberCallbacks) context;
            }
            // activity comes from the listener, so it stays null whenever the listener does.
            if (listener != null) {
                activity = listener.getCurrentActivity();
            }

        } catch (final Exception e) {
            AppLog.d("Drareren", "Unable to attach detailShortCutListener " + e);
            errorLogger.recordException(e);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        rootView = inflater.inflate(R.layout.activity_detail_shortcut_fragment, container, false);

        // Buttons are built before the ignore check below because building is what sets showIgnore
        // from the protocol JSON.
        setButtons(buildButtonKeys(), false);

        // Darkens the comment and additional-info buttons when the observation already holds that
        // data.
        if (listener != null) {
            updateButtonHighlights(listener.getObservationId());
        }
        // The ignore shortcut tells the listener another activity is starting, then opens the
        // detail editor for the current observation and species group with EXTRA_KEY_IGNORE set.
        if (!fromTwoPanels && showIgnore){
            View ignore = rootView.findViewById(R.id.detail_shortcut_fragment_ignore);
            ignore.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onOtherActivityCreated();
                            Intent addEditObervationDetailIntent = new Intent(getActivity(), DetailAddActivityV2.class);
                            addEditObervationDetailIntent.putExtra("OBSERVATION_ID", listener.getObservationId());
                            addEditObervationDetailIntent.putExtra("FORM_ID", listener.getFormId());
                            addEditObervationDetailIntent.putExtra("TAXONOMIC_ID", ObservationUtils.getTaxoGroupIdOfSpecie(activity, listener.getCurrentSelectedSpecies()));
                            addEditObervationDetailIntent.putExtra("EXTRA_KEY_IGNORE", true);
                            startActivity(addEditObervationDetailIntent);

                        }
                    }
            );
        }else{
            // Hidden in two-panel mode or when no protocol entry asked for it.
            rootView.findViewById(R.id.detail_shortcut_fragment_ignore).setVisibility(View.GONE);
        }

        return rootView;
    }

    /*
    ## setButton,
    ## configBkeys contient les clés des boutons affichés désactivés
    */
    public final void setButtons(ArrayList configBkeys, boolean codeWithoutX) {
        // A non-empty universalId wins over formId; with neither set, the table and buttonMap are
        // left as they are.
        if (!universalId.equals("")) {
            DaoSession daoSession = null;
            Project currentProject = null;
            try {
                // The session is released in finally on every path; false is passed on read-only
                // paths like this one and true where the code writes.
                daoSession = DaoSessionHelper.openSession(activity, false);
                QueryBuilder<Project> projectQueryBuilder = daoSession.getProjectDao().queryBuilder();
                projectQueryBuilder.where(ProjectDao.Properties.Id_universal.eq(universalId), ProjectDao.Properties.Id_website.eq(websiteId));
                currentProject = projectQueryBuilder.unique();

                if (currentProject != null) {
                    try {
                        String strJson = currentProject.getJson_data();
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode rootNode = mapper.readTree(strJson);
                        JsonNode buttonsNode = rootNode.get("buttons");
                        if (buttonsNode != null) {
                            // In a project the "buttons" value is a JSON string that is parsed a
                            // second time; an empty string leaves the buttons unbuilt.
                            String buttons_json = buttonsNode.textValue();
                            if (!buttons_json.equals("")) {
                                JsonNode buttons = mapper.readTree(buttons_json);
                                buildButtonsFromJson(buttons, configBkeys, codeWithoutX);
                            }
                        }
                    } catch (Exception e) {
                        errorLogger.recordException(e);
                    }
                }

            } catch (final Exception e) {
                AppLog.d("Drareren", "Error setButtons:" + e.getMessage());
                errorLogger.recordException(e);
            } finally {
                DaoSessionHelper.release();
            }
        } else if (formId != null) {
            // Only the first field protocol of the form is read, and its "buttons" value is
            // already a JSON object; a form without protocols builds nothing.
            List<FieldProtocol> lstFieldproto = ObservationSaver.listFieldProtocols(activity, formId);
            if (lstFieldproto.size() > 0) {
                try {
                    String strJson = lstFieldproto.get(0).getJson_data();
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode rootNode = mapper.readTree(strJson);
                    JsonNode buttons = rootNode.get("buttons");
                    buildButtonsFromJson(buttons, configBkeys, codeWithoutX);
                } catch (Exception e) {
                    AppLog.d("Drareren", "Error setting buttons formId(" + formId + "):" + e.getMessage());
                    errorLogger.recordException(e);
                }
            }
        }
    }

    /**
     * Returns early, keeping the old table, buttonMap and orderMap, when the node is missing or
     * has no entries.
     */
    public final void buildButtonsFromJson(JsonNode buttons, ArrayList configBkeys, boolean codeWithoutX) {

        if (buttons == null || buttons.size() <= 0) {
            return;
        }
        int currentCount = 1;
        HashMap buttonMapFromProject = new HashMap();
        // Entries are visited in their JSON order; display order comes from orderMap afterwards.
        Iterator<String> keysIt = buttons.fieldNames();
        double dbl_order;
        double max = 0;
        orderMap = new TreeMap<Integer, String>();
        /*
        ## let's decompose json buttons object
        */
        while (keysIt.hasNext()) {
            String key = keysIt.next();
            JsonNode bKey = buttons.get(key); //    obtain button node
            /*
            ## let's append only "ic_plus_code*" buttons
            ## or straight buttons
            */
            if (key.startsWith("ic_plus_code") || key.equals("ic_plus_guest_code0") || key.equals("ic_plus_direction") || key.equals("ic_plus_comment_small")
                    || key.equals("ic_plus_additional_info") || key.equals("ic_plus_family") || key.equals("ic_plus_nest"))
                //    of the "ic_plus_guest_code*" buttons only "ic_plus_guest_code0" is kept
            {
                // With codeWithoutX, code4 and code6 are stored under their "_without_x2" keys,
                // which also name the drawables shown for them.
                if (codeWithoutX) {
                    if (key.equals("ic_plus_code4")) {
                        key = "ic_plus_code4_without_x2";
                    }
                    if (key.equals("ic_plus_code6")) {
                        key = "ic_plus_code6_without_x2";
                    }
                }
                // Each kept entry must carry atlas_code and order; a missing one makes get return
                // null, the exception leaves this method and setButtons logs it, so nothing
                // further is built.
                int atlas_code = bKey.get("atlas_code").asInt();
                if (bKey.get("order").asDouble() > max) {
                    max = bKey.get("order").asDouble();
                }
                // Example: order 3.4 gives sort position 3 and a fraction of 0.3999...; times ten
                // that is 3.999..., which Math.round turns into 4 buttons for the row.
                dbl_order = bKey.get("order").asDouble();
                int order = (int) bKey.get("order").asDouble();
                dbl_order -= order;
                dbl_order *= 10;
                // the decimal part of the order gives the number of buttons of the line, rounded
                dbl_order = Math.round(dbl_order);

                orderMap.put(order, key);
                buttonMapFromProject.put(key, new AbstractMap.SimpleEntry<>(atlas_code, (int) dbl_order));
            }
            // show_ignore is checked on every entry named config or ic_plus_code18, whether or not
            // the entry became a button.
            if ((key.equals("config") || key.equals("ic_plus_code18")) && bKey.get("show_ignore") != null && bKey.get("show_ignore").asInt() == 1){
                showIgnore = true;
            }
        }

        // No usable button leaves buttonMap and the table from the previous build in place,
        // although orderMap was already cleared.
        if(buttonMapFromProject.size() <=0){
            return;
        }
        // Filled in orderMap's ascending order, so LinkedHashMap iteration yields the display
        // order.
        buttonMap = new LinkedHashMap();
        /*
        ## boutons triés suivant leur ordre
        */
        for (Iterator it = orderMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry pair = (Map.Entry) it.next();
            String val = (String) pair.getValue();
            buttonMap.put(val, buttonMapFromProject.get(val));
        }
        /*
        ## ajout du bouton delete
        */
        buttonMap.put("ic_plus_trash", new AbstractMap.SimpleEntry<>(0, 5));

        // Row sizes go into countArray from index 1 and index 0 stays null, so at most five rows
        // fit. A row's size is the per-row count of its first button, and a new row starts once
        // that many buttons have been counted.
        Integer[] countArray = new Integer[6];
        int total = 0;
        int totalLigne = 0;
        int order = 0;
        boolean addLigne = true;

        // Example: buttons with counts 3, 3, 3, 2, 2 followed by trash (5) give rows of 3, 2 and
        // 5, stored at indices 1 to 3.
        for (Iterator it = buttonMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry pair = (Map.Entry) it.next();
            if (addLigne) {
                order = (Integer) ((Map.Entry) pair.getValue()).getValue();
                totalLigne += 1;
                countArray[totalLigne] = order;
                currentCount = 1;
                addLigne = false;
            }
            if (currentCount == order) {
                addLigne = true;
            }
            currentCount += 1;
        }

        //#### it means only one button => this is auto detail
        if (buttonMap.size() == 2 && autoSelect) {
            // buttonMap then holds the one button plus trash, and the first entry is that button;
            // the listener is told at once and the method returns before touching the table.
            selectedButton = (String) ((Map.Entry) buttonMap.entrySet().iterator().next()).getKey();
            listener.onSelectedBtDetail(false);
            return;
        }
        /**
         * create header button rows and buttons
         */
        TableLayout table = rootView.findViewById(R.id.tl_detail);
        // Old rows are dropped only here, after auto-select has been ruled out.
        table.removeAllViews();

        // total is the number of rows found above.
        for (int i = 0; i < countArray.length; i++) {
            if (countArray[i] != null) {
                total++;
            }
        }
        // cursor is the running end index of the current row and skipOrder the index of the last
        // placed button, so each row takes buttonMap indices skipOrder+1 to cursor-1. With rows 3,
        // 2, 5 the rows get indices 0-2, 3-4 and 5.
        int cursor = 0;
        int skipOrder = -1;
        for (int i = 1; i <= total; i++) {
            TableRow ligne = new TableRow(activity);
            /* TableLayout.LayoutParams*/
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
            ligne.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            ligne.setLayoutParams(lp);
            cursor += countArray[i];
            currentCount = 0;
            /* set Buttons */
            for (Iterator it = buttonMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry pair = (Map.Entry) it.next();
                if (currentCount > skipOrder && currentCount < cursor) {
                    ImageView iconButton = new ImageView(activity);
                    iconButton.setTag(pair.getKey());
                    // the drawable is named after the button key
                    int resID = getResources().getIdentifier((String) pair.getKey(), "drawable", activity.getPackageName());
                    iconButton.setImageResource(resID);
                    /* TableRow.LayoutParams*/
                    TableRow.LayoutParams lp2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
                    // Each cell gets weight 20 (100/5), so five cells share a row's width equally.
                    lp2.weight = 100 / (float) 5;
                    lp2.setMargins(10, 10, 10, 10);
                    // check if the button is readonly
                    Boolean codeDefaultFound = configBkeys.contains(pair.getKey());
                    // The direction, comment and additional-info buttons get the active
                    // background; direction is darkened instead once hasDirection is true.
                    if (((String) pair.getKey()).equals("ic_plus_direction") || ((String) pair.getKey()).equals("ic_plus_comment_small") || ((String) pair.getKey()).equals("ic_plus_additional_info")) {
                        if (((String) pair.getKey()).equals("ic_plus_direction") && hasDirection) {
                            iconButton.setBackgroundResource(R.drawable.btn_default_normal_holo_dark);
                        }else {
                            iconButton.setBackgroundResource(R.drawable.ic_button_active_background);
                        }
                    } else {
                        iconButton.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
                    }
                    iconButton.setLayoutParams(lp2);
                    /* hide the delete button */
                    if(((String) pair.getKey()).equals("ic_plus_trash")){
                        // Kept in the row as an invisible cell so the layout does not shift;
                        // refreshFromObservation makes it visible.
                        iconButton.setVisibility(View.INVISIBLE);
                    }

                    ligne.addView(iconButton);
                    if (codeDefaultFound) {
                        // Alpha 100 out of 255 dims the icon to show it cannot be used.
                        iconButton.setImageAlpha(100);
                        iconButton.setEnabled(false);
                    } else {
                        // Tap and long press both call onPlusButtonClicked with the key taken from
                        // the view's tag.
                        iconButton.setOnClickListener(new ViewClickListener(this));
                        iconButton.setOnLongClickListener(new LongClickListener(this));
                    }
                    if (((String) pair.getKey()).equals("ic_plus_direction")) {
                        // The compass popup is built for the direction button only, and each build
                        // replaces the previous popup and compass.
                        popupLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.popup_direction, null);
                        directionView = new DirectionView(activity);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        directionView.setLayoutParams(params);
                        directionView.setImageResource(R.drawable.compass_circle);
                        // Every change of angle is reported to the host and marks the direction button.
                        directionView.setDirectionListener(new ServiceCallbacks(this, 5));

                        popupLayout.addView(directionView);
                        // The last argument makes the popup focusable, so it takes input while
                        // shown; closing it runs PopupDismissListener, which saves the angle.
                        popupWindow = new PopupWindow(popupLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                        popupWindow.setTouchable(true);
                        popupWindow.setBackgroundDrawable(new ColorDrawable());
                        popupWindow.setOnDismissListener(new PopupDismissListener(this));
                        // Pressing opens the compass below the button, shifted up 60 pixels;
                        // releasing fires the click, which saves the count. Every event is also
                        // passed to the view itself and the listener returns true, consuming it.
                        iconButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        popupWindow.showAsDropDown(v, 0,-60);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        v.performClick();
                                        break;
                                    default:
                                        break;
                                }
                                v.onTouchEvent(event);
                                return true;
                            }
                        });
                    }
                    // Remembers the last placed index so the next row starts after it.
                    skipOrder = currentCount;
                }
                currentCount++;
            }

            if (i == total) {
                // last ligne so we complete empty space with empty(expected)
                // we need a complete table for spacing
                int nbCellsToAdd = 0;
                // One row pads to 4 minus the entry count, e.g. two buttons plus trash give 4 - 3
                // = 1 cell. Otherwise it is 5 * (rows - 1) minus (entries - 4); rows 3, 2, 5 over
                // six entries give 5 * 2 - 2 = 8. A negative result adds nothing.
                if (i == 1){
                    nbCellsToAdd = 4 - buttonMap.size();
                }else{
                    nbCellsToAdd = (5 * (i - 1)) - (buttonMap.size() - 4);
                }

                for (int f = 0; f < nbCellsToAdd; f++) {
                    ImageView iconButton = new ImageView(activity);
                    iconButton.setVisibility(View.INVISIBLE);
                    TableRow.LayoutParams lp2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
                    lp2.weight = 100 / (float) 5;
                    lp2.setMargins(5, 5, 5, 5);
                    iconButton.setBackgroundResource(R.color.backgroundMenu);
                    iconButton.setImageResource(R.color.common_google_signin_btn_text_dark_disabled);
                    iconButton.setLayoutParams(lp2);
                    ligne.addView(iconButton);
                }
            }

            table.addView(ligne);
        }
    }

    public final void onPlusButtonClicked(String btSpecies){

        // Count and id are read once before any branch; the nest branch uses both.
        final int speciesNumber = listener.getSpeciesNumber();
        final long observationId = listener.getObservationId();
        // The direction button only saves the count here; the angle is saved when the compass
        // popup closes.
        if (btSpecies.equals("ic_plus_direction")) {
            saveSpeciesQuantity();
        } else if (btSpecies.equals("ic_plus_comment_small")) {
            listener.onOtherActivityCreated();
            Intent addEditObservationCommentIntent = new Intent(activity, CommentActivity.class);
            addEditObservationCommentIntent.putExtra("OBSERVATION_ID", listener.getObservationId());
            addEditObservationCommentIntent.putExtra("IS_UPDATE", true);
            addEditObservationCommentIntent.putExtra("FORM_ID", listener.getFormId());
            startActivityForResult(addEditObservationCommentIntent, 311);
            saveSpeciesQuantity();
        } else if (btSpecies.equals("ic_plus_additional_info")){
            listener.onOtherActivityCreated();
            Intent addAdditionalInfoIntent = new Intent(activity, AdditionalInformation.class);
            addAdditionalInfoIntent.putExtra("OBSERVATION_ID", listener.getObservationId());
            addAdditionalInfoIntent.putExtra("IS_UPDATE", true);
            addAdditionalInfoIntent.putExtra("FORM_ID", listener.getFormId());
            addAdditionalInfoIntent.putExtra("TAXONOMIC_ID", ObservationUtils.getTaxoGroupIdOfSpecie(activity, listener.getCurrentSelectedSpecies()));
            // Request 317 makes onActivityResult refresh the additional-info button's background.
            startActivityForResult(addAdditionalInfoIntent, 317);
            saveSpeciesQuantity();
        } else if (btSpecies.equals("ic_plus_family")) {
            listener.onOtherActivityCreated();
            Intent addObservationV2Intent = new Intent(activity, DetailAddActivityV2.class);
            addObservationV2Intent.putExtra("OBSERVATION_ID", listener.getObservationId());
            addObservationV2Intent.putExtra("IS_UPDATE", false);
            addObservationV2Intent.putExtra("FORM_ID", listener.getFormId());
            addObservationV2Intent.putExtra("TAXONOMIC_ID", ObservationUtils.getTaxoGroupIdOfSpecie(activity, listener.getCurrentSelectedSpecies()));
            // Request 200 makes onActivityResult report the added detail and the selection to the
            // listener.
            startActivityForResult(addObservationV2Intent, 200);
            saveSpeciesQuantity();
        } else if (btSpecies.equals("ic_plus_nest")){
            // A count of exactly one stores the nest button's atlas code and a "colony" module
            // {"nests":"1"} directly; any other count opens the nest screen instead.
            if (speciesNumber == 1) {
                // store the nests count
                try {
                    final DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
                    Observation observation = daoSession.getObservationDao().load(observationId);
                    int val = (int) ((Map.Entry) buttonMap.get(btSpecies)).getKey();
                    observation.setAtlas_code(val);
                    observation.update();
                    /*
                    ## we store detail nests
                    */
                    JSONObject jsonDataObject = new JSONObject();
                    jsonDataObject.put("nests", String.valueOf(speciesNumber));
                    String strJson = jsonDataObject.toString();
                    AbstractDao<Module, Long> modulesDao = daoSession.getModuleDao();
                    Module mod = new Module();
                    QueryBuilder<Module> queryBuilder = modulesDao.queryBuilder();
                    queryBuilder.where(ModuleDao.Properties.Module_name.eq("colony"), ModuleDao.Properties.Id_observation.eq(observationId));
                    List<Module> lstModules = queryBuilder.list();
                    // Reuses the observation's existing colony module so insertOrReplace
                    // overwrites it rather than adding a second one.
                    if (!lstModules.isEmpty()) {
                        mod = lstModules.get(0);
                    }

                    mod.setId_observation(observationId);
                    mod.setModule_name("colony");
                    mod.setJson(strJson.equals("") ? "[]" : strJson);
                    modulesDao.insertOrReplace(mod);
                } catch (Exception e) {
                    AppLog.d("Drareren", "Error applySelectedBtDetail setQuantity ic_plus_nest:" + e.getMessage());
                    errorLogger.recordException(e);
                } finally {
                    DaoSessionHelper.release();
                }
                saveSpeciesQuantity();
                listener.onSelectedBtDetail(false);
            } else {
                // selectedButton is set on this path only before the nest screen opens; the direct
                // nest path above leaves it unchanged.
                selectedButton = btSpecies;
                listener.onOtherActivityCreated();
                Intent addEditObservationNestIntent = new Intent(activity, NestActivity.class);
                addEditObservationNestIntent.putExtra("OBSERVATION_ID", observationId);
                addEditObservationNestIntent.putExtra("IS_UPDATE", true);
                addEditObservationNestIntent.putExtra("FORM_ID", listener.getFormId());
                addEditObservationNestIntent.putExtra("TAXONOMIC_ID", ObservationUtils.getTaxoGroupIdOfSpecie(activity, listener.getCurrentSelectedSpecies()));
                startActivityForResult(addEditObservationNestIntent, 316);
                saveSpeciesQuantity();
            }
        } else {
            // Activity.runOnUiThread runs at once when already on the UI thread, as from a tap, so
            // the buttons are rebuilt with the "_without_x2" keys before the atlas-code lookup
            // below.
            activity.runOnUiThread(new UiUpdateRunnable(this,true));
            boolean openTabDetail = false;
            switch (btSpecies) {
                case "ic_plus_code6":
                case "ic_plus_code4":
                    // The test holds for any positive count, so 3 becomes 6; zero and negative
                    // counts are left as they are.
                    if (speciesNumber < (2 * speciesNumber)) {
                        listener.setSpeciesNumber(2 * speciesNumber);
                    }
                    break;
                case "ic_plus_trash":
                    // Only the trash button asks the listener to open the detail tab.
                    openTabDetail = true;
                    break;
                default:
                    break;
            }

            try {
                final DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
                Observation observation = daoSession.getObservationDao().load(observationId);
                // The refresh above may have renamed the pair and family keys to "_without_x2". A
                // key missing from buttonMap throws here and is only logged.
                int val = (int) ((Map.Entry) buttonMap.get(buttonMap.containsKey(btSpecies) ? btSpecies : btSpecies + "_without_x2")).getKey();
                observation.setAtlas_code(val);
                observation.update();
            } catch (Exception e) {
                AppLog.d("Drareren", "Error applySelectedBtDetail setQuantity else:" + e.getMessage());
                errorLogger.recordException(e);
            } finally {
                DaoSessionHelper.release();
            }

            // Stored for applySelectedDetail, which strips the "_without_x2" suffix again.
            selectedButton = btSpecies;

            saveSpeciesQuantity();
            /*
            ## we select the detail tab
            */
            listener.onSelectedBtDetail(openTabDetail);
        }
    }

    /**
     * Collects the keys that setButtons draws disabled. Three or more individuals disable codes 8,
     * 10 and 16; a stored direction disables codes 13 and 18 and the nest button; a current button
     * of code13, code18 or nest disables the direction button, so the two choices exclude each
     * other. With no listener the list is empty.
     */
    public final ArrayList buildButtonKeys(){
        ArrayList buttonKeys = new ArrayList<>();
        if (listener != null) {
            if (listener.getSpeciesNumber() > 2) {//8,10,16
                buttonKeys.add("ic_plus_code8");
                buttonKeys.add("ic_plus_code10");
                buttonKeys.add("ic_plus_code16");
            }
            /*
            ## buttons disabled once a direction is stored
            */
            if(hasDirection){
                buttonKeys.add("ic_plus_code13");
                buttonKeys.add("ic_plus_code18");
                buttonKeys.add("ic_plus_nest");
            }

            switch (currentButton){
                case "ic_plus_code13":
                case "ic_plus_code18":
                case "ic_plus_nest":
                    buttonKeys.add("ic_plus_direction");
            }

        }

        return buttonKeys;
    }

    /**
     * True when any "custom_fields" module belongs to the observation; a failure is logged and
     * reads as false.
     */
    public final boolean hasDetailFamily(long observationId){
        try {
            final DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
            AbstractDao<Module, Long> modulesDao = daoSession.getModuleDao();
            QueryBuilder<Module> queryBuilder = modulesDao.queryBuilder();
            queryBuilder.where(ModuleDao.Properties.Module_name.eq("custom_fields"), ModuleDao.Properties.Id_observation.eq(observationId));
            List<Module> lstModules = queryBuilder.list();
            if (lstModules.size() > 0){
                return true;
            }
        } catch (Exception e) {
            AppLog.d("Drareren", "Error hasDetailFamily:" + e.getMessage());
            errorLogger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

        return false;
    }

    /**
     * Either remark field being non-null counts, even an empty string; an observation that does
     * not load throws inside the try and reads as false.
     */
    public final boolean hasComment(long observationId) {
        try {
            final DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
            Observation observation = daoSession.getObservationDao().load(observationId);
            if (observation.getRemark() != null || observation.getProtected_remark() != null) {
                return true;
            }
        } catch (Exception e) {
            AppLog.d("Drareren", "Error hasComment:" + e.getMessage());
            errorLogger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

        return false;
    }

    /**
     * The argument is looked up as an observation id. No details give false and three or more give
     * true. With one or two, any age, condition or flower maturity other than "U" gives true;
     * otherwise it is true only if the male or female quantities sum above zero. A single
     * "U"-gender detail with all "U" fields gives false; one female detail of quantity 2 gives
     * true.
     */
    public final boolean hasObservationDetails(long observationDetailId) {
        try {
            final DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
            Observation observation = daoSession.getObservationDao().load(observationDetailId);
            if (observation.getAtlas_code() != null) {
                int code = observation.getAtlas_code();
            }
            QueryBuilder<ObservationDetail> qbObservationDetail = daoSession.getObservationDetailDao().queryBuilder();
            qbObservationDetail.where(ObservationDetailDao.Properties.Id_observation.eq(observationDetailId));
            List<ObservationDetail> lstObservationDetail = qbObservationDetail.list();
            if (lstObservationDetail.size() == 0) {
                return false;
            }
            //## more than two details: details were entered
            if (lstObservationDetail.size() > 2){
                return true;
            }
            String gender;
            int nbFemale = 0;
            int nbMale = 0;
            for (int i = 0; i < lstObservationDetail.size(); i++) {
                gender = lstObservationDetail.get(i).getGender();
                // A null gender, age, condition or flower maturity throws, and the catch reports
                // false.
                if (gender.equals("M")){
                    nbMale += lstObservationDetail.get(i).getQuantity();
                }
                if (gender.equals("F")){
                    nbFemale += lstObservationDetail.get(i).getQuantity();
                }
                if (!lstObservationDetail.get(i).getAge().equals("U") || !lstObservationDetail.get(i).getCondition().equals("U") || !lstObservationDetail.get(i).getFlowermaturity().equals("U")) {
                    return true;
                }
            }
            if (nbFemale <= 0 && nbMale <= 0){
                return false;
            }

        } catch (Exception e) {
            AppLog.d("Drareren", "Error hasDetailFamily:" + e.getMessage());
            errorLogger.recordException(e);
            return false;
        } finally {
            DaoSessionHelper.release();
        }

        return true;
    }

    //#### set background for comment and additional info buttons
    public final void updateButtonHighlights(long observationId) {
        // Only darkens; the light background is restored in onActivityResult for requests 311 and
        // 317. Buttons absent from the table are skipped.
        View btnComment = rootView.findViewWithTag("ic_plus_comment_small");
        if (btnComment != null) {
            if (hasComment(observationId)) {
                btnComment.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_default_normal_holo_dark));
            }
        }
        //ic_plus_additional_info
        View btnFamily = rootView.findViewWithTag("ic_plus_additional_info");
        if (btnFamily != null) {
            if (hasDetailFamily(observationId)) {
                btnFamily.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_default_normal_holo_dark));
            }
        }
    }

    public final void refreshFromObservation(final Observation observation, final ObservationDetailDao observationDetailDao, ModuleDao moduleDao, boolean codeWithoutX) {
        final QueryBuilder<ObservationDetail> qb2 = observationDetailDao.queryBuilder();
        qb2.where(ObservationDetailDao.Properties.Id_observation.eq(observation.getId()));

        final List<ObservationDetail> observationDetails = qb2.list();
        // Counts detail rows per gender, not their quantities.
        int nbM = 0;
        int nbF = 0;
        if (observationDetails.size() > 0) {
            for (int i = 0; i < observationDetails.size(); i++) {
                if (observationDetails.get(i).getGender().equals("M")) {
                    nbM += 1;
                }
                if (observationDetails.get(i).getGender().equals("F")) {
                    nbF += 1;
                }
            }
        }
        // then iterate and compare with atlas_code
        final int atlas = observation.getAtlas_code() == null ? 0 : observation.getAtlas_code();

        // Atlas code 2 maps to one of three keys: female for exactly one female row and no male,
        // male for the reverse, and the circle key otherwise, e.g. one male and one female row.
        if (atlas == 2) {
            if (nbF == 1 && nbM == 0) {
                currentButton = "ic_plus_code2_female";
            } else if (nbM == 1 && nbF == 0) {
                currentButton = "ic_plus_code2_male";
            } else {
                currentButton = "ic_plus_code2_circle";
            }
        } else {

            // Other codes take the first key in display order with that atlas code. An observation
            // without a code counts as 0, which matches "ic_plus_trash" unless an earlier button
            // also has code 0; with no match currentButton keeps its earlier value.
            for (String code: (Set<String>) buttonMap.keySet()) {
                if((int) ((Map.Entry) buttonMap.get(code)).getKey() ==  atlas ){
                    currentButton = code;
                    break;
                }
            }
        }

        /*
        ## a stored direction module means the direction is set
        */
        QueryBuilder<Module> queryBuilder = moduleDao.queryBuilder();
        queryBuilder.where(ModuleDao.Properties.Module_name.eq("direction"), ModuleDao.Properties.Id_observation.eq(observation.getId()));
        // hasDirection only ever turns true here.
        if (queryBuilder.list().size() > 0) {
            hasDirection = true;
        }

        // Must follow the two settings above: the rebuild reads currentButton and hasDirection to
        // choose the disabled keys, and replaces the views the highlight below looks up.
        updateDetailButtons(codeWithoutX);
        if (!currentButton.equals("")) {
            View curentDetailBtn = rootView.findViewWithTag(currentButton);
            if (curentDetailBtn != null) {
                curentDetailBtn.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_default_normal_holo_dark));
            }
        }
        updateButtonHighlights(observation.getId());
        // The trash view exists only once the buttons are built; a protocol without buttons has
        // none.
        View btnTrash = rootView.findViewWithTag("ic_plus_trash");
        if (btnTrash != null) {
            btnTrash.setVisibility(View.VISIBLE);
        }
    }

    //#### for the selected button key apply consequent updates
    // replaceDetails: if true, replace all observationDetails for this particular observation, else only add them if none are present
    public final void applySelectedDetail(final Observation observation, final DaoSession daoSession, int qty, boolean replaceDetails) {
        // Does nothing until a button was chosen. The caller's session writes the observation and
        // details, while hasObservationDetails opens and releases its own.
        if (!selectedButton.equals("")) {
            int nbMale = 0;
            int nbFemale = 0;
            int nbUnknown = 0;
            boolean hasDetail = false;
            // The pair and family buttons split the count under their "_without_x2" names too.
            String btKey = selectedButton.replace("_without_x2", "");
            // Keys not listed, such as code8, set no counts, so only the atlas code changes unless
            // details already exist.
            switch (btKey) {
                case "ic_plus_code13":
                    nbUnknown = qty;
                    // => unknown
                    break;
                case "ic_plus_code2_female":
                    //#### female
                    nbFemale = qty;
                    break;
                case "ic_plus_code2_male":
                case "ic_plus_code3":
                    nbMale = qty;
                    break;
                case "ic_plus_code4":
                case "ic_plus_code6":
                    //#### double count
                    nbMale = (int) Math.floor(qty / 2);
                    nbFemale = (int) Math.floor(qty / 2);
                    break;
            }
            // The pair and family keys may stand in buttonMap under their "_without_x2" names.
            observation.setAtlas_code((int) ((Map.Entry) buttonMap.get(buttonMap.containsKey(btKey) ? btKey : btKey + "_without_x2")).getKey());
            observation.update();

            hasDetail = hasObservationDetails(observation.getId());
            // Entered when the existing details hold more than defaults or a count is to be
            // written. For example code8 with replaceDetails true on an observation with details
            // deletes them and inserts nothing; with replaceDetails false nothing changes.
            if (hasDetail || nbFemale > 0 || nbMale > 0 || nbUnknown > 0) {
                // update related detail
                final AbstractDao<ObservationDetail, Long> detailsDao = daoSession.getObservationDetailDao();

                if (replaceDetails) {
                    //#### find entries with for that observation
                    final QueryBuilder<ObservationDetail> qb2 = detailsDao.queryBuilder();
                    qb2.where(ObservationDetailDao.Properties.Id_observation.eq(observation.getId()));
                    final List<ObservationDetail> observationDetails = qb2.list();
                    for (int i = 0; i < observationDetails.size(); i++) {
                        detailsDao.delete(observationDetails.get(i));
                    }
                }
                // add obsDetail for the given gender (must set "unknown" values of any required column...)
                // if we're not replacing details, only do it if there are no details whatsoever:
                if (replaceDetails || !hasDetail) {
                    if (nbFemale > 0) {
                        final ObservationDetail obsDetail = new ObservationDetail();
                        obsDetail.setId_observation(observation.getId());
                        obsDetail.setQuantity(nbFemale);
                        obsDetail.setGender("F");
                        obsDetail.setAge("U");
                        obsDetail.setCondition("U");
                        obsDetail.setFlowermaturity("U");
                        obsDetail.setDistance("U");
                        obsDetail.setContact("U");
                        obsDetail.setSection("U");
                        // Each inserted row gets its own id from buildUniqueId using prefs.
                        obsDetail.setId_detail(ObservationUtils.buildUniqueId(prefs));
                        detailsDao.insert(obsDetail);
                    }
                    if (nbMale > 0) {
                        final ObservationDetail obsDetail = new ObservationDetail();
                        obsDetail.setId_observation(observation.getId());
                        obsDetail.setQuantity(nbMale);
                        obsDetail.setGender("M");
                        obsDetail.setAge("U");
                        obsDetail.setCondition("U");
                        obsDetail.setFlowermaturity("U");
                        obsDetail.setDistance("U");
                        obsDetail.setContact("U");
                        obsDetail.setSection("U");
                        obsDetail.setId_detail(ObservationUtils.buildUniqueId(prefs));
                        detailsDao.insert(obsDetail);
                    }
                    if (nbUnknown > 0) {
                        final ObservationDetail obsDetail = new ObservationDetail();
                        obsDetail.setId_observation(observation.getId());
                        obsDetail.setQuantity(nbUnknown);
                        obsDetail.setGender("U");
                        // Unknown-gender rows from code13 are stored with age "PULL"; every other
                        // column gets "U".
                        obsDetail.setAge("PULL");
                        obsDetail.setCondition("U");
                        obsDetail.setFlowermaturity("U");
                        obsDetail.setDistance("U");
                        obsDetail.setContact("U");
                        obsDetail.setSection("U");
                        obsDetail.setId_detail(ObservationUtils.buildUniqueId(prefs));
                        detailsDao.insert(obsDetail);
                    }
                }
            }
            // Any button but nest drops the observation's colony modules, so a stored nest count
            // does not outlive a change of code.
            if (!selectedButton.equals("ic_plus_nest")) {
                AbstractDao<Module, Long> modulesDao = daoSession.getModuleDao();
                // if there were nests module stored for the observation remove
                QueryBuilder<Module> queryBuilder = modulesDao.queryBuilder();
                queryBuilder.where(ModuleDao.Properties.Module_name.eq("colony"), ModuleDao.Properties.Id_observation.eq(observation.getId()));
                List<Module> lstModules = queryBuilder.list();
                for (int i = 0; i < lstModules.size(); i++) {
                    modulesDao.delete(lstModules.get(i));
                }
            }
        }
    }

    /**
     * Writes the listener's current count to the stored observation and marks it as an exact
     * value; called after each button action, so a count doubled by code4 or code6 is saved. A
     * failure, such as an id that does not load, is logged and the observation is left unchanged.
     */
    public final void saveSpeciesQuantity(){
        int speciesNumber = listener.getSpeciesNumber();
        long observationId = listener.getObservationId();
        try {
            final DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
            Observation observation = daoSession.getObservationDao().load(observationId);
            observation.setQuantity(speciesNumber);
            observation.setEstimation_code("EXACT_VALUE");
            observation.update();
        } catch (Exception e) {
            AppLog.d("Drareren", "Error applySelectedBtDetail setQuantity:" + e.getMessage());
            errorLogger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    public final void updateDetailButtons(boolean codeWithoutX) {
        // keep the direction chosen in the compass, the buttons are rebuilt below
        int direction = 1000;
        if (directionView != null && directionView.direction != null && directionView.direction != 1000) {
            direction = directionView.direction;
            hasDirection = true;
        }
        setButtons(buildButtonKeys(),codeWithoutX);

        if (direction != 1000) {
            if (directionView != null) {
                directionView.direction = direction;
            }
        }
        if (listener != null) {
            updateButtonHighlights(listener.getObservationId());
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // detail added
        if (requestCode == 200) {
            if (listener != null) {
                listener.onDetailAdded();
            }
            if(listener!=null) {
                listener.onSelectedBtDetail(false);
            }
        }
        // comment
        if (requestCode == 311) {

            // The comment button falls back to the active background when hasComment is false or
            // there is no listener.
            View btnComment = rootView.findViewWithTag("ic_plus_comment_small");
            if (listener != null && hasComment(listener.getObservationId())) {
                btnComment.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_default_normal_holo_dark));
            } else {
                btnComment.setBackgroundResource(R.drawable.ic_button_active_background);
            }
        }
        // additional information
        if (requestCode == 317) {
            View btnFamily = rootView.findViewWithTag("ic_plus_additional_info");
            if (listener != null && hasDetailFamily(listener.getObservationId())) {
                btnFamily.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_default_normal_holo_dark));
            } else {
                btnFamily.setBackgroundResource(R.drawable.ic_button_active_background);
            }
        }
        //## if user is coming from nests activity
        if (requestCode == 316 && listener != null) {
            try {
                final DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
                AbstractDao<Module, Long> modulesDao = daoSession.getModuleDao();
                QueryBuilder<Module> queryBuilder = modulesDao.queryBuilder();
                queryBuilder.where(ModuleDao.Properties.Module_name.eq("colony"), ModuleDao.Properties.Id_observation.eq(listener.getObservationId()));
                List<Module> lstModules = queryBuilder.list();
               if (!lstModules.isEmpty()) {
                   String strJson = lstModules.get(0).getJson();
                   ObjectMapper mapper = new ObjectMapper();
                   JsonNode rootNode = mapper.readTree(strJson);
                   if (!rootNode.has("nests") || rootNode.get("nests").textValue().equals("0")) {
                       activity.runOnUiThread(new UiUpdateRunnable(this,true));
                   }else{
                       listener.onSelectedBtDetail(false);
                   }
               }else{
                   activity.runOnUiThread(new UiUpdateRunnable(this,true));
               }
            } catch (Exception e) {
                AppLog.d("Drareren", "onActivityResult REQUEST_CODE_PLUS_NEST:" + e.getMessage());
                errorLogger.recordException(e);
            } finally {
                DaoSessionHelper.release();
            }
        }
    }

    // refreshes the buttons on the UI thread
    private class UiUpdateRunnable implements Runnable{
        /**
         * Holds the fragment to rebuild and whether code4 and code6 take their "_without_x2" keys.
         */
        DetailShortcutFragment x;
        boolean codeWithoutX = false;
        public UiUpdateRunnable(DetailShortcutFragment x,boolean codeWithoutX){
            this.x = x;
            this.codeWithoutX = codeWithoutX;
        }
        @Override
        public void run() {
            x.updateDetailButtons(codeWithoutX);
        }
    }

    private class LongClickListener implements View.OnLongClickListener{
        DetailShortcutFragment x;
        public LongClickListener(DetailShortcutFragment x){
            this.x = x;
        }
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no tap follows and the button's action
            // runs once.
            x.onPlusButtonClicked((String) v.getTag());
            return true;
        }
    }

    private class PopupDismissListener implements PopupWindow.OnDismissListener{
        DetailShortcutFragment x;
        public PopupDismissListener(DetailShortcutFragment x){
            this.x = x;
        }

        @Override
        public void onDismiss() {
            // A cancelled compass saves nothing and leaves the buttons as they are.
            if (!directionView.isCancelled()){
                double direction = directionView.direction;
                //## save the obs JsonData: the observation's "direction" module, {"degree":"<angle>"}
                try {
                    ModuleDao moduleDao = DaoSessionHelper.openSession(activity, true).getModuleDao();
                    List<Module> modules = moduleDao.queryBuilder().where(ModuleDao.Properties.Module_name.eq("direction"),
                            ModuleDao.Properties.Id_observation.eq(listener.getObservationId())).list();
                    // Reuses the observation's direction module so insertOrReplace updates it
                    // instead of adding a second one; the cast to int drops any fraction, so an
                    // angle of 47 is stored as {"degree":"47"}.
                    Module module = modules.isEmpty() ? new Module() : modules.get(0);
                    module.setId_observation(listener.getObservationId());
                    module.setModule_name("direction");
                    module.setJson(new JSONObject().put("degree", String.valueOf((int) direction)).toString());
                    moduleDao.insertOrReplace(module);
                } catch (Exception e) {
                    errorLogger.recordException(e);
                } finally {
                    DaoSessionHelper.release();
                }
                // Runs even when saving failed; the rebuild sees the compass angle, sets
                // hasDirection, disables codes 13 and 18 and the nest button, and shows code4 and
                // code6 under their plain keys.
                updateDetailButtons(false);
            }
        }

    }

    private class ViewClickListener implements View.OnClickListener{
        DetailShortcutFragment x;
        public ViewClickListener(DetailShortcutFragment x){
            this.x = x;
        }
        @Override
        public void onClick(View v) {
            // The tag holds the button key set when the view was built.
            x.onPlusButtonClicked((String) v.getTag());
        }
    }
}
