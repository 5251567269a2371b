/*
 * Switches the map layer picked in a popup menu, using the menu item id as the taxonomic group id.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import ch.drareren.naturalist.util.ObservationUtils;

public final class MapMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final LayerPopupClickListener owner;

    public MapMenuItemClickListener(LayerPopupClickListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Clicks before the map is ready are consumed and ignored.
        if (!owner.fragment.mapReady) return true;
        owner.fragment.layerType = item.getItemId();
        Long newTaxoGroupId = Long.valueOf(owner.fragment.layerType);
        // A special group whose layers are not yet enabled requires a full page reload. Otherwise
        // the layer is changed in place through manualChangeLayer.
        if (ObservationUtils.isSpecialTaxoGroup(newTaxoGroupId) && !owner.fragment.googleLayersEnabled) {
            // The map page has to be reloaded before special layers can be shown
            owner.fragment.googleLayersEnabled = true;
            owner.fragment.sendStartPosition = true;
            // Clearing mapReady makes the check above ignore further menu clicks until it is true
            // again.
            owner.fragment.mapReady = false;
            owner.fragment.pageFinished = false;
            owner.fragment.readyToShowMap = false;
            // The blank page is loaded first, and then map_view.html is loaded again from the app
            // assets.
            owner.fragment.mapWebView.loadUrl("about:blank");
            owner.fragment.mapWebView.loadUrl("file:///android_asset/www/map_view.html");
            owner.fragment.reDisplaySpeciesOnMap = true;
        } else {
            owner.fragment.manualChangeLayer(newTaxoGroupId);
        }
        return true;
    }
}
