package ch.drareren.naturalist.ui.addobservation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.adapters.GroupSelectionCallbacks;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.AppLog;
import reporting.ErrorReporter;

/**
 * Grid of species shortcuts.
 */
public class ShortcutFragment extends Fragment {
	public GridView shortcutGrid;
	public ArrayList shortcutNames = new ArrayList<String>();
	public final ArrayList speciesIds = new ArrayList<Long>();
	public final ArrayList shortcutColors = new ArrayList<String>();

	public String filterKey = "1"; // Shortcut group used to display some shortcuts
	public Long protocolId; // Current protocol ID, used to filter the allowed species
	public ShortcutAdapter adapter;
	public View rootView;
	public GroupSelectionCallbacks speciesListener;
	public SharedPreferences preferences;

	public final ErrorReporter logger = ErrorReporter.getInstance();

	/**
	 * Returns the map's keys ordered by value when every value is non-zero and unique, otherwise
	 * sorted by name. Example: {"b"=2, "a"=1} gives [a, b]. {"b"=0, "a"=1} and {"x"=1, "y"=1} both
	 * fall back to name order.
	 */
	public static ArrayList orderKeysByValue(HashMap map) {
		//To check if list is ordered by number and not by name, create a list and convert it to set
		ArrayList valueList = new ArrayList<Integer>(map.values());
		HashSet valueSet = new HashSet(valueList);

		//If the list does not contain any id_order = 0 and the two list or set are same size, it is meant to be then sort by id_order
		if (!valueList.contains(0) && valueList.size() == valueSet.size()) {
			Collections.sort(valueList);
			// Turning value->key around loses nothing only because the check above proved the
			// values unique.
			Map map1 = new HashMap<Integer, String>();
			Set<Map.Entry<String, Integer>> entries = map.entrySet();
			for (Map.Entry<String, Integer> entry : entries) {
				map1.put(entry.getValue(), entry.getKey());
			}
			ArrayList orderedKeyList = new ArrayList<String>();
			for (Integer value : (ArrayList<Integer>) valueList) {
				orderedKeyList.add((String) map1.get(value));
			}
			return orderedKeyList;
		} else { // list is not ordered by number, then sort alphabetically
			ArrayList orderedKeyList = new ArrayList<String>(map.keySet());
			Collections.sort(orderedKeyList);
			return orderedKeyList;
		}
	}

