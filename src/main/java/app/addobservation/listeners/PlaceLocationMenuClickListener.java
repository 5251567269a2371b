/*
 * Handles three map controls of PlaceLocationMapActivity, chosen by menuMode: the GPS button,
 * fetching the pin position from the map page, and the layer-picker popup. The layer popup lists
 * the activity's layers with the current one checked, and hands item clicks to
 * LayerMenuItemClickListener.
 */
package app.addobservation.listeners;

import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.LayerMenuItemClickListener;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceLocationMapActivity;
import ch.drareren.naturalist.util.MapPositionUtils;
import ch.drareren.naturalist.util.ObservationUtils;
import listeners.ClickListenerBase;

public final class PlaceLocationMenuClickListener extends ClickListenerBase {
    public final PlaceLocationMapActivity activity;
    public final int menuMode;

    public PlaceLocationMenuClickListener(PlaceLocationMapActivity activity, int menuMode) {
        super(100L);
        this.menuMode = menuMode;
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View it) {
        switch (menuMode) {
            case 0:
                // Clicks are ignored unless geolocation is active.
                if (activity.geolocActive) {
                    activity.accuracyText = activity.findViewById(R.id.distance_textview_gps_accuracy);
                    activity.accuracyText.setTextColor(ContextCompat.getColor(activity, R.color.gray));
                    activity.accuracyText.setText(activity.getText(R.string.distance_gps_searching));

                    boolean startOnly = activity.gpsDisplayMode.equals("start");

                    // In "start" mode, && short-circuits, so the permission check with request
                    // code 305 runs only after Play Services and a location client are confirmed.
                    // If any check fails, only the "searching" text changes.
                    if (startOnly && MapPositionUtils.checkPlayServices(activity) && activity.locationClient != null && activity.permissionHelper.checkAndRequest(305)) {
                        activity.requestLocationUpdates();
                    }

                    // Outside "start" mode, the stored position and accuracy go straight to the
                    // map, and layersLoaded is set.
                    if (!startOnly) {
                        activity.mapWebView.loadUrl("javascript: onGeolocationChange(" + activity.longitude + ", " + activity.latitude + ", " + activity.accuracy + ", true, true, true);");
                        activity.layersLoaded = true;
                    }
                }
                break;
            case 1:
                // The pin position is not returned through loadUrl. The page passes it to its
                // DRAREREN object via returnPosition.
                activity.mapWebView.loadUrl("javascript:  var res=getCurrentPinPosition(); DRAREREN.returnPosition(res);");
                break;
            default:
                PopupMenu popup = new PopupMenu(activity, activity.mapLayerButton);
                // iterator walks the parallel layerNames and layerIds lists, while index counts
                // only added items, so getItem(index) is the item just added. With three layers
                // where the second is skipped, the third gets index 1.
                int iterator = 0;
                int index = 0;
                for (String l : activity.layerNames) {
                    final long id = activity.layerIds.get(iterator);
                    // Layers in a special taxo group are listed only when the connection mode is
                    // 1.
                    if (!(ObservationUtils.isSpecialTaxoGroup(id) && ObservationUtils.getConnectionMode(activity) != 1)) {
                        // Group 1 with the layer id cast to int as the item id, so a layer chosen
                        // later can be matched by id.
                        popup.getMenu().add(1, (int) id, index, l);
                        popup.getMenu().getItem(index).setCheckable(true);
                        if (id == activity.mapLayerId) {
                            popup.getMenu().getItem(index).setChecked(true);
                        }
                        ++index;
                    }
                    ++iterator;
                }
                // Making group 1 exclusive lets only one layer show as checked at a time.
                popup.getMenu().setGroupCheckable(1, true, true);
                popup.setOnMenuItemClickListener(new LayerMenuItemClickListener(this, 2));
                popup.show();
        }
    }
}
