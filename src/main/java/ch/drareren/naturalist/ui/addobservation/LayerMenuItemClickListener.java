/*
 * Handles a pick in a map-layer popup menu for one of three map screens, chosen by mode: 0 is the
 * observation map, 1 is the radius screen, and any other value is the place location map. The
 * owner is cast to the click listener type that matches the mode, and the screen is reached
 * through that listener's field, so an owner paired with the wrong mode fails with a
 * ClassCastException. On each screen the item id becomes the stored layer id. A special taxo group
 * id seen for the first time reloads the whole map page and resets its readiness flags, while any
 * other id is passed to the page's manualChangeLayer script.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.addobservation.listeners.PlaceLocationMenuClickListener;
import app.addobservation.listeners.RadiusMenuClickListener;
import listeners.ClickListenerBase;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationRadius;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceLocationMapActivity;
import ch.drareren.naturalist.util.ObservationUtils;

public final class LayerMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Selects the branch in onMenuItemClick; every value other than 0 and 1 takes the place
     * location branch.
     */
    public final int mode;
    public final ClickListenerBase owner;

    public LayerMenuItemClickListener(ClickListenerBase clickListenerBase, int mode) {
        this.mode = mode;
        this.owner = clickListenerBase;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int mode = this.mode;
        ClickListenerBase clickListenerBase = this.owner;
        switch (mode) {
            case 0:
                MapActivity mapActivity = ((MapClickListener) clickListenerBase).activity;
                // Picks are ignored while gpsActive is false, but true is still returned, so the
                // event counts as handled either way.
                if (mapActivity.gpsActive) {
                    int itemId = menuItem.getItemId();
                    mapActivity.atlasSetting = itemId;
                    // The atlasActive check makes the full reload happen only once; after it,
                    // later special ids take the script path below.
                    if (ObservationUtils.isSpecialTaxoGroup((long) itemId) && !mapActivity.atlasActive) {
                        mapActivity.atlasActive = true;
                        mapActivity.atlasEnabled = true;
                        // Clearing gpsActive makes this listener ignore further picks until
                        // gpsActive is true again.
                        mapActivity.gpsActive = false;
                        mapActivity.locationAvailable = false;
                        mapActivity.mapLoaded = false;
                        // Blanking the view first makes the next load start from an empty page
                        // rather than from the current map.
                        mapActivity.webView.loadUrl("about:blank");
                        mapActivity.webView.loadUrl("file:///android_asset/www/map_view.html");
                    } else {
                        // Example: item id 3 runs manualChangeLayer(3); in the page.
                        mapActivity.webView.loadUrl("javascript: manualChangeLayer(" + itemId + ");");
                        if (mapActivity.hasForm) {
                            // The form is re-shown only when the saved preference, which defaults
                            // to true, allows it and gpsActive is still set.
                            boolean showForm = mapActivity.preferences.getBoolean("show_obs_form", true);
                            mapActivity.showObsForm = showForm;
                            if (mapActivity.gpsActive && showForm) {
                                mapActivity.showFormObservations();
                            }
                        }
                    }
                }
                return true;
            case 1:
                PlaceCreationRadius placeCreationRadius = ((RadiusMenuClickListener) clickListenerBase).radiusScreen;
                if (placeCreationRadius.mapReady) {
                    int radiusItemId = menuItem.getItemId();
                    placeCreationRadius.mapLayerId = radiusItemId;
                    // Applies the same first-time rule as mode 0, tracked by mapLayerSelected on
                    // the radius screen.
                    if (ObservationUtils.isSpecialTaxoGroup((long) radiusItemId) && !placeCreationRadius.mapLayerSelected) {
                        placeCreationRadius.mapLayerSelected = true;
                        placeCreationRadius.mapReady = false;
                        placeCreationRadius.locationKnown = false;
                        placeCreationRadius.permissionGranted = false;
                        placeCreationRadius.mapWebView.loadUrl("about:blank");
                        placeCreationRadius.mapWebView.loadUrl("file:///android_asset/www/map_view.html");
                    } else {
                        placeCreationRadius.mapWebView.loadUrl("javascript: manualChangeLayer(" + radiusItemId + ");");
                    }
                }
                return true;
            default:
                PlaceLocationMapActivity placeLocationMapActivity = ((PlaceLocationMenuClickListener) clickListenerBase).activity;
                if (placeLocationMapActivity.geolocActive) {
                    int placeItemId = menuItem.getItemId();
                    placeLocationMapActivity.mapLayerId = placeItemId;
                    // Here the once-only flag is layersAvailable; the reload also sets firstFix
                    // and clears geolocActive, mapLayerSelected and resumed.
                    if (ObservationUtils.isSpecialTaxoGroup((long) placeItemId) && !placeLocationMapActivity.layersAvailable) {
                        placeLocationMapActivity.layersAvailable = true;
                        placeLocationMapActivity.firstFix = true;
                        placeLocationMapActivity.geolocActive = false;
                        placeLocationMapActivity.mapLayerSelected = false;
                        placeLocationMapActivity.resumed = false;
                        placeLocationMapActivity.mapWebView.loadUrl("about:blank");
                        placeLocationMapActivity.mapWebView.loadUrl("file:///android_asset/www/map_view.html");
                    } else {
                        placeLocationMapActivity.mapWebView.loadUrl("javascript: manualChangeLayer(" + placeItemId + ");");
                    }
                }
                return true;
        }
    }
}