	/**
	 * Check if there are any active shortcuts
	 *
	 * @return true if there is any active shortcuts
	 */
	public final boolean hasActiveShortcuts() {
		Activity activity = getActivity();
		String filterGroupKey = filterKey;
		String json = ObservationUtils.getShortcutJson(activity, filterGroupKey);
		// An empty JSON means no shortcuts for this group. Parse errors are logged and count as no
		// active shortcut.
		if (!json.equals("")) {

			try {
				JSONObject obj = new JSONObject(json);
				for (int i = 0; i < obj.getJSONArray("shortcuts").length(); i++) {
					// is_active is compared as the string "1", not as a number or boolean.
					if (obj.getJSONArray("shortcuts").getJSONObject(i).getString("is_active").equals("1")) {
						return true;
					}
				}
			} catch (Exception e) {
				logger.log(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Show collapse bar if there are any active shortcuts
	 */
	public final void updateShortcutVisibility() {
		//show or hide shortcut according to preference
		ImageButton shortcutsCollapse = rootView.findViewById(R.id.two_panels_shortcut_collapse);
		if (hasActiveShortcuts()) {
			GridView shortcutGride = rootView.findViewById(R.id.shortcut_gridview);
			// With no stored preference the grid is shown expanded. Any stored value other than
			// "1" collapses it.
			if (preferences.contains("preference_key_shortcuts_visible")) {
				if (!preferences.getString("preference_key_shortcuts_visible", "1").equals("1")) {
					shortcutGride.setVisibility(View.GONE);
					shortcutsCollapse.setImageResource(R.drawable.ic_button_arrow_down);
				} else {
					shortcutGride.setVisibility(View.VISIBLE);
					shortcutsCollapse.setImageResource(R.drawable.ic_button_arrow_up);
				}
			} else {
				shortcutGride.setVisibility(View.VISIBLE);
				shortcutsCollapse.setImageResource(R.drawable.ic_button_arrow_up);
			}
			shortcutsCollapse.setVisibility(View.VISIBLE);
		} else {
			shortcutsCollapse.setVisibility(View.GONE);
		}
	}

	//fill object shortcutNames with shortcut data
	/**
	 * Shows or hides the whole shortcut area, as loadShortcuts does with or without shortcuts.
	 */
	public final void setShortcutsVisible(boolean visible) {
		rootView.findViewById(R.id.shortcut_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public final void loadShortcuts(boolean listening) {
		// Both start empty, so a missing or unreadable JSON ends with an empty grid and a hidden
		// shortcut zone.
		ArrayList orderedKeyList = new ArrayList<String>();
		HashMap shortcutMap = new HashMap<String, Integer>();

		// Cleared on every load. shortcutNames is replaced below, so no list keeps entries from an
		// earlier load.
		speciesIds.clear();
		shortcutColors.clear();

		//filter shortcut by species if protocol has filter_id_species
		List<String> familly_species = new ArrayList<String>();

		Activity activity = this.getActivity();
		String filterGroupKey = filterKey;
		String json = ObservationUtils.getShortcutJson(activity, filterGroupKey);
		if (!json.equals("")) {

			//Check if the protocol has settings about species
			if (protocolId != null && protocolId != 0) {
				List<FieldProtocol> protocolData = ObservationSaver.listFieldProtocols(activity, protocolId);

				if (protocolData.size() > 0) {
					try {
						ObjectMapper mapper = new ObjectMapper();
						JsonNode dataForm = mapper.readTree(protocolData.get(0).getJson_data());
						String filterSpecies = dataForm.get("filter_id_species").textValue();
						// The species filter applies only when filter_strict is "1". A missing
						// field throws, is logged, and leaves the list empty, which means no
						// filtering.
						Boolean filterStrict = dataForm.get("filter_strict").textValue().equals("1");
						if ((filterSpecies != null) && (filterStrict)) {
							// Ids are compared as raw strings with id_species, so any space after
							// a comma stops a match.
							familly_species = Arrays.asList(filterSpecies.split(","));
						}
					} catch (Exception e) {
						logger.log(e.getMessage());
					}
				}

			}

			try {
				JSONObject obj = new JSONObject(json);
				JSONArray temp = obj.getJSONArray("shortcuts");
				String temp_order = "";
				//get shortcuts order
				for (int i = 0; i < temp.length(); i++) {
					JSONObject shortcut = (JSONObject) temp.get(i);
					if ((shortcut.getString("is_active")).equals("1")) { //collect only active shortcut
						Boolean shortcutVisible = true;
						if (familly_species.size() > 0) { //check if shortcut have to be filter by species and so allowed
							shortcutVisible = familly_species.contains(shortcut.getString("id_species"));
						}
						if (shortcutVisible) {
							if (shortcut.has("order")) {
								temp_order = shortcut.getString("order");
							} else {
								// A shortcut without an order gets 0. That one zero makes
								// orderKeysByValue sort the whole list by name.
								temp_order = "0";
							}
							// Keyed by shortcut name, so two shortcuts with the same name collapse
							// into one entry and the later order wins.
							shortcutMap.put(shortcut.getString("shortcut"), Integer.parseInt(temp_order));
						}
					}
				}
				orderedKeyList = orderKeysByValue(shortcutMap);
				for (int i = 0; i < orderedKeyList.size(); i++) {
					// The first JSON entry with each ordered name supplies its species and colour.
					// This keeps speciesIds and shortcutColors index-aligned with shortcutNames.
					for (int j = 0; j < temp.length(); j++) {
						JSONObject shortcut = (JSONObject) temp.get(j);
						if ((shortcut.getString("shortcut")).equals(orderedKeyList.get(i))) {
							speciesIds.add(Long.parseLong(shortcut.getString("id_species")));

							if (shortcut.has("color")) {
								shortcutColors.add(shortcut.getString("color"));
							} else {
								shortcutColors.add("#FFCA28");
							}
							break; //if item exist, then go to next field to add key and value

						}
					}
				}

			} catch (Exception e) {
				logger.log(e.getMessage());
			}
		}
		shortcutNames = new ArrayList<String>(orderedKeyList);
		// With listening true the adapter is left alone. onCreateView passes true because the
		// adapter is built from shortcutNames only after this load.
		if (!listening) { //refresh the grid adapter
			adapter.clear();
			adapter.addAll(shortcutNames);
			adapter.notifyDataSetChanged();
			shortcutGrid.invalidateViews();
		}
		if (orderedKeyList.size() > 0) { // Shortcut zone show/hide
			rootView.findViewById(R.id.shortcut_layout).setVisibility(View.VISIBLE);
			updateShortcutVisibility();
		} else {
			rootView.findViewById(R.id.shortcut_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * The listener is the detail fragment inside TwoPanelsActivity, otherwise the host itself. A
	 * host that implements neither throws ClassCastException, which is logged and leaves
	 * speciesListener null.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			if (context instanceof TwoPanelsActivity) {
				speciesListener = ((TwoPanelsActivity) context).detailFragment;
			} else {
				speciesListener = (GroupSelectionCallbacks) context;
			}
		} catch (Exception e) {
			AppLog.error("Drareren", "Activity does not implement ISpeciesListener interface (ShortCut). " + e.getMessage());
			logger.recordException(e);
		}
	}

	public ShortcutFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
		rootView = inflater.inflate(R.layout.activity_shortcut_fragment, container, false);
		shortcutGrid = rootView.findViewById(R.id.shortcut_gridview);

		loadShortcuts(true);

		adapter = new ShortcutAdapter(this, getActivity(), shortcutNames);
		shortcutGrid.setAdapter(adapter);
		shortcutGrid.setOnItemClickListener(new ItemClickListener(this, 4));
		shortcutGrid.setOnItemLongClickListener(new ShortcutLongClickListener(this));

		ImageButton shortcutCollapse = rootView.findViewById(R.id.two_panels_shortcut_collapse);
		shortcutCollapse.setOnClickListener(new AddObservationClickAction(this, shortcutCollapse, 1));

		updateShortcutVisibility();

		return rootView;
	}
}
