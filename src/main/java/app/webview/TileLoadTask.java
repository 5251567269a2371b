/*
 * Stores one tile off the UI thread. doInBackground checks the bridge's counters, builds the cache
 * name and fetches the tile. onPostExecute, back on the UI thread, adds the returned size to the
 * counters, so the next check sees it.
 */
package app.webview;

import android.os.AsyncTask;

import ch.drareren.naturalist.util.ObservationUtils;

/**
 * Stores in the cache a tile that the download page shows, named as
 * ObservationUtils.getCachedTileImagePath looks it up, while the cache is under the limit and
 * 20 MB stay free. availableBytes and requiredBytes of the bridge hold, in the order the activity
 * passes them, the cache's size and the free space.
 */
public final class TileLoadTask extends AsyncTask<Void, Void, Long> {
    public final MapDownloadJsInterface bridge;
    public final String mapType;
    public final String tileUrl;
    public final String urlPrefix;
    public final String subDir;
    public final String cacheRoot;

    public TileLoadTask(MapDownloadJsInterface bridge, String mapType, String tileUrl, String urlPrefix, String subDir, String cacheRoot) {
        this.bridge = bridge;
        this.mapType = mapType;
        this.tileUrl = tileUrl;
        this.urlPrefix = urlPrefix;
        this.subDir = subDir;
        this.cacheRoot = cacheRoot;
    }

    @Override
    protected Long doInBackground(Void... params) {
        if (bridge.availableBytes / 1000000L >= bridge.storageLimitMb || bridge.requiredBytes / 1048576.0F < 20.0F) {
            return 0L;
        }
        // For WMTS the name starts in tileUrl at the index of the first '{' in urlPrefix;
        // otherwise it is tileUrl after the whole prefix.
        String name = TileDownloadTask.fileName(mapType.equals("WMTS") ? tileUrl.substring(urlPrefix.indexOf('{')) : tileUrl.substring(urlPrefix.length()));
        // cacheRoot is prepended to the name only when subDir is empty.
        return ObservationUtils.downloadTile(tileUrl, subDir.equals("") ? cacheRoot + name : name, bridge.cacheDir);
    }

    @Override
    protected void onPostExecute(Long size) {
        bridge.availableBytes += size;
        bridge.requiredBytes -= size;
    }
}
