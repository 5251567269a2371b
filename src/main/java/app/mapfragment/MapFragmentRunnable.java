/*
 * Runs JavaScript in the fragment's WebView: kind 3 calls the page's centerMapAt with longitude
 * first, then latitude, then 1. Any other kind does nothing.
 */
package app.mapfragment;

import detailtabs.MapFragment;

/**
 * Kind 3, posted when the details map page has loaded: centres the map and the pin on the
 * observation.
 */
public final class MapFragmentRunnable implements Runnable {
    public final MapFragment fragment;
    public final int kind;

    public MapFragmentRunnable(MapFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 3) {
            fragment.webView.loadUrl("javascript: centerMapAt(" + fragment.longitude + ", " + fragment.latitude + ", 1);");
        }
    }
}
