/*
 * Handles the choice made in the popup menu that ObservationItemClickListener opens on an
 * observation row of MapActivity. The three "change" items start an editing activity with the
 * observation id and IS_UPDATE=true. Delete goes through ObservationUtils.askDeleteObservation,
 * and edit closes the list panel and highlights the observation on the web map. The listener keeps
 * the observation and its row position from when the menu was opened.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.ui.addobservation.plus.AtlasActivity;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;
import ch.drareren.naturalist.util.ObservationUtils;

import org.json.JSONException;
import org.json.JSONObject;

import logging.AppLog;

public final class MapObservationMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MapActivity activity;
    public final Observation observation;
    public final int position;

    public MapObservationMenuListener(MapActivity mapActivity, Observation observation, int position) {
        this.activity = mapActivity;
        this.observation = observation;
        this.position = position;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        MapActivity mapActivity = this.activity;
        int id = menuItem.getItemId();
        Observation observation = this.observation;
        // These values are read once up front; the edit branch uses them to build the marker for
        // the map.
        long longValue = observation.getId();
        String id_form = observation.getId_form();
        Double latitude = observation.getLatitude();
        Double longitude = observation.getLongitude();
        long id_specie = observation.getId_specie();
        switch (id) {
            case R.id.menu_change_atlas:
                Intent intent = new Intent(mapActivity, AtlasActivity.class);
                intent.putExtra("OBSERVATION_ID", longValue);
                intent.putExtra("IS_UPDATE", true);
                // Atlas editing uses request code 2, while the detail and number screens use 0.
                mapActivity.startActivityForResult(intent, 2);
                break;
            case R.id.menu_change_detail:
                Intent intent2 = new Intent(mapActivity, DetailAddActivityV2.class);
                intent2.putExtra("OBSERVATION_ID", longValue);
                intent2.putExtra("IS_UPDATE", true);
                // The taxonomic group is looked up from the species id, so the detail screen
                // receives it along with the form id.
                intent2.putExtra("TAXONOMIC_ID", ObservationUtils.getTaxoGroupIdOfSpecie(mapActivity, Long.valueOf(observation.getId_specie())));
                intent2.putExtra("FORM_ID", observation.getId_form());
                mapActivity.startActivityForResult(intent2, 0);
                break;
            case R.id.menu_change_number:
                Intent intent3 = new Intent(mapActivity, NumberActivity.class);
                intent3.putExtra("OBSERVATION_ID", longValue);
                intent3.putExtra("IS_UPDATE", true);
                mapActivity.startActivityForResult(intent3, 0);
                break;
            case R.id.menu_delete:
                // The last argument is true only when the observation has a form id equal to
                // mapActivity.formIdentifier; a null form id gives false. The position identifies
                // the row in mapActivity.observations.
                ObservationUtils.askDeleteObservation(mapActivity, new MapListEventListener(mapActivity, 0), mapActivity.observations, this.position, (observation.getId_form() == null || !observation.getId_form().equals(mapActivity.formIdentifier)) ? false : true);
                break;
            case R.id.menu_edit:
                // Editing hides the list container, the list and the empty view, and brings the
                // map buttons back. lastMineWasShown records that the list was open before.
                mapActivity.lastMineContainer.setVisibility(View.GONE);
                mapActivity.showMapButtons();
                mapActivity.lastMineList.setVisibility(View.GONE);
                mapActivity.emptyLayout.setVisibility(View.GONE);
                mapActivity.listShown = false;
                mapActivity.lastMineWasShown = true;
                // If the observation has no form id or belongs to another form, a one-entry marker
                // object keyed by its id is built and sent. For id 42 the call is
                // addOtherObsToMap({"42":{"id_species":…,"lat":…,"lon":…,"legend":"","short_legend":"","color":"#ee9900"}},
                // 42). An observation of the current form is only selected by id.
                if (id_form == null || !id_form.equals(mapActivity.formIdentifier)) {
                    try {
                        JSONObject otherObservations = new JSONObject();
                        JSONObject observationJson = new JSONObject();
                        observationJson.put("id_species", id_specie).put("lat", latitude).put("lon", longitude).put("legend", "").put("short_legend", "").put("color", "#ee9900");
                        otherObservations.put(String.valueOf(longValue), observationJson);
                        mapActivity.webView.loadUrl("javascript: addOtherObsToMap(" + otherObservations + ", " + longValue + ");");
                        break;
                    } catch (JSONException e) {
                        AppLog.d("Drareren", "MapActivity display on map other obs : " + e.getMessage());
                        break;
                    }
                } else {
                    mapActivity.webView.loadUrl("javascript: selectOtherSpeciesOnMap(" + longValue + ");");
                    break;
                }
        }
        // Returns true for every item, including ids not handled above, so the click always counts
        // as consumed.
        return true;
    }

}
