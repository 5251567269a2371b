/*
 * Drives the species, count, relation and direction panel of the two-panel observation screen: it
 * hosts a species list, a shortcut list and a detail-shortcut child fragment, plus a search field
 * fed by a custom keyboard, count buttons and relation buttons. Picking a species goes through
 * onSpeciesSelected, which shows the name, hides the search box and updates the map. Saving goes
 * through saveOrConfirmPosition and then onMapPositionSaved, which writes the observation,
 * details, relations and direction and, in insert mode, opens the next observation. Most methods
 * branch on activity.editMode being "update". Every database step opens a session through
 * DaoSessionHelper and releases it in a finally block. onCreate must run before onCreateView, and
 * onCreateView before onCreateOptionsMenu, because each reads fields the previous one assigns.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.adapters.GroupSelectionCallbacks;
import app.adapters.SpeciesNumberCallbacks;
import app.shortcut.ShortcutManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.util.ChoiceMappings;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.MapPositionUtils;
import ch.drareren.naturalist.util.MyKeyboard;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.ShortcutGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import reporting.ErrorReporter;
import logging.AppLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment used for selecting the species and number observed in the
 * two panel layout ({@link TwoPanelsActivity}).
 */
public class TwoPanelsDetailFragment extends Fragment implements SpeciesNumberCallbacks, GroupSelectionCallbacks, AdapterView.OnItemSelectedListener {
    /**
     * Read from the activity extras under "FORM_ID" and 0 when absent; it selects the field
     * protocols and the form's taxonomic group, and is handed to the child fragments and to every
     * save call.
     */
    public Long formId = 0L;
    /**
     * In insert mode this is the observation being filled. After each successful insert it is
     * replaced by the id that saveObservationFromPlus returns. getObservationId returns it unless
     * the edit mode is "update".
     */
    public Long observationId = 0L;
    public TwoPanelsActivity activity;
    public SpecieListFragment speciesFragment;
    /**
     * 0 means no species is chosen, and saveOrConfirmPosition refuses to save in that state.
     * resetInput and onMapPositionSaved put it back to 0 unless the species fragment has
     * skipSpecies set.
     */
    public Long selectedSpeciesId = 0L;
    public String selectedSpeciesName = "";
    public ShortcutFragment shortcutSpecieFragment;
    public DetailShortcutFragment detailFragment;
    /**
     * Last count parsed by changeQuantity, which clamps it at 0 and falls back to 1 when the text
     * is not a number.
     */
    public Integer quantity = 1;
    /**
     * True when the observation's coordinates are exactly the place coordinates. It makes
     * saveOrConfirmPosition copy the place position into the observation and save directly instead
     * of through the map fragment.
     */
    public boolean isPlaceSelected = false;
    /**
     * Assigned in onCreateView only when useSum is true, otherwise it stays null; loadObservation
     * and resetInput touch it only under useSum.
     */
    public ImageButton sumButton = null;
    /**
     * Id, as a string, of the observation picked on the map; "0" means none. In update mode it is
     * parsed as the id of the observation being edited, and in insert mode it is the key into
     * relations.
     */
    public String selectedObsRelation = "0";
    /**
     * Second observation of the pair that updateRelationAndReset links to selectedObsRelation in
     * both directions.
     */
    public String otherObsRelation = "0";
    /**
     * Maps another observation's id (string) to a relation type: "same", "probable", or anything
     * else, which showRelationBox shows as the diff button. loadObservation and onRelationClicked
     * fill it, and onMapPositionSaved writes it out in insert mode and then clears it.
     */
    public final HashMap<String, String> relations = new HashMap<>();
    /**
     * Set from the protocol JSON when "use_sum" is the text "1"; it shows the sum button and turns
     * on the place-matching logic.
     */
    public boolean useSum = false;
    public String protocolName = "";
    /**
     * Holds protocolName when it is non-empty, otherwise stays empty; the shortcut manager uses it
     * to choose groups and to key the last used group.
     */
    public final ArrayList protocolList = new ArrayList();
    public EditText quantityEditText;
    public SharedPreferences preferences;
    public boolean isSimultaneousForm = false;
    public View rootView;
    /**
     * Untyped list of ShortcutGroup. Spinner positions below groups.size() are groups, and
     * positions from groups.size() upward are the group actions.
     */
    public List groups;
    /**
     * Filled in onCreateView with the form's taxonomic group id followed by 0L.
     * setNewSelectedGroup reuses it when it reloads the groups.
     */
    public final ArrayList groupIds = new ArrayList();
    /**
     * Group whose shortcuts the shortcut fragment shows; its id is copied into that fragment's
     * filterKey each time it changes.
     */
    public ShortcutGroup selectedGroup;
    public Spinner shortcutSpinner;
    public MyKeyboard keyboard;
    public EditText searchEditText;
    /**
     * Set on every spinner pick, action rows included, just before the adapter is notified so the
     * rows redraw.
     */
    public int selectedIndex = -1;

    public static final int DEFAULT_STATE = 0;
    public ShortcutManager shortcutManager;
    /**
     * This is the activity's extras bundle, not the fragment's own arguments. onMapPositionSaved
     * writes the new OBSERVATION_ID into it and hands it back to the activity.
     */
    public Bundle arguments;
    public CheckableSpinnerAdapter spinnerAdapter;

    public final ErrorReporter logger = ErrorReporter.getInstance();

