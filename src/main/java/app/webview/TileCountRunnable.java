/*
 * Writes the page's tile count into the activity's sizeText through a formatted string resource,
 * and is meant to run on the UI thread since it changes a view.
 */
package app.webview;

import ch.drareren.naturalist.R;

/**
 * Kind 0: shows under the zoom bar how many tiles the area holds, as the page counted them.
 */
public final class TileCountRunnable implements Runnable {
    public final MapDownloadJsInterface bridge;
    public final int nbTiles;
    public final int kind;

    public TileCountRunnable(MapDownloadJsInterface bridge, int nbTiles, int kind) {
        this.bridge = bridge;
        this.nbTiles = nbTiles;
        this.kind = kind;
    }

    @Override
    public void run() {
        bridge.activity.sizeText.setText(bridge.activity.getString(R.string.map_download_tiles_count, nbTiles));
    }
}
