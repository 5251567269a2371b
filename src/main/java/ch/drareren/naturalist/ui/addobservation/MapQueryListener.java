/*
 * Handles submission of the map search field. It asks the web map for its current layer id through
 * a JavaScript call to DRAREREN.returnLayerId, stores the query as sourceName and collapses the
 * toolbar search. Typing is ignored.
 */
package ch.drareren.naturalist.ui.addobservation;

import androidx.appcompat.widget.SearchView;

public final class MapQueryListener implements SearchView.OnQueryTextListener {

    public final MapActivity activity;

    public MapQueryListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        activity.webView.loadUrl("javascript: var currentLayerId=getCurrentLayerId(); DRAREREN.returnLayerId(currentLayerId);");
        this.activity.sourceName = s;
        this.activity.toolbar.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return true;
    }
}
