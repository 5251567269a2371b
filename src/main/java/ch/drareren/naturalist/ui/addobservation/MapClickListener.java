/*
 * Handles the map-screen buttons of MapActivity by reading and changing the activity's fields
 * directly. It opens and closes the last-observations list and the observation form, asks the web
 * map for its pin position or to recentre, and builds the layer popup. Map actions go through
 * webView.loadUrl with javascript: URLs, so results come back later through the page. The
 * show_obs_form preference is shared by modes 3 and 4 and defaults to true.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import listeners.ClickListenerBase;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.util.MapPositionUtils;
import ch.drareren.naturalist.util.ObservationUtils;

/**
 * Mode picks the action: 0 recentres, 1 returns the pin position, 2 closes the list, 3 toggles the
 * list, 4 toggles the observation form, 5 deletes the current observation, any other value opens
 * the layer menu.
 */
public final class MapClickListener extends ClickListenerBase {
    public final int mode;
    public final MapActivity activity;

    public MapClickListener(MapActivity mapActivity, int mode) {
        super(100L);
        this.mode = mode;
        this.activity = mapActivity;
    }

    @Override // ClickListenerBase
    public final void onSingleClick(View view) {
        int mode = this.mode;
        MapActivity mapActivity = this.activity;
        switch (mode) {
            case 0:
                // With GPS inactive, the recentre button does nothing.
                if (mapActivity.gpsActive) {
                    // The view is looked up again on every click and stored on the activity before
                    // it is greyed and given the searching text.
                    mapActivity.gpsAccuracyText = (TextView) mapActivity.findViewById(R.id.distance_textview_gps_accuracy);
                    mapActivity.gpsAccuracyText.setTextColor(ContextCompat.getColor(mapActivity, R.color.gray));
                    mapActivity.gpsAccuracyText.setText(mapActivity.getText(R.string.distance_gps_searching));
                    boolean previousObservation = mapActivity.previousObservation;
                    // A previous observation forces start mode, so a fresh fix is requested and
                    // the last known position is never pushed.
                    boolean startMode = previousObservation || mapActivity.gpsDisplayMode.equals("start");
                    // All four checks must pass before updates start. If any check fails, start
                    // mode still returns below without pushing the old position.
                    if (startMode && MapPositionUtils.checkPlayServices(mapActivity) && mapActivity.locationClient != null && mapActivity.permissionHelper.checkAndRequest(305)) {
                        mapActivity.startLocationUpdates();
                    }
                    if (startMode) {
                        return;
                    }
                    // The geolocation flag is always passed as true here, unlike the two-panel
                    // fragment, which passes its own setting.
                    mapActivity.webView.loadUrl("javascript: onGeolocationChange(" + mapActivity.lastLongitude + ", " + mapActivity.lastLatitude + ", " + mapActivity.lastAccuracy + ", true, true, true);");
                    // Set only on this path, after the last position has been sent to the page.
                    mapActivity.pendingResume = true;
                    return;
                }
                return;
            case 1:
                // Stays empty unless the place is a polygon with protocol data; then a script
                // variable is declared before getCurrentPinPosition runs.
                String intersectCheck = "";
                // Both conditions are needed; any other place type, or a polygon without protocol
                // data, sends the plain call.
                if (mapActivity.hasProtocolData && mapActivity.placeType.equals("polygone")) {
                    intersectCheck = "var check_intersect_polygon = 1;";
                }
                // The position comes back through the DRAREREN JavaScript interface, not as a
                // return value of loadUrl.
                mapActivity.webView.loadUrl("javascript: " + intersectCheck + " var res=getCurrentPinPosition(); DRAREREN.returnPosition(res);");
                // Closing the list here also shows the observation button again, which the plain
                // close of mode 2 does not.
                if (mapActivity.listShown) {
                    mapActivity.lastMineContainer.setVisibility(View.GONE);
                    mapActivity.showMapButtons();
                    mapActivity.showObsButton.setVisibility(View.VISIBLE);
                    mapActivity.lastMineList.setVisibility(View.GONE);
                    mapActivity.emptyLayout.setVisibility(View.GONE);
                    mapActivity.listShown = false;
                    return;
                }
                return;
            case 2:
                // Mode 2 only closes the list; if the list is already hidden, the click does
                // nothing.
                if (mapActivity.listShown) {
                    mapActivity.lastMineContainer.setVisibility(View.GONE);
                    mapActivity.showMapButtons();
                    mapActivity.lastMineList.setVisibility(View.GONE);
                    mapActivity.emptyLayout.setVisibility(View.GONE);
                    mapActivity.listShown = false;
                    return;
                }
                return;
            case 3:
                // An open list is closed, and on a form screen the button and, if the preference
                // allows, the form come back. A closed list leads to loadLastObservations(true)
                // instead.
                if (mapActivity.listShown) {
                    mapActivity.lastMineContainer.setVisibility(View.GONE);
                    mapActivity.showMapButtons();
                    if (mapActivity.hasForm) {
                        mapActivity.showObsButton.setVisibility(View.VISIBLE);
                        // Read again from preferences on each close; an unset key counts as shown.
                        boolean showForm = mapActivity.preferences.getBoolean("show_obs_form", true);
                        mapActivity.showObsForm = showForm;
                        if (showForm) {
                            mapActivity.showFormObservations();
                        }
                    }
                    mapActivity.lastMineList.setVisibility(View.GONE);
                    mapActivity.emptyLayout.setVisibility(View.GONE);
                    mapActivity.listShown = false;
                    return;
                }
                mapActivity.loadLastObservations(true);
                return;
            case 4:
                SharedPreferences.Editor edit = mapActivity.preferences.edit();
                // Flips the stored setting: shown hides the form through runnable 11, hidden shows
                // it. apply() writes the new value in the background.
                boolean wasShown = mapActivity.preferences.getBoolean("show_obs_form", true);
                // Example: with the key unset the read gives true, so the form is hidden and false
                // is stored. The next click reads false and shows the form again.
                mapActivity.showObsForm = wasShown;
                if (wasShown) {
                    mapActivity.showObsForm = false;
                    // Hiding goes through runOnUiThread, while showing calls showFormObservations
                    // directly.
                    mapActivity.runOnUiThread(new MapActivityUiRunnable(mapActivity, 11));
                } else {
                    mapActivity.showObsForm = true;
                    mapActivity.showFormObservations();
                }
                edit.putBoolean("show_obs_form", mapActivity.showObsForm);
                edit.apply();
                return;
            case 5:
                // Created with kind 1 and passed to askDeleteObservation together with the list
                // and the index found below.
                MapListEventListener mapListEventListener = new MapListEventListener(mapActivity, 1);
                // The list is reloaded before the search, so the index found below matches the
                // list handed to askDeleteObservation.
                mapActivity.loadLastObservations(false);
                boolean found = false;
                int position = 0;
                // position ends as the index of the first observation whose id equals
                // observationId; if none matches, nothing is deleted.
                for (Observation observation : mapActivity.observations) {
                    // longValue() with == compares the numbers, so equal ids match even when they
                    // are separate Long objects.
                    if (observation.getId().longValue() == mapActivity.observationId) {
                        found = true;
                        break;
                    }
                    position++;
                }
                if (found) {
                    // Example: with ids 8, 3 and 5 and observationId 3, the loop stops with
                    // position 1.
                    ObservationUtils.askDeleteObservation(mapActivity, mapListEventListener, mapActivity.observations, position, true);
                    return;
                }
                return;
            default:
                // The popup is anchored to the layer button.
                PopupMenu popupMenu = new PopupMenu(mapActivity, mapActivity.mapLayerButton);
                int layerIndex = 0;
                int menuPosition = 0;
                // layerNames and layerIds are parallel lists. layerIndex walks both, while
                // menuPosition counts only the items added. If layer 1 of 3 is skipped, layer 2
                // goes to menu position 1.
                for (String layerName : mapActivity.layerNames) {
                    long layerId = mapActivity.layerIds.get(layerIndex);
                    // Special taxonomic-group layers are offered only in connection mode 1.
                    if (!ObservationUtils.isSpecialTaxoGroup(layerId) || ObservationUtils.getConnectionMode(mapActivity) == 1) {
                        // The layer id, cast to int, becomes the item id that
                        // LayerMenuItemClickListener reads back as the chosen layer.
                        popupMenu.getMenu().add(1, (int) layerId, menuPosition, layerName);
                        // getItem takes the position among the items added so far, which is why
                        // menuPosition is used and not layerIndex.
                        popupMenu.getMenu().getItem(menuPosition).setCheckable(true);
                        // Only the layer equal to atlasSetting starts checked. If that layer was
                        // filtered out, no item is checked.
                        if (layerId == mapActivity.atlasSetting) {
                            popupMenu.getMenu().getItem(menuPosition).setChecked(true);
                        }
                        menuPosition++;
                    }
                    layerIndex++;
                }
                // Exclusive group: checking one layer unchecks the others.
                popupMenu.getMenu().setGroupCheckable(1, true, true);
                // LayerMenuItemClickListener receives this listener, and through it the activity,
                // so it can act on the chosen item.
                popupMenu.setOnMenuItemClickListener(new LayerMenuItemClickListener(this, 0));
                popupMenu.show();
                return;
        }
    }
}
