/*
 * Builds and shows a popup menu of map layers when the layer button is tapped, then applies the
 * choice to the place map page. layerNames and layerIds are parallel lists read at the same index,
 * and special layers are listed only in connection mode 1. The current unitSystem value marks the
 * checked item, and picking an item stores its id back into unitSystem.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import ch.drareren.naturalist.util.ObservationUtils;

public final class PlacePopupMenuClickListener extends listeners.ClickListenerBase {
    private final ProtocolPlaceActivity activity;

    public PlacePopupMenuClickListener(final ProtocolPlaceActivity activity) {
        super(100L);
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(final View view) {
        // count walks layerNames and layerIds together, while count2 counts the items actually
        // added, so it is the new item's position. For example, layers A, B and C, with B special
        // outside mode 1, give item A at position 0 and item C at position 1.
        int count = 0;
        int count2 = 0;

        final ProtocolPlaceActivity activity = this.activity;
        PopupMenu popup = new PopupMenu(activity, activity.mapLayerChangeButton);
        for (final String name : activity.layerNames) {
            final long layerId = (Long) activity.layerIds.get(count);
            if (ObservationUtils.isSpecialTaxoGroup(layerId)) {
                if (ObservationUtils.getConnectionMode(activity) == 1) {
                    // The layer id becomes the item id, cast to int, and the listener below reads
                    // it back.
                    popup.getMenu().add(1, (int) layerId, count2, name);
                    popup.getMenu().getItem(count2).setCheckable(true);
                    if (layerId == activity.unitSystem) {
                        popup.getMenu().getItem(count2).setChecked(true);
                    }
                    ++count2;
                }
            } else {
                popup.getMenu().add(1, (int) layerId, count2, name);
                popup.getMenu().getItem(count2).setCheckable(true);
                if (layerId == activity.unitSystem) {
                    popup.getMenu().getItem(count2).setChecked(true);
                }
                ++count2;
            }
            ++count;
        }
        // Exclusive checking makes the group act as radio items, so only one layer is checked at a
        // time.
        popup.getMenu().setGroupCheckable(1, true, true);
        // The chosen layer is shown in the loaded page; the first switch to a special layer
        // reloads the page, as on the other map screens.
        popup.setOnMenuItemClickListener(item -> {
            activity.unitSystem = item.getItemId();
            // Switching to a special layer while gpsEnabled is false sets that flag, clears the
            // loading flags and reloads map_view.html. Any other choice only calls
            // manualChangeLayer in the loaded page.
            if (ObservationUtils.isSpecialTaxoGroup((long) activity.unitSystem) && !activity.gpsEnabled) {
                activity.gpsEnabled = true;
                activity.sitesLoaded = activity.isDirty = activity.isPending = false;
                activity.webView.loadUrl("file:///android_asset/www/map_view.html");
            } else {
                activity.webView.loadUrl("javascript: manualChangeLayer(" + activity.unitSystem + ");");
            }
            return true;
        });
        popup.show();
    }
}
