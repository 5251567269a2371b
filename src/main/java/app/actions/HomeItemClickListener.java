/*
 * Handles taps in two modes, chosen by whether a fragment was set. In fragment mode it opens an
 * options dialog for the tapped place or observation. In menu mode it reads the tapped entry's key
 * from items, closes the activity's dialog and starts the chosen flow. Prefixed keys use ids and
 * disabledPositions at the same position to pick the target or block it.
 */
package app.actions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceLocationMapActivity;
import ch.drareren.naturalist.util.DrawerSection;
import ch.drareren.naturalist.util.ObservationUtils;

import java.util.ArrayList;
import java.util.List;

public final class HomeItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Read only in menu mode; it owns the dialog that menu taps dismiss.
     */
    public final HomeFragmentActivity activity;
    /**
     * Menu keys by position, read in parallel with ids (the same index) and checked against
     * disabledPositions.
     */
    public final List items;
    public final List ids;
    public final List disabledPositions;
    /** Set for the rows of a home list: kind 0 lists places, any other kind observations. */
    public HomeFragment fragment;
    public int kind;

    public HomeItemClickListener(HomeFragmentActivity homeFragmentActivity, ArrayList arrayList, ArrayList arrayList2, ArrayList arrayList3) {
        this.activity = homeFragmentActivity;
        this.items = arrayList;
        this.ids = arrayList2;
        this.disabledPositions = arrayList3;
    }

    /**
     * Passes null for the three lists, so only the fragment path of onItemClick can run with this
     * instance.
     */
    public HomeItemClickListener(HomeFragment fragment, int kind) {
        this(null, null, null, null);
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long j) {
        // A home list row: position counts the list's header row, j is the row's ID
        if (fragment != null) {
            if (kind == 0) {
                new AlertDialog.Builder(fragment.getActivity()).setItems(R.array.home_place_array,
                        new PlaceOptionsListener(fragment, (Place) fragment.placesById.get(j), j)).create().show();
                return;
            }
            fragment.selectedPosition = position;
            // For example, position 3 reads observations.get(2).
            Observation observation = (Observation) fragment.observations.get(position - 1);
            // Local observations get the local menu. Server ones whose universal ID has "0" before
            // the first underscore, such as "0_42", get the limited menu, and "7_42" gets the full
            // server menu. An ID with no underscore is compared whole with "0".
            int items = !observation.getIs_server() ? R.array.home_observation_local_array
                    : observation.getId_universal().split("_")[0].equals("0") ? R.array.home_observation_limited_server_array
                    : R.array.home_observation_server_array;
            new AlertDialog.Builder(fragment.getActivity()).setItems(items, new ObservationDialogListener(fragment)).create().show();
            return;
        }
        DrawerSection[] drawerSectionArr = HomeFragmentActivity.mainTabs;
        HomeFragmentActivity homeFragmentActivity = activity;
        String str2 = (String) items.get(position);
        switch (str2) {
            case "add_form":
                homeFragmentActivity.dialog.dismiss();
                homeFragmentActivity.addDirectForm(false);
                return;
            case "add_previous_form":
                homeFragmentActivity.dialog.dismiss();
                homeFragmentActivity.addDirectForm(true);
                return;
            case "add_obs":
                homeFragmentActivity.dialog.dismiss();
                homeFragmentActivity.startNewObservation(false, 0, "");
                return;
            case "add_object":
                homeFragmentActivity.dialog.dismiss();
                Intent intent = new Intent(homeFragmentActivity, PlaceLocationMapActivity.class);
                // The extras bundle is empty, so the map starts with no place data.
                intent.putExtras(new Bundle());
                homeFragmentActivity.startActivity(intent);
                return;
            case "add_previous_obs":
                homeFragmentActivity.dialog.dismiss();
                homeFragmentActivity.startNewObservation(true, 0, "");
                return;
            default:
                // Prefixed entries carry a name after the prefix and an id at the same position
                if (str2.contains("protocol_")) {
                    String substring = str2.substring(9);
                    Integer obj2 = (Integer) ids.get(position);
                    // The position is boxed so contains compares it by equals with the stored
                    // Integers. A disabled entry only shows a toast and leaves the dialog open.
                    if (!disabledPositions.contains(Integer.valueOf(position))) {
                        homeFragmentActivity.dialog.dismiss();
                        homeFragmentActivity.startNewForm(false, substring, obj2, "", "", 0);
                    } else {
                        ObservationUtils.showToast(homeFragmentActivity, homeFragmentActivity.getString(R.string.select_taxoWebsite_protocol));
                    }
                }
                // This branch and the one above do not return, so an entry that contains more than
                // one prefix runs every branch it matches.
                if (str2.contains("proj_obs_")) {
                    String substring2 = str2.substring(9);
                    Integer obj3 = (Integer) ids.get(position);
                    if (!disabledPositions.contains(Integer.valueOf(position))) {
                        homeFragmentActivity.dialog.dismiss();
                        homeFragmentActivity.startNewObservation(false, obj3, substring2);
                    } else {
                        ObservationUtils.showToast(homeFragmentActivity, homeFragmentActivity.getString(R.string.select_taxoWebsite_protocol));
                    }
                }
                if (str2.contains("project_")) {
                    // "project_" is 8 characters long. The project name goes in the fourth
                    // argument of startNewForm, while the protocol branch passes its name in the
                    // second.
                    String substring3 = str2.substring(8);
                    Integer obj4 = (Integer) ids.get(position);
                    if (!disabledPositions.contains(Integer.valueOf(position))) {
                        homeFragmentActivity.dialog.dismiss();
                        homeFragmentActivity.startNewForm(false, "", obj4, substring3, "", 0);
                        return;
                    }
                    ObservationUtils.showToast(homeFragmentActivity, homeFragmentActivity.getString(R.string.select_taxoWebsite_protocol));
                    return;
                }
                return;
        }
    }
}
