/*
 * Runs in three steps across threads. onPreExecute, on the UI thread, sets up and shows the
 * progress dialog with its cancel handlers. doInBackground walks every grid column by column,
 * stops early on cancel or on the storage limit, and publishes a running tile count.
 * onPostExecute, back on the UI thread, writes the byte counters back to the bridge, adds the
 * finished zooms to the activity and closes the dialog. Until then used, free and zooms are
 * touched only by the background loop.
 */
package app.webview;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import app.actions.ClickHandler;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;
import ch.drareren.naturalist.util.ObservationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the tiles of the area the page chose into the cache, with a progress bar. A tile is
 * baseUrl (or one of the comma-separated subDomains, as the page picks them) + key/zoom/x/y.ext,
 * saved under its path after that root with "/ . & =" turned into "_" and the extension restored,
 * the name the page looks up. It stops when the bridge (taskHolder) is cancelled, or when the
 * cache reaches limit_storage or less than 20 MB stay free; availableBytes and requiredBytes of
 * the bridge hold, in the order the activity passes them, the cache's size and the free space.
 * The zooms done go into the activity's resolutions, which it reports when it closes.

 */
public final class TileDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    public final MapDownloadJsInterface taskHolder;
    public final PreferenceMapDownloadMapActivity activity;
    public final String[] roots;
    public final String key;
    public final String queryParams;
    public final String ext;
    public final List<TileGrid> grids;
    public final int count;
    public final ProgressDialog dialog;
    public long used;
    public long free;
    public final List<Integer> zooms = new ArrayList<>();

    public TileDownloadTask(MapDownloadJsInterface bridge, PreferenceMapDownloadMapActivity activity, String baseUrl, String key,
                            String subDomains, String queryParams, String ext, List<TileGrid> grids, int count,
                            ProgressDialog progressDialog, float minX, float maxX, float minY, float maxY, String srsCode, String bboxCode) {
        this.taskHolder = bridge;
        this.activity = activity;
        // roots always holds at least baseUrl: subDomains "a,b" gives [baseUrl, a, b], and an
        // empty subDomains gives [baseUrl].
        this.roots = (subDomains.equals("") ? baseUrl : baseUrl + "," + subDomains).split(",");
        this.key = key;
        this.queryParams = queryParams;
        this.ext = ext;
        this.grids = grids;
        this.count = count;
        this.dialog = progressDialog;
        // Copied into local counters so the background loop does not write to the bridge while it
        // runs; onPostExecute writes them back.
        this.used = bridge.availableBytes;
        this.free = bridge.requiredBytes;
    }

    /** The cache file name of a tile from its path after the root, e.g. "stub/3/4/5.png" gives "stub_3_4_5.png". */
    public static String fileName(String path) {
        // The query part is kept, with only "=" and "&" replaced, e.g. "k/3/4/5.png?a=b" gives
        // "k_3_4_5.png?a_b". Only lowercase png, jpeg and jpg get their dot back; any other ext
        // stays as "_ext".
        return path.replace("/", "_").replace(".", "_").replace("&", "_").replace("=", "_")
                .replace("_png", ".png").replace("_jpeg", ".jpeg").replace("_jpg", ".jpg");
    }

    /** Its Cancel button (ClickHandler 18) and Back (ProgressCancelListener 0) stop the download. */
    @Override
    protected void onPreExecute() {
        WebPageListener listener = new WebPageListener(this);
        dialog.setMessage(activity.getString(R.string.map_download_tiles_progress));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new ClickHandler(listener, 18));
        dialog.setOnCancelListener(new ProgressCancelListener(listener, 0));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMax(count);
        dialog.setProgress(0);
        // The dialog is shown only while the activity is not finishing, but the download itself
        // runs either way.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Counts tiles across all grids, so the last value matches the max of count set in
        // onPreExecute.
        int done = 0;
        for (TileGrid grid : grids) {
            for (int x = grid.xStart; x < grid.xStart + grid.nbHorizontalTiles; x++) {
                for (int y = grid.yStart; y < grid.yStart + grid.nbVerticalTiles; y++) {
                    // Checked before each tile, so a cancel takes effect within one download.
                    // Returning true here means no storage alert is shown.
                    if (taskHolder.cancelled || isCancelled()) {
                        return true;
                    }
                    // Returning false makes onPostExecute show the storage-limit alert, and the
                    // grid in progress is not added to zooms.
                    if (used / 1000000L >= taskHolder.storageLimitMb || free / 1048576.0F < 20.0F) {
                        return false;
                    }
                    // Spreads tiles over the roots by (x + y): with three roots, tile (4, 5) uses
                    // roots[0] because 9 % 3 is 0.
                    String root = roots[(x + y) % roots.length];
                    String url = root + key + "/" + grid.zoom + "/" + x + "/" + y + "." + ext + queryParams;
                    // The cache name comes from the URL after the root, so every root maps one
                    // tile to the same file.
                    long size = ObservationUtils.downloadTile(url, fileName(url.substring(root.length())), taskHolder.cacheDir);
                    used += size;
                    free -= size;
                    publishProgress(++done);
                }
            }
            // A zoom is recorded only when all of its tiles were fetched without a stop.
            zooms.add(grid.zoom);
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... done) {
        dialog.setProgress(done[0]);
    }

    @Override
    protected void onPostExecute(Boolean complete) {
        // Writes the counters back even after a stop, so later TileLoadTask checks see the bytes
        // this download added.
        taskHolder.availableBytes = used;
        taskHolder.requiredBytes = free;
        activity.resolutions.addAll(zooms);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // complete is false only on the storage stop, so a cancel shows no alert.
        if (!complete && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.preference_map_download_map_local_storage_limit_reached_title)
                    .setMessage(R.string.preference_map_download_map_local_storage_limit_reached_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }
}