    /**
     * Creates and returns a new instance of this class.
     *
     * @return new instance
     */
    public static TwoPanelsDetailFragment newInstance() {
        // The bundle is left empty; onCreateView reads its inputs from activity.extras instead.
        TwoPanelsDetailFragment instance = new TwoPanelsDetailFragment();
        Bundle bundle = new Bundle();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView and most handlers use this field without a null check, so it has to be set
        // here first.
        activity = (TwoPanelsActivity) getActivity();
        if (activity != null) {
            // The system keyboard is kept hidden because the search field is typed through the
            // custom MyKeyboard wired in onCreateView.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tell the fragment that it needs to populate the options menu
        setHasOptionsMenu(true);

        // Get preferences
        Context context = requireContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Without extras, formId and observationId keep their default of 0 and the form is not a
        // simultaneous form.
        arguments = activity.extras;
        if (arguments != null) {
            formId = arguments.getLong("FORM_ID", 0);
            observationId = arguments.getLong("OBSERVATION_ID");
            isSimultaneousForm = arguments.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
        }

        // Only the first field protocol of the form is used, both for the protocol name and for
        // the "use_sum" flag.
        List<FieldProtocol> result = ObservationSaver.listFieldProtocols(activity, formId);
        if(!result.isEmpty()) {
            try {
                protocolName = result.get(0).getProtocol_name();
                JsonNode childDomains = new ObjectMapper().readTree(result.get(0).getJson_data());
                // When "use_sum" is missing, or its text is anything other than "1", useSum stays
                // false; parse errors are logged and the defaults are kept.
                useSum = childDomains.get("use_sum").textValue().equals("1");
            } catch (Exception ex) {
                logger.log(Objects.requireNonNull(ex.getMessage()));
            }
        }

        // Get taxoGroupId from the form
        Long selectedTaxoGroupId = 1L;
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, false);

            selectedTaxoGroupId = daoSession.getFormDao().load(formId).getId_taxo_group();
        } catch (Exception ex) {
            AppLog.d("FieldApp", "Error get taxo:" + ex.getMessage());
            logger.recordException(ex);
        } finally {
            // Each openSession in this class is paired with a release in a finally block, so the
            // session is released whether the load succeeds or throws.
            DaoSessionHelper.release();
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The species list starts with an empty filter and is restricted to the form's taxonomic
        // group.
        speciesFragment = new SpecieListFragment();
        speciesFragment.taxonomicType = selectedTaxoGroupId;
        speciesFragment.filter = "";
        transaction.replace(R.id.inner_specie_fragment, speciesFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();

        shortcutManager = new ShortcutManager(1);
        // The form's group comes first and 0L second; both ids are passed to the shortcut manager
        // together with the protocol list.
        groupIds.add(selectedTaxoGroupId);
        groupIds.add(0L);

        if (!protocolName.equals("")) {
            protocolList.add(protocolName);
        }
        groups = shortcutManager.getShortcutGroups(groupIds, activity, false, protocolList);

        // Restores the group last used for this protocol from preferences. It may return null, in
        // which case the shortcut fragment keeps its default filter.
        selectedGroup = shortcutManager.findLastUsedGroup(preferences, (ArrayList) groups, protocolName);

        transaction = getChildFragmentManager().beginTransaction();
        shortcutSpecieFragment = new ShortcutFragment();
        // The protocol id is passed only for a real form, that is, when formId is not 0.
        if (formId != 0) {
            shortcutSpecieFragment.protocolId = formId;
        }
        if (selectedGroup != null) {
            shortcutSpecieFragment.filterKey = selectedGroup.id;
        }
        transaction.replace(R.id.shortcut_specie_fragment, shortcutSpecieFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();

        transaction = getChildFragmentManager().beginTransaction();
        detailFragment = new DetailShortcutFragment(formId, false);
        transaction.replace(R.id.detail_twoPanels_shortcut_fragment, detailFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();

        // The view is inflated after the child transactions are committed. Commits run
        // asynchronously, so the container ids exist by the time the child fragments attach.
        rootView = inflater.inflate(R.layout.fragment_two_panels_detail, container, false);
        // The integer given to each listener class picks which of that class's behaviors runs for
        // the view.
        rootView.findViewById(R.id.close_edit_mode_button).setOnClickListener(new TwoPanelsDetailClickListener(this, 0));
        rootView.findViewById(R.id.cancel_edit_mode_button).setOnClickListener(new TwoPanelsDetailClickListener(this, 1));
        searchEditText = rootView.findViewById(R.id.specie_edittext_search);
        // searchTextWatcher is a field initializer, so it already exists when the fragment is
        // constructed, well before this call.
        searchEditText.addTextChangedListener(this.searchTextWatcher);
        searchEditText.setOnFocusChangeListener(new TwoPanelsFocusListener(this, 0));
        searchEditText.setOnTouchListener(new TwoPanelsTouchListener(this, 0));
        rootView.findViewById(R.id.specie_name_fragment).setOnClickListener(new TwoPanelsDetailClickListener(this, 2));
        rootView.findViewById(R.id.two_panels_number_minus).setOnClickListener(new TwoPanelsClickListener(this, 0));
        rootView.findViewById(R.id.two_panels_number_plus).setOnClickListener(new TwoPanelsClickListener(this, 1));
        quantityEditText = rootView.findViewById(R.id.two_panels_count);
        quantityEditText.setOnFocusChangeListener(new TwoPanelsFocusListener(this, 1));
        ((LinearLayout) rootView.findViewById(R.id.detail_box)).setOnTouchListener(new TwoPanelsTouchListener(this, 1));
        ((ImageView) rootView.findViewById(R.id.relation_diff)).setOnClickListener(new TwoPanelsClickListener(this, 2));
        ((ImageView) rootView.findViewById(R.id.relation_same)).setOnClickListener(new TwoPanelsClickListener(this, 3));
        ((ImageView) rootView.findViewById(R.id.relation_probable)).setOnClickListener(new TwoPanelsClickListener(this, 4));


        if (useSum) {
            sumButton = rootView.findViewById(R.id.two_panels_number_sum);
            sumButton.setVisibility(View.VISIBLE);
            sumButton.setOnClickListener(new TwoPanelsDetailClickListener(this));
        }

        keyboard = rootView.findViewById(R.id.keyboard);
        // Input typed on the custom keyboard goes into the search field through this input
        // connection.
        InputConnection inputConnection = searchEditText.onCreateInputConnection(new EditorInfo());
        keyboard.setInputConnection(inputConnection);
        ImageButton collapseButton = rootView.findViewById(R.id.two_panels_keyboard_collapse);
        collapseButton.setOnClickListener(new AddObservationClickAction(this, collapseButton, 2));

        if (savedInstanceState != null) {
            // The species is restored through onSpeciesSelected with an empty origin, so the name,
            // panels, pane and map update as they would for a non-shortcut pick.
            selectedSpeciesId = savedInstanceState.getLong("currentSelectedSpecies", 0);
            if (selectedSpeciesId != 0) {
                onSpeciesSelected(selectedSpeciesId, "");
            }
            quantity = savedInstanceState.getInt("quantity", 1);
            // The count text is rewritten only when the saved count differs from 1.
            if (quantity != 1) {
                quantityEditText.setText(String.valueOf(quantity));
            }

            detailFragment.selectedButton = savedInstanceState.getString("currentSelectedDetail");
            if (detailFragment.selectedButton != null && !detailFragment.selectedButton.equals("")) {
                // The detail fragment's transaction may not have run yet, so its rootView can
                // still be null; the highlight is then skipped.
                if (detailFragment.rootView != null) {
                    // selectedButton holds the tag of the detail button.
                    ImageView selectedImageView = detailFragment.rootView.findViewWithTag(detailFragment.selectedButton);
                    selectedImageView.setBackground(ContextCompat.getDrawable(detailFragment.activity, R.drawable.btn_default_normal_holo_dark));
                }
            }
        }

        return rootView;
    }

    /**
     * Fills the given spinner with the shortcut groups followed by the group actions.
     *
     * @param spinner the spinner to fill
     */
    public final void populateShortcutSpinner(Spinner spinner) {
        // Builds two parallel lists, one of labels and one of icons, where null means no icon.
        // With 3 groups, rows 0–2 are groups and rows 3 and up are actions, and onItemSelected
        // maps a row back through position − groups.size().
        List<String> strings = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();

        for (ShortcutGroup groupItem : (List<ShortcutGroup>) groups) {
            strings.add(groupItem.name);
            icons.add(null);
        }

        // Adds one row for each index that ChoiceMappings.prefix(4) gives, labeled from its
        // resource. The icon depends on the choice name, and names not listed get no icon.
        for (int i : ChoiceMappings.prefix(4)) {
            strings.add(activity.getResources().getString(ChoiceMappings.shortcutChoiceLabelRes(i)));

            switch (ChoiceMappings.shortcutChoiceName(i)) {
                case "NEW":
                    icons.add(android.R.drawable.ic_menu_add);

                    break;
                case "RENAME":
                    icons.add(android.R.drawable.ic_menu_rotate);

                    break;
                case "SAVE":
                    icons.add(android.R.drawable.ic_menu_save);

                    break;
                case "DELETE":
                    icons.add(android.R.drawable.ic_menu_delete);

                    break;
                default:
                    icons.add(null);
            }
        }

        String[] spinnerList = strings.toArray(new String[strings.size()]);
        int[] icon = new int[icons.size()];
        for (int i = 0; i < icons.size(); ++i) {
            // Boxed null icons become 0, so the adapter gets a plain int array with 0 meaning no
            // drawable.
            icon[i] = icons.get(i) != null ? icons.get(i) : 0;
        }

        spinnerAdapter = new CheckableSpinnerAdapter(this, activity, spinnerList, icon, 1);
        spinnerAdapter.notifyDataSetChanged();
        spinner.setAdapter(spinnerAdapter);
    }

    /**
     * Returns the raw field, without the update-mode switch that getObservationId applies.
     */
    public Long getCurrentObservationId() {
        return observationId;
    }

    /**
     * Appends one JSON object to the JSON array of this observation's "relations" module. When no
     * such module exists, a new one is created holding the one-element array "[json]". Only the
     * first matching module is updated. json must be a single JSON object; when parsing fails the
     * error is logged and the module is left unchanged.
     */
    public final void insertRelationModule(Long observationId, String json, DaoSession daoSession) {
        ModuleDao moduleDao = daoSession.getModuleDao();

        QueryBuilder<Module> queryBuilderModule = moduleDao.queryBuilder();

        queryBuilderModule.where(ModuleDao.Properties.Module_name.eq("relations"), ModuleDao.Properties.Id_observation.eq(observationId));
        List<Module> modules = queryBuilderModule.list();

        if(modules.isEmpty()){
            Module module = new Module();
            module.setId_observation(observationId);
            module.setModule_name("relations");
            module.setJson("[" + json + "]");

            moduleDao.insert(module);
            AppLog.info("FieldApp","Insert new relations module.");
        } else {
            Module module = modules.get(0);
            String newJson = module.getJson();
            try {
                JSONArray jsonArray = new JSONArray(newJson);
                JSONObject parsedJson = new JSONObject(json);
                jsonArray.put(parsedJson);

                module.setJson(jsonArray.toString());
                moduleDao.update(module);
                AppLog.info("FieldApp","Update new relations module.");
            } catch (Exception ex) {
                logger.log(Objects.requireNonNull(ex.getMessage()));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(!groups.isEmpty()) {
            inflater.inflate(R.menu.android_shortcut_menu, menu);
            MenuItem spinnerItem = menu.findItem(R.id.shortcut_spinner);
            shortcutSpinner = (Spinner) spinnerItem.getActionView();
            shortcutSpinner.setOnItemSelectedListener(this);
            // Syncs the shortcut fragment's filter with the restored group before the spinner is
            // filled and selected.
            shortcutSpecieFragment.filterKey = selectedGroup.id;
            populateShortcutSpinner(shortcutSpinner);
            shortcutSpinner.setSelection(findSelectedGroupIndex());
        }
    }

    /**
     * Determines the index of the selected group in the list of available groups.
     */
    public final int findSelectedGroupIndex() {
        // Linear search by group id, returning 0 when nothing matches. For example, with groups of
        // ids [5, 9, 12] and a selected id of 9, it returns 1; with a selected id of 7, it returns
        // 0.
        int i = 0;

        for (ShortcutGroup groupItem : (List<ShortcutGroup>) groups) {
            if (Objects.equals(groupItem.id, selectedGroup.id)) {
                return i;
            }

            ++i;
        }

        return 0;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
        // Rows past the groups are actions; position − groups.size() gives offsets 0 to 3, in the
        // order populateShortcutSpinner appended them.
        if (position >= groups.size()) {
            switch (position - groups.size()) {
                case 0: // New
                    AlertDialog.Builder builderNew = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
                    LayoutInflater inflaterNew = getLayoutInflater();
                    View viewNew = inflaterNew.inflate(R.layout.species_shortcut_group, null);
                    builderNew.setView(viewNew);
                    builderNew.setTitle(getString(R.string.create_new_shortcut_group));

                    AlertDialog alertDialgoNew = builderNew.create();

                    EditText editTextNew = viewNew.findViewById(R.id.shortcut_txt_grp);
                    editTextNew.requestFocus();
                    Button btnNew = viewNew.findViewById(R.id.ok_shortcut_group);
                    // The last argument (0 here, 1 and 2 in the next two cases) tells
                    // SearchDialogClickListener which of the three dialogs it is serving.
                    btnNew.setOnClickListener(new SearchDialogClickListener(this, editTextNew, alertDialgoNew, 0));

                    // The dialog is pinned to the top of the window with the keyboard forced open,
                    // so typing the name does not cover the dialog.
                    Objects.requireNonNull(alertDialgoNew.getWindow()).getAttributes().gravity =
                            Gravity.TOP;
                    Objects.requireNonNull(alertDialgoNew.getWindow()).setSoftInputMode(WindowManager.
                            LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    alertDialgoNew.show();
                    break;

                case 1:
                    AlertDialog.Builder builderRename = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
                    LayoutInflater inflaterRename = getLayoutInflater();
                    View viewRename = inflaterRename.inflate(R.layout.species_shortcut_group, null);
                    builderRename.setView(viewRename);
                    builderRename.setTitle(getString(R.string.create_new_shortcut_group));

                    AlertDialog alertDialogRename = builderRename.create();

                    EditText editTextRename = viewRename.findViewById(R.id.shortcut_txt_grp);
                    // Unlike case 0, the text field starts with the current group's name.
                    editTextRename.setText(selectedGroup.name);
                    editTextRename.requestFocus();
                    Button btnRename = viewRename.findViewById(R.id.ok_shortcut_group);
                    btnRename.setOnClickListener(new SearchDialogClickListener(this, editTextRename, alertDialogRename, 1));

                    Objects.requireNonNull(alertDialogRename.getWindow()).getAttributes().gravity =
                            Gravity.TOP;
                    Objects.requireNonNull(alertDialogRename.getWindow()).setSoftInputMode(WindowManager.
                            LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    alertDialogRename.show();
                    break;

                case 2:
                    // Only editable groups get this dialog. Otherwise a toast is shown and the
                    // spinner goes back to the current group, so the action row does not stay
                    // selected.
                    if (selectedGroup.editable) {
                        AlertDialog.Builder builderSave = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
                        LayoutInflater inflaterSave = getLayoutInflater();
                        View viewSave = inflaterSave.inflate(R.layout.species_shortcut_group, null);
                        builderSave.setView(viewSave);
                        builderSave.setTitle(getString(R.string.rename_shortcut_group));

                        AlertDialog alertDialogSave = builderSave.create();

                        EditText editTextSave = viewSave.findViewById(R.id.shortcut_txt_grp);
                        editTextSave.setText(selectedGroup.name);
                        editTextSave.requestFocus();
                        Button btnSave = viewSave.findViewById(R.id.ok_shortcut_group);
                        btnSave.setOnClickListener(new SearchDialogClickListener(this, editTextSave, alertDialogSave, 2));

                        Objects.requireNonNull(alertDialogSave.getWindow()).getAttributes().gravity =
                                Gravity.TOP;
                        Objects.requireNonNull(alertDialogSave.getWindow()).setSoftInputMode(WindowManager.
                                LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        alertDialogSave.show();
                    } else {
                        ObservationUtils.showToast(activity, getString(R.string.shortcut_to_rename_is_not_editable));
                        shortcutSpinner.setSelection(findSelectedGroupIndex());
                    }
                    break;

                case 3: // Delete
                    // Deletion asks for confirmation first. PanelDialogListener receives 0 for the
                    // OK button and 3 for the cancel button.
                    if (selectedGroup.editable) {
                        AlertDialog.Builder builderDelete = new AlertDialog.Builder(activity);
                        builderDelete.setTitle(R.string.home_confirmation)
                                .setMessage(String.format(getString(R.string.shortcut_group_delete_confirm), selectedGroup.name))
                                .setPositiveButton(android.R.string.ok, new PanelDialogListener(this, 0))
                                .setNegativeButton(R.string.cancel, new PanelDialogListener(this, 3))
                                .create()
                                .show();
                    } else {
                        ObservationUtils.showToast(activity, getString(R.string.shortcut_to_deleted_is_not_editable));
                        shortcutSpinner.setSelection(findSelectedGroupIndex());
                    }
                    break;
            }
        } else {
            // A group row persists the choice as last used for this protocol, points the shortcut
            // fragment at the group and reloads its shortcuts.
            selectedGroup = (ShortcutGroup) groups.get(position);
            shortcutManager.saveLastUsedGroup(selectedGroup, preferences, protocolName);
            shortcutSpecieFragment.filterKey = selectedGroup.id;
            shortcutSpecieFragment.loadShortcuts(false);
            activity.runOnUiThread(new PanelActionRunnable(this, 3));
        }

        selectedIndex = position;
        spinnerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onShortcutCreated() {
        shortcutSpecieFragment.loadShortcuts(false);
    }

    @Override
    public void onShortcutDeleted() {
        shortcutSpecieFragment.loadShortcuts(false);
        // After a delete, the shortcuts are reloaded and the preferences are marked through
        // markPreferencesSync.
        shortcutManager.markPreferencesSync(preferences);
    }

    @Override
    public Activity getCurrentActivity() {
        return activity;
    }

    @Override
    public ShortcutGroup getCurrentSelectedGroup() {
        return selectedGroup;
    }

    @Override
    public long getFormId() {
        return formId;
    }

    public boolean get_isOne_specie_choice() {
        // Returns false while the species fragment has not been created, otherwise that fragment's
        // skipSpecies flag.
        if (speciesFragment == null) {
            return false;
        }
        return speciesFragment.skipSpecies;
    }

    /**
     * Reloads the groups and selects the given one in the shortcut menu.
     *
     * @param item the one to set as selected
     */
    @Override
    public void setNewSelectedGroup(ShortcutGroup item) {
        // Reloads the groups from storage, refills the spinner and selects the row with the same
        // id as item. If no row matches, nothing is selected here. Selecting a different row fires
        // onItemSelected, which then updates selectedGroup and the saved last used group.
        groups = shortcutManager.getShortcutGroups(groupIds, activity, false, protocolList);
        populateShortcutSpinner(shortcutSpinner);

        for (int i = 0; i < groups.size(); i++) {
            if (((ShortcutGroup)groups.get(i)).id.equals(item.id)) {
                shortcutSpinner.setSelection(i);
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        View layout = rootView.findViewById(R.id.search_box);
        // The search field gets focus only when the search box is shown, that is, while no species
        // name is displayed in its place.
        if (layout.getVisibility() == View.VISIBLE) {
            searchEditText.requestFocus();
        }
    }

    /**
     * id must parse as a long, or the whole load fails and is only logged. Order matters: the
     * species is selected first, then the count and details are shown, then the relations are
     * rebuilt, then the place match is checked.
     */
    public final void loadObservation(String id) {
        DaoSession daoSession = null;

        try {
            daoSession = DaoSessionHelper.openSession(activity, false);
            ObservationDao observationDao = daoSession.getObservationDao();
            ObservationDetailDao observationDetailDao = daoSession.getObservationDetailDao();
            ModuleDao moduleDao = daoSession.getModuleDao();
            Observation observation = observationDao.load(Long.parseLong(id));
            onSpeciesSelected(observation.getId_specie(), "");

            quantityEditText.setText(String.valueOf(observation.getQuantity()));
            detailFragment.refreshFromObservation(observation, observationDetailDao, moduleDao, activity.editMode.equals("update"));

            // Get the module relation then the observation_specie_relation
            QueryBuilder<Module> queryBuilderModule = moduleDao.queryBuilder();
            // Unlike insertRelationModule, this query matches the observation id as the string it
            // was given.
            queryBuilderModule.where(ModuleDao.Properties.Module_name.eq("relations"), ModuleDao.Properties.Id_observation.eq(id));
            List<Module> modules = queryBuilderModule.list();

            if (!modules.isEmpty()) {
                Module module = modules.get(0);
                String json = module.getJson();
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    // The map is emptied only after the array has parsed, so when the stored JSON
                    // is bad the previous relations are kept.
                    relations.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject explrObject = jsonArray.getJSONObject(i);
                        // Each element needs "to" and "rel"; if two elements share the same "to",
                        // the later one wins.
                        relations.put(explrObject.getString("to"), explrObject.getString("rel"));
                    }
                } catch (Exception ex) {
                    logger.log(Objects.requireNonNull(ex.getMessage()));
                }

            }

            if (useSum) {
                Long obsId = observationId;
                // The place is looked up by the observationId field, not by the id argument.
                JsonNode placeNode = MapPositionUtils.findPlaceJson(activity, obsId);
                Double placeLon = Double.parseDouble(placeNode.get("lon").textValue());
                Double placeLat = Double.parseDouble(placeNode.get("lat").textValue());

                Double obsLat = observation.getLatitude();
                Double obsLon = observation.getLongitude();

                // Coordinates are compared exactly, so 46.5 and 46.5000001 count as different, the
                // place toggle is off and the map uses precise mode.
                if (obsLat.equals(placeLat) && obsLon.equals(placeLon)) {
                    isPlaceSelected = true;
                    sumButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.canvasdrawer_frame));
                    activity.applyMapPrecision("place");
                } else {
                    isPlaceSelected = false;
                    sumButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
                    activity.applyMapPrecision("precise");
                }
            }
        } catch (Exception ex) {
            AppLog.d("FieldApp", "Error loadObservation:" + ex.getMessage());
            logger.recordException(ex);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Gives the currently selected species id.
     *
     * @return the species id
     */
    @Override
    public long getCurrentSelectedSpecies() {
        return selectedSpeciesId;
    }

    public Integer getCurrentNumber() {
        // Returns 0 when the field is blank or not a number: "" gives 0, "12" gives 12 and "abc"
        // gives 0. changeQuantity falls back to 1 in those cases instead.
        EditText numberField = rootView.findViewById(R.id.two_panels_count);
        int number = 0;
        try {
            number = Integer.parseInt(numberField.getText().toString());
        } catch (Exception ex) {
            // Do nothing
        }
        return number;
    }

    public final void resetEditPanels() {
        // runOnUiThread runs the action at once when already on the UI thread, otherwise it posts
        // it, so the two actions keep this order.
        activity.runOnUiThread(new PanelActionRunnable(this, 5));

        activity.runOnUiThread(new PanelActionRunnable(this, 0));
    }

    public final void refreshPanels() {
        activity.runOnUiThread(new PanelActionRunnable(this, 4));

        activity.runOnUiThread(new PanelActionRunnable(this, 8));
    }

    public final void refreshRelationPanel() {
        /* Change background color in relation panel */
        clearRelationBackgrounds();

        activity.runOnUiThread(new PanelActionRunnable(this, 6));
    }

    /**
     * Shows the relation box and highlights the relation stored for the selected observation.
     */
    public final void showRelationBox() {
        rootView.findViewById(R.id.relation_box).setVisibility(View.VISIBLE);
        // "same" and "probable" highlight their own buttons, and any other stored type highlights
        // the diff button.
        if (relations.containsKey(selectedObsRelation)) {
            String relation = relations.get(selectedObsRelation);
            // A key stored with a null value throws here.
            Objects.requireNonNull(relation);
            if (relation.equals("same")) {
                rootView.findViewById(R.id.relation_same).setBackgroundColor(ContextCompat.getColor(activity, R.color.foreground1));
            } else if (relation.equals("probable")) {
                rootView.findViewById(R.id.relation_probable).setBackgroundColor(ContextCompat.getColor(activity, R.color.foreground1));
            } else {
                rootView.findViewById(R.id.relation_diff).setBackgroundColor(ContextCompat.getColor(activity, R.color.foreground1));
            }
        }
    }

    @Override
    public void onOtherActivityCreated() {
        activity.enabled = false;
    }

    public void onMapPositionSaved() {

        DaoSession daoSession;
        boolean isSaveSuccess = false;
        Observation parentObservation = null;
        long parentObservationSpecieId = 0L;

        // In update mode the target is the observation picked on the map; in insert mode it is the
        // observation being filled.
        long id = activity.editMode.equals("update") ? Long.parseLong(selectedObsRelation) : observationId;

        // This assignment shares the map rather than copying it, so clearing tempRelations below
        // also empties relations.
        HashMap tempRelations = relations;
        try {
            DaoSessionHelper.openSession(activity, true);
            ObservationDao observationDao = DaoSessionHelper.daoSession.getObservationDao();
            parentObservation = observationDao.load(id);
            // The species is read before saving so that, in update mode, a change of species can
            // be detected after the save.
            parentObservationSpecieId = parentObservation.getId_specie();

            isSaveSuccess = ObservationUtils.saveObservation(activity, selectedSpeciesId, id, formId, arguments, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);

            daoSession = DaoSessionHelper.daoSession;
            // The observation is reloaded after saveObservation so that parentObservation reflects
            // what was just written.
            parentObservation = daoSession.getObservationDao().load(id);
            parentObservation.update();

            if (isSaveSuccess) {
                // Detail buttons are applied only when the main save succeeded, using the count
                // currently in the field.
                detailFragment.applySelectedDetail(parentObservation, daoSession, getCurrentNumber(), activity.editMode.equals("update"));
            }

            // Relations are written here only for new observations; in update mode, relation edits
            // go through updateRelationAndReset.
            if (tempRelations.size() > 0 && !activity.editMode.equals("update")) {
                Iterator it = tempRelations.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    System.out.println("Key = " + pair.getKey() + ", Value = " + pair.getValue());

                    // Relation key from the current time and both observation ids.
                    String key = (new Date()).getTime() + "_" + id + "_" + pair.getKey();

                    // Insert in relation for this created obs.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("key", key);
                    map.put("rel", (String) pair.getValue());
                    // The forward entry, stored on this observation, points "to" the other
                    // observation.
                    map.put("to", (String) pair.getKey());

                    ObjectMapper mapper = new ObjectMapper();
                    String json = mapper.writeValueAsString(map);
                    insertRelationModule(id, json, daoSession);

                    // Insert the inverse relation for other obs.
                    map.clear();
                    map.put("key", key);
                    map.put("rel", (String) pair.getValue());
                    // The inverse entry, stored on the other observation, points back to this id
                    // with the same key and type, so both sides refer to one relation.
                    map.put("to", String.valueOf(id));

                    mapper = new ObjectMapper();
                    json = mapper.writeValueAsString(map);

                    // The map key must parse as a long; if it doesn't, the remaining entries and
                    // the direction step are skipped and only a log entry remains.
                    Long toObservationId = Long.parseLong((String) pair.getKey());
                    insertRelationModule(toObservationId, json, daoSession);
                }
            }

            // Direction add.
            if (detailFragment.directionView != null) {
                // 1000 is the direction resetInput writes and onDirectionTouchUp treats as no
                // direction, so no module is stored for it.
                if (detailFragment.directionView.direction != 1000) {
                    // A direction is inserted only for new observations; in update mode
                    // onDirectionTouchUp keeps the module in sync.
                    if (!activity.editMode.equals("update")) {
                        ModuleDao moduleDao = daoSession.getModuleDao();
                        Module module = new Module();
                        module.setId_observation(id);
                        module.setModule_name("direction");
                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put("degree", String.valueOf(detailFragment.directionView.direction));
                        ObjectMapper mapper = new ObjectMapper();
                        String json = mapper.writeValueAsString(map);

                        module.setJson(json);
                        moduleDao.insert(module);
                    }
                }
            }

            // Delete relations if specie have changed
            if (activity.editMode.equals("update") && parentObservationSpecieId != parentObservation.getId_specie()) {
                // Delete relation
                ObservationSaver.deleteRelations(daoSession, id);
            }
        } catch (Exception ex) {
            logger.log(Objects.requireNonNull(ex.getMessage()));
        } finally {
            DaoSessionHelper.release();
        }

        // After a successful insert, the next observation is created with zero latitude, no
        // picture and a count of 0.
        if (isSaveSuccess && !activity.editMode.equals("update")) {
            Long obsIdForModules = id;
            Long taxoGroupOfSpecies = ObservationUtils.getTaxoGroupIdOfSpecie(activity, selectedSpeciesId);
            Long currentLat = 0L;
            String picturePath = "";
            int quantity = 0;

            Long newObservationId = ObservationUtils.saveObservationFromPlus(activity, false, obsIdForModules, taxoGroupOfSpecies, false, false, formId, true, false, currentLat, picturePath, quantity, isSimultaneousForm);

            // A returned id of 0 means no new observation was created; the relations, ids and
            // panels are then left as they are.
            if (!newObservationId.equals(0L)) {
                // Clear relations and direction info
                tempRelations.clear();

                observationId = newObservationId;
                // Written back so that later reads of activity.extras and arguments see the new
                // observation id.
                arguments.putLong("OBSERVATION_ID", newObservationId);
                activity.extras = arguments;

                activity.mapFragment.setObservationId(newObservationId);

                activity.runOnUiThread(new ActivityRefreshRunnable(activity));

                activity.slidingPanel.closePane();
                selectedObsRelation = "0";
                detailFragment.selectedButton = "";
                detailFragment.activity.runOnUiThread(new UiUpdateRunnable(0, detailFragment, false));

                // The place toggle is switched off for the next observation and the map goes back
                // to precise mode.
                if (isPlaceSelected) {
                    rootView.findViewById(R.id.two_panels_number_sum).setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
                    isPlaceSelected = false;
                    activity.applyMapPrecision("precise");
                }

                // With skipSpecies the species is kept for the next observation; otherwise it is
                // cleared along with its name.
                if (speciesFragment != null && speciesFragment.skipSpecies) {
                    activity.runOnUiThread(new PanelActionRunnable(this, 2));
                } else {
                    activity.runOnUiThread(new PanelActionRunnable(this, 1));
                    selectedSpeciesId = 0L;
                    selectedSpeciesName = "";
                }
            }
        }

        if (activity.editMode.equals("update")) {
            // Update mode always returns to insert mode, whether or not the save succeeded.
            goBackToInsert();
        }
    }

    public void goBackToInsert() {
        activity.runOnUiThread(new PanelActionRunnable(this, 7));
    }

    public final void clearRelationBackgrounds() {
        rootView.findViewById(R.id.relation_diff).setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
        rootView.findViewById(R.id.relation_same).setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
        rootView.findViewById(R.id.relation_probable).setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
    }

    @Override
    public void onPopupDirectionDismiss() {
        activity.slidingPanel.swipeEnabled = true;
    }

    public void resetInput() {
        // The species is kept when the species fragment has skipSpecies set, and cleared
        // otherwise.
        if (speciesFragment != null && !speciesFragment.skipSpecies) {
            selectedSpeciesId = 0L;
            selectedSpeciesName = "";

            TextView txtSpecie = rootView.findViewById(R.id.specie_name_fragment);
            txtSpecie.setText("");
            txtSpecie.setVisibility(View.GONE);
        }


        activity.mapFragment.resetMap();

        EditText edtSearch = rootView.findViewById(R.id.specie_edittext_search);
        edtSearch.setText("");
        edtSearch.requestFocus();
        hideKeyboard();

        // The field is reset to "1", matching the quantity default and the restore check in
        // onCreateView.
        quantityEditText.setText("1");
        quantity = 1;

        // Clear relations and direction info
        relations.clear();

        activity.mapFragment.setPinCircleVisibility("hidden");

        // Reset the detail panel
        ViewGroup layout = detailFragment.popupLayout;
        if (layout != null) {
            layout.removeAllViews();
        }
        detailFragment.hasDirection = false;
        if (detailFragment.directionView != null) {
            // 1000 makes onMapPositionSaved skip the direction module and makes onDirectionTouchUp
            // delete an existing one.
            detailFragment.directionView.direction = 1000;
        }
        updateDetailButtons(false);
        detailFragment.selectedButton = "";

        // Delete observationDetails
        if (detailFragment.hasObservationDetails(detailFragment.listener.getObservationId())) {
            DaoSession daoSession = null;

            try {
                daoSession = DaoSessionHelper.openSession(detailFragment.activity, false);
                ObservationDetailDao obsDeDao = daoSession.getObservationDetailDao();
                Observation obs = daoSession.getObservationDao().load(detailFragment.listener.getObservationId());

                QueryBuilder<ObservationDetail> observationDetailBuilder = obsDeDao.queryBuilder();
                observationDetailBuilder.where(ObservationDetailDao.Properties.Id_observation.eq(obs.getId()));
                List<ObservationDetail> details = observationDetailBuilder.list();
                for (int i = 0; i < details.size(); i++) {
                    obsDeDao.delete(details.get(i));
                }
            } catch (Exception ex) {
                AppLog.d("FieldApp", "Error reset:" + ex.getMessage());
                detailFragment.errorLogger.recordException(ex);
            } finally {
                DaoSessionHelper.release();
            }

        }

        // The place toggle is cleared only when it is on, turning the sum button back to the
        // accent color and the map back to precise mode.
        if (useSum && isPlaceSelected) {
            isPlaceSelected = false;
            sumButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
            activity.applyMapPrecision("precise");
        }
    }

    public void hideKeyboard() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.findViewById(R.id.search_box).getLayoutParams();
        // Resets the search box margins to 0 before hiding the system keyboard from the search
        // field's window.
        params.setMargins(0, 0, 0, 0);

        EditText txtSearch = rootView.findViewById(R.id.specie_edittext_search);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
    }

    public void hideCustomKeyboard() {
        keyboard.setVisibility(View.GONE);
        keyboard.setEnabled(false);
    }

    /**
     * Shows the custom keyboard. When a view is given, the system keyboard is also hidden for that
     * view's window so both keyboards are not shown together.
     */
    public void showCustomKeyboard(View v) {
        keyboard.setVisibility(View.VISIBLE);
        keyboard.setEnabled(true);
        if (v != null) {
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones onCreateView reads on restore; the count is saved through
        // getCurrentNumber, which parses the field.
        savedInstanceState.putLong("currentSelectedSpecies", selectedSpeciesId);
        savedInstanceState.putString("currentSelectedDetail", detailFragment.selectedButton);
        savedInstanceState.putInt("quantity", getCurrentNumber());
    }

    public final TextChangeListener searchTextWatcher = new TextChangeListener(this, 3);

    @Override
    public List<String> getProtocolList() {
        return protocolList;
    }

    @Override
    public void setSpeciesNumber(int number) {
        // Only the field text changes here; the quantity field is updated the next time
        // changeQuantity runs.
        quantityEditText.setText(String.valueOf(number));
    }

    @Override
    /**
     * Get the ID of the current observation when in edit mode, or the parent ID otherwise.
     */
    public long getObservationId() {
        // In update mode selectedObsRelation is parsed, so its "none" value of "0" gives 0.
        return activity.editMode.equals("update") ? Long.parseLong(selectedObsRelation) : observationId;
    }

    @Override
    public int getSpeciesNumber() {
        return getCurrentNumber();
    }

    // Return if selected button in detail fragment
    public String getCurrentSelectedDetail() {
        return detailFragment.selectedButton;
    }

    public String getCurrentSelectedObsRelation() {
        return selectedObsRelation;
    }

    public boolean goneBackOnSearchPanel() {
        View layout = rootView.findViewById(R.id.search_box);
        // When the search box is hidden, the panel action is posted and true is returned. When the
        // search box is already visible, nothing is done and false is returned.
        if (layout.getVisibility() != View.VISIBLE) {
            activity.runOnUiThread(new PanelActionRunnable(this, 1));
            return true;
        }

        return false;
    }

    @Override
    public void onDetailAdded() {
        // Sums the quantities of all stored details of the current observation and raises the
        // count field only when the sum is larger. For example, details of 2 and 3 with a field of
        // 4 set the field to 5, while a field of 7 stays 7.
        int currentQuantity = getCurrentNumber();

        DaoSession daoSession = null;

        try {
            daoSession = DaoSessionHelper.openSession(activity, false);

            QueryBuilder<ObservationDetail> observationDetailBuilder = daoSession.getObservationDetailDao().queryBuilder();
            observationDetailBuilder.where(ObservationDetailDao.Properties.Id_observation.eq(getObservationId()));
            List<ObservationDetail> details = observationDetailBuilder.list();

            int quantity = 0;
            if (!details.isEmpty()) {
                for (int i = 0; i < details.size(); i++) {
                    quantity += details.get(i).getQuantity();
                }
            }
            if (quantity > currentQuantity) {
                quantityEditText.setText(String.valueOf(quantity));
            }
        } catch (Exception ex) {
            AppLog.d("FieldApp", "Error onDetailAdded:" + ex.getMessage());
            logger.recordException(ex);
        } finally {
            DaoSessionHelper.release();
        }
    }

    public final void changeQuantity(Integer step, boolean hasStep) {
        try {
            // For example, "3" with a step of −5 gives −2, which is clamped to 0, and "x" shows a
            // toast and resets the count to 1.
            quantity = Integer.parseInt(quantityEditText.getText().toString());
            quantity = quantity + step;
            if (quantity < 0) {
                quantity = 0;
            }
        } catch (Exception ex) {
            ObservationUtils.showToast(activity, getString(R.string.invalid_value));
            quantity = 1;
        }
        quantityEditText.setText(String.valueOf(quantity));
        updateDetailButtons(hasStep);
    }

    public void updateDetailButtons(boolean hasStep) {
        detailFragment.updateDetailButtons(hasStep);
    }

    // Update the relation
    public void updateRelationTo(String toId) {
        activity.runOnUiThread(new RelationUpdateRunnable(this, toId, 1));
    }

    public void updateRelationAndReset(String relationType) {
        // The key has the same "<millis>_<first id>_<second id>" form as the keys built in
        // onMapPositionSaved, and both directions are saved under it.
        String date = (new Date()).getTime() + "_" + selectedObsRelation + "_" + otherObsRelation;

        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
            ObservationSaver.saveRelation(selectedObsRelation, otherObsRelation, relationType, date, daoSession);
            ObservationSaver.saveRelation(otherObsRelation, selectedObsRelation, relationType, date, daoSession);
        } catch (Exception ex) {
            AppLog.d("FieldApp", "Error updateRelationAndReset:" + ex.getMessage());
            logger.recordException(ex);
        } finally {
            DaoSessionHelper.release();
        }

        // Reset the relation panel
        goBackToInsert();
    }

    public void onOtherObservationSelected(String id) {
        activity.runOnUiThread(new RelationUpdateRunnable(this, id, 2));
    }

    public void onOtherObservationUnSelected(String id) {
        activity.runOnUiThread(new RelationUpdateRunnable(this, id, 0));
    }

    /**
     * When the search box is showing, it gets focus back while the system keyboard stays hidden.
     */
    public void onPanelClosed() {
        View layout = rootView.findViewById(R.id.search_box);
        if (layout.getVisibility() == View.VISIBLE) {
            searchEditText.requestFocus();
            hideKeyboard();
        }
    }

    public final void onRelationClicked(String relation, View view) {
        // In update mode a click saves the relation at once. In insert mode it only edits the
        // relations map, which onMapPositionSaved writes out later.
        if (activity.editMode.equals("update")) {
            // Edit relation
            updateRelationAndReset(relation);
        } else {
            // Insert relation
            clearRelationBackgrounds();
            if (relations.containsKey(selectedObsRelation)) {
                // If the same, toggle, else, overwrite
                if (Objects.equals(relations.get(selectedObsRelation), relation)) {
                    activity.mapFragment.removeCurrentRelation();
                    relations.remove(selectedObsRelation);
                } else {
                    //Overwrite
                    activity.mapFragment.createNewRelation(relation);
                    view.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_default_normal_holo_dark));
                    relations.put(selectedObsRelation, relation);
                }
            } else {
                activity.mapFragment.createNewRelation(relation);
                view.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_default_normal_holo_dark));
                relations.put(selectedObsRelation, relation);
            }
            // −1 clears the map's observation selection once the relation is recorded.
            activity.mapFragment.selectObsOnMap(-1);

            refreshRelationPanel();
            refreshPanels();
            activity.slidingPanel.openPane();
        }
    }

    @Override
    public void onSelectedBtDetail(boolean isParentId) {
        // A confirmation dialog appears only for a parent id in update mode; every other case
        // saves straight away.
        if (!isParentId || !activity.editMode.equals("update")) {
            saveOrConfirmPosition();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.home_confirmation).setMessage(R.string.home_dialog_removeobservation_title)
                    .setPositiveButton(android.R.string.ok, new PanelDialogListener(this, 2))
                    .setNegativeButton(android.R.string.cancel, new PanelDialogListener(this, 1))
                    .create().show();
        }
    }

    public final void saveOrConfirmPosition() {
        boolean isValid = true;
        // A species is required. The ic_plus_code4 and ic_plus_code6 details (also under their
        // "_without_x2" names) need a count of at least 2.
        if (activity.detailFragment.getCurrentSelectedSpecies() == 0) {
            ObservationUtils.showToast(activity, activity.getText(R.string.select_species).toString());
            isValid = false;
        } else if (activity.detailFragment.getCurrentSelectedDetail().matches("ic_plus_code[46](_without_x2)?") && activity.detailFragment.getCurrentNumber() < 2) {
            ObservationUtils.showToast(activity, activity.getText(R.string.plus_detail_message_quantity_error).toString());
            isValid = false;
        }

        if (isValid) {
            detailFragment.saveSpeciesQuantity();
            // With the place toggle on, the place coordinates are copied into the observation and
            // onMapPositionSaved is called directly. Otherwise the map fragment saves the position
            // asynchronously, and this method does not call onMapPositionSaved.
            if (isPlaceSelected) {
                Long obsId = getObservationId();
                Activity currentActivity = getCurrentActivity();
                JsonNode placeNode = MapPositionUtils.findPlaceJson(currentActivity, obsId);
                DaoSession daoSession = null;

                try {
                    daoSession = DaoSessionHelper.openSession(currentActivity, true);
                    Observation observation = daoSession.getObservationDao().load(obsId);
                    // Coordinates are written only to an observation that exists and has a form
                    // id.
                    if (observation != null && observation.getId_form() != null) {
                        observation.setLongitude(Double.parseDouble(placeNode.get("lon").textValue()));
                        observation.setLatitude(Double.parseDouble(placeNode.get("lat").textValue()));

                        observation.update();
                    }
                } catch (Exception ex) {
                    // Errors here are only logged, and onMapPositionSaved still runs afterwards.
                    AppLog.d("FieldApp", "Error MapActivity SaveObsOnPlace:" + ex.getMessage());
                } finally {
                    DaoSessionHelper.release();
                }

                onMapPositionSaved();
            } else {
                activity.mapFragment.savePositionAsync();
            }
        }
    }

    @Override
    /**
     * Shows the selected species and updates the panels and the map.
     */
    public void onSpeciesSelected(Long speciesId, String origin) {
        selectedSpeciesId = speciesId;

        long taxoType = ObservationUtils.getTaxoGroupIdOfSpecie(activity, speciesId);
        TextView txtSpecie = rootView.findViewById(R.id.specie_name_fragment);
        String def_value = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
        // The name language comes from a per-taxonomic-group preference and defaults to an id
        // derived from the device locale; the stored value must parse as an int.
        int lang_id = Integer.parseInt(preferences.getString("preference_key_species_lang_" + taxoType, def_value));

        DaoSession daoSession = null;

        try {
            daoSession = DaoSessionHelper.openSession(activity, false);

            selectedSpeciesName = daoSession.getSpecieDao().load(selectedSpeciesId).getName(lang_id);
            View layoutSearch = rootView.findViewById(R.id.search_box);
            layoutSearch.setVisibility(View.GONE);

            txtSpecie.setVisibility(View.VISIBLE);
            txtSpecie.setText(selectedSpeciesName);

            hideKeyboard();

            // An update-mode shortcut pick with no observation selected on the map only redraws
            // the species on the map; every other case refreshes the panels instead.
            if (activity.editMode.equals("update") && origin.equals("selector") && selectedObsRelation.equals("0")) {
                activity.mapFragment.displaySpeciesOnMap(selectedSpeciesId, true);
            } else {
                refreshPanels();
                refreshRelationPanel();
            }

            // The pane opens for every case except a shortcut pick in update mode.
            if (!activity.editMode.equals("update") || !origin.equals("selector")) {
                activity.slidingPanel.openPane();
            }

            if (origin.equals("selector") && activity.editMode.equals("insert")) {
                activity.mapFragment.setPinCircleVisibility("visible");
            }
        } catch (Exception ex) {
            logger.log(Objects.requireNonNull(ex.getMessage()));
        } finally {
            DaoSessionHelper.release();
        }

        // This sits outside the try block, so in insert mode the map is updated even when the name
        // could not be loaded.
        if (!activity.editMode.equals("update")) {
            activity.mapFragment.displaySpeciesOnMap(selectedSpeciesId, false);
        }

        // With skipSpecies the name loses its drawable and stops reacting to clicks, so the
        // species cannot be changed.
        if (speciesFragment != null && speciesFragment.skipSpecies) {
            txtSpecie.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            txtSpecie.setClickable(false);
        }

    }

    @Override
    public void onShortcutSelected(Long speciesId) {
        onSpeciesSelected(speciesId, "selector");
    }

    @Override
    public void onDirectionChanged(int value) {
        activity.mapFragment.onDirectionChanged(value);
    }

    @Override
    public void onDirectionTouchUp() {
        activity.slidingPanel.swipeEnabled = true;
        // In update mode this keeps the "direction" module of the edited observation in sync. An
        // existing module is updated, or deleted when the direction is 1000; when there is none, a
        // new one is inserted unless the direction is 1000.
        if (activity.editMode.equals("update")) {
            DaoSession daoSession = null;

            try {
                daoSession = DaoSessionHelper.openSession(activity, true);
                ModuleDao moduleDao = daoSession.getModuleDao();

                QueryBuilder<Module> queryBuilderModule = moduleDao.queryBuilder();
                queryBuilderModule.where(ModuleDao.Properties.Module_name.eq("direction"), ModuleDao.Properties.Id_observation.eq(Long.valueOf(selectedObsRelation)));
                List<Module> modules = queryBuilderModule.list();

                if (!modules.isEmpty()) {
                    Module module = modules.get(0);

                    if (detailFragment.directionView.direction != 1000) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("degree", String.valueOf(detailFragment.directionView.direction));
                        ObjectMapper mapper = new ObjectMapper();
                        String json = mapper.writeValueAsString(map);

                        module.setJson(json);
                        moduleDao.update(module);
                    }
                    else
                    {
                        moduleDao.delete(modules.get(0));
                    }
                }
                else
                {
                    if (detailFragment.directionView.direction != 1000) {
                        Module module = new Module();
                        module.setId_observation(Long.parseLong(selectedObsRelation));
                        module.setModule_name("direction");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("degree", String.valueOf(detailFragment.directionView.direction));
                        ObjectMapper mapper = new ObjectMapper();
                        String json = mapper.writeValueAsString(map);

                        module.setJson(json);

                        moduleDao.insert(module);
                    }
                }
            } catch (Exception ex) {
                AppLog.d("FieldApp", "Error onDirectionTouchUp:" + ex.getMessage());
                logger.recordException(ex);
            } finally {
                DaoSessionHelper.release();
            }
        }

        detailFragment.popupWindow.dismiss();

        // The immersive flags are applied again once the popup closes.
        if (activity.immersiveMode) {
            // Immersive sticky full screen flags
            activity.getWindow().getDecorView().setSystemUiVisibility(5894);
        }

        if (activity.editMode.equals("update")) {
            goBackToInsert();
        }
    }

    @Override
    public void onStartShowingDirection() {
        // Swiping is disabled while the direction is shown, and re-enabled by onDirectionTouchUp
        // or onPopupDirectionDismiss.
        activity.slidingPanel.swipeEnabled = false;

        if (activity.immersiveMode) {
            // Immersive sticky full screen flags
            detailFragment.popupLayout.setSystemUiVisibility(5894);
            activity.getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    public void setPanelsEditMode() {
        resetEditPanels();
        refreshRelationPanel();
        // The extra panel action is posted only when a species is selected.
        if (selectedSpeciesId != 0L) {
            activity.runOnUiThread(new PanelActionRunnable(this, 0));
        }
    }

    public void setPanelsInsertMode() {
        refreshRelationPanel();
        // With skipSpecies nothing but the relation panel changes, so the chosen species stays on
        // screen.
        if (speciesFragment != null && !speciesFragment.skipSpecies) {
            resetEditPanels();

            View layout = rootView.findViewById(R.id.search_box);
            layout.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) layout.getLayoutParams()).setMargins(0, 0, 0, 0);

            TextView txtSpecie = rootView.findViewById(R.id.specie_name_fragment);
            txtSpecie.setText("");
            txtSpecie.setVisibility(View.GONE);

            searchEditText.requestFocus();
            // Requires the detail fragment's view to exist and to contain a view tagged
            // "ic_plus_trash"; that view is hidden in insert mode.
            detailFragment.rootView.findViewWithTag("ic_plus_trash").setVisibility(View.INVISIBLE);
        }
    }
}
