/*
 * Fragment that lists species for a new or edited observation, passing itself and the current
 * filter text to a background HomeListTask. onAttach picks the callback target: the detail
 * fragment of a two-panel activity, or else the activity itself. onCreate reads the form id from
 * the intent, and a non-zero id makes the screen an update that consults the form's first field
 * protocol. That protocol's JSON can narrow the species: exactly one id is selected at once
 * through the callback, while several ids cause a strict-filter flag to be read. filterSpecies
 * restarts the search task after cancelling any earlier one, and onDestroy cancels it.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import app.actions.HomeListTask;
import app.adapters.GroupSelectionCallbacks;
import logging.AppLog;
import reporting.ErrorReporter;
import app.shortcut.ShortcutManager;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Locale;

public class SpecieListFragment extends ListFragment {
    public ShortcutManager adapter;
    public HomeListTask searchTask;
    public TextView lastSpecieView;
    public TextView emptyView;
    public GroupSelectionCallbacks listener;
    public Bundle extras;
    /**
     * Set in onCreate; it is true only when the intent carries a non-zero FORM_ID.
     */
    public boolean isUpdate = false;
    public String filter = "";
    public String initialFilter = "";
    public boolean strictFilter = false;
    /**
     * Comma-separated species ids read from the protocol's filter_id_species; it stays empty when
     * no protocol applies.
     */
    public String speciesIdFilter = "";
    public String protocolName = "";
    public long formId;
    public long taxonomicType;
    public SharedPreferences preferences;
    public int speciesLang;
    public final ErrorReporter logger = ErrorReporter.getInstance();

    /**
     * Set when the protocol names exactly one species, which is then chosen without the user
     * picking it.
     */
    public boolean skipSpecies = false;

    public SpecieListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that is neither a TwoPanelsActivity nor a GroupSelectionCallbacks throws
        // ClassCastException; it is logged and listener stays null.
        try {
            if (context instanceof TwoPanelsActivity) {
                listener = ((TwoPanelsActivity) context).detailFragment;
            } else {
                listener = (GroupSelectionCallbacks) context;
            }

        } catch (Exception e) {
            AppLog.error("FieldNotes", "Activity does not implement ISpeciesListener interface (Specie). " + e.getMessage());
            logger.reportException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        extras = getActivity().getIntent().getExtras();
        // Extras can be null when the activity was started without any; isUpdate then keeps its
        // false default.
        if (extras != null) {
            extras.getLong("OBSERVATION_ID");
            extras.getBoolean("IS_UPDATE", false);
            formId = extras.getLong("FORM_ID", 0);
            isUpdate = (formId != 0);
            extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP", false);
        }

        // Restores the taxonomic type saved by onSaveInstanceState; without it the field keeps its
        // default of 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("SpecieFragment:TaxonomicType")) {
            taxonomicType = savedInstanceState.getLong("SpecieFragment:TaxonomicType");
        }

        if (isUpdate) {
            ObservationSaver.isProtocol(getActivity(), formId);
            // Runs before the protocol name is read and may call the listener, so it relies on
            // onAttach having run first, as the fragment lifecycle ensures.
            checkSkipSpecies();
            List<FieldProtocol> protocolItems = ObservationSaver.listFieldProtocols(getActivity(), formId);
            if (protocolItems.size() > 0) {
                protocolName = protocolItems.get(0).getProtocol_name();
            }
        }

        adapter = new ShortcutManager(1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_specie_fragment, container, false);

        String language = Locale.getDefault().getLanguage();
        String default_id_lang = ObservationUtils.getLanguageId(language);
        // The preference is kept as a string per taxonomic type, for example under the key
        // preference_key_species_lang_0 for type 0; a stored value that is not a number makes
        // parseInt throw.
        speciesLang = Integer.parseInt(
                preferences.getString("preference_key_species_lang_" + String.valueOf(taxonomicType), default_id_lang)
        );

        emptyView = view.findViewById(android.R.id.empty);
        lastSpecieView = view.findViewById(R.id.specie_textview_last_specie);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any task still running from an earlier start is cancelled so that two searches do not
        // race.
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        searchTask = new HomeListTask(this, filter, 0);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

        getListView().setOnItemClickListener(new ItemClickListener(this, 5));
        getListView().setOnItemLongClickListener(new ShortcutGroupLongClickListener(this));
    }

    public void checkSkipSpecies() {

        List<FieldProtocol> protocolItems = ObservationSaver.listFieldProtocols(getActivity(), formId);

        if (protocolItems.size() > 0) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode node = objectMapper.readTree(protocolItems.get(0).getJson_data());
                // JsonNode.get returns null for a missing key, so textValue then throws and the
                // catch below logs it; the same holds for filter_strict.
                speciesIdFilter = node.get("filter_id_species").textValue();

                if (speciesIdFilter != null) {
                    String[] filterIds = speciesIdFilter.split(",");
                    // Example: "12" gives one id and selects species 12 directly, while "12,15"
                    // keeps the list and reads filter_strict.
                    if (filterIds.length == 1) {
                        skipSpecies = true;
                        listener.onSpeciesSelected(Long.parseLong(filterIds[0]), "selector");
                    } else {
                        node = objectMapper.readTree(protocolItems.get(0).getJson_data());
                        // Only the exact string "1" turns on strict filtering.
                        strictFilter = node.get("filter_strict").textValue().equals("1");
                    }
                }

            } catch (Exception ex) {
                AppLog.d("FieldNotes", "Error SpeciesFragment checkSkipSpecies formId(" + formId + "):" + ex.getMessage());
                logger.reportException(ex);
            }
        }
    }

    public void filterSpecies(String filter) {
        // Calls made before onCreateView has set both views are ignored, and the new filter is not
        // stored either.
        if (emptyView == null || lastSpecieView == null)
            return;

        this.filter = filter;
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        searchTask = new HomeListTask(this, this.filter, 0);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchTask != null)
            searchTask.cancel(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key matches the one onCreate checks on restore.
        outState.putLong("SpecieFragment:TaxonomicType", taxonomicType);
    }
}
