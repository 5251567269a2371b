/*
 * Handles the buttons of PlaceCreationRadius by action code. 0 calls saveRadius(1L), 1 calls
 * saveRadius(2L), and any other value opens the layer-picker popup.
 */
package app.addobservation.listeners;

import android.view.View;
import android.widget.PopupMenu;

import ch.drareren.naturalist.ui.addobservation.LayerMenuItemClickListener;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationRadius;
import ch.drareren.naturalist.util.ObservationUtils;
import listeners.ClickListenerBase;

public final class RadiusMenuClickListener extends ClickListenerBase {

    public final PlaceCreationRadius radiusScreen;
    public final int action;

    public RadiusMenuClickListener(PlaceCreationRadius radiusScreen, int action) {
        super(100L);
        this.action = action;
        this.radiusScreen = radiusScreen;
    }

    @Override
    public final void onSingleClick(View it) {
        switch (action) {
            case 0:
                radiusScreen.saveRadius(1L);
                break;
            case 1:
                radiusScreen.saveRadius(2L);
                break;
            default:
                PopupMenu popup = new PopupMenu(radiusScreen, radiusScreen.mapLayerButton);
                int iterator = 0;
                int index = 0;
                // Parallel lists: iterator indexes layerIds, and index counts only the items
                // added. If the first of two layers is skipped, the second becomes menu item 0.
                for (String l : radiusScreen.layerNames) {
                    final long id = radiusScreen.layerIds.get(iterator);
                    // Special taxo group layers appear only when the connection mode is 1.
                    if (!(ObservationUtils.isSpecialTaxoGroup(id) && ObservationUtils.getConnectionMode(radiusScreen) != 1)) {
                        popup.getMenu().add(1, (int) id, index, l);
                        popup.getMenu().getItem(index).setCheckable(true);
                        if (id == radiusScreen.mapLayerId) {
                            popup.getMenu().getItem(index).setChecked(true);
                        }
                        ++index;
                    }
                    ++iterator;
                }
                // An exclusive checkable group, so choosing a layer leaves only that one checked.
                popup.getMenu().setGroupCheckable(1, true, true);
                // Code 1 here, while the place location screen passes 2, so the shared listener
                // can tell the screens apart.
                popup.setOnMenuItemClickListener(new LayerMenuItemClickListener(this, 1));
                popup.show();
                return;
        }
    }
}
