/*
 * Object whose @JavascriptInterface methods are called by the map page's script in the WebView on
 * the map-download preference screen. Calls that change the screen are passed to the activity
 * through runOnUiThread as MapDownloadRunnable or other runnables, each with a numeric action
 * code. The constructor sets up a .cache directory next to the app's files directory and reads the
 * storage limit and layer JSON from the default preferences. downloadMapTiles turns a JSON array
 * of tile grids into TileGrid objects and starts a TileDownloadTask that shares this object and
 * its progress dialog. getTileFromStorage serves tiles from that cache or starts a TileLoadTask to
 * load them.
 */
package app.webview;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.preference.PreferenceManager;

import logging.AppLog;
import app.mapdownload.MapDownloadRunnable;
import reporting.ErrorReporter;
import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MapDownloadJsInterface
{
	public final PreferenceMapDownloadMapActivity activity;

	public final int layerType;

	/**
	 * The parent of the files directory plus "/.cache", so ".../files" becomes the sibling
	 * ".../.cache".
	 */
	public final String cacheDir;
	public final int storageLimitMb;
	public final String mapLayersJson;

	public TileDownloadTask tileDownloadTask;
	public boolean cancelled = false;
	public final ProgressDialog progressDialog;
	public long availableBytes;
	public long requiredBytes;
	/**
	 * Makes emptyCacheAndReload do its clear-and-restart only once for each instance.
	 */
	public boolean cacheEmptied;

	public final ErrorReporter log = ErrorReporter.getInstance();

	public MapDownloadJsInterface(final PreferenceMapDownloadMapActivity activity,
			final int layerType,
			final long availableBytes,
			final long requiredBytes)
	{
		this.activity = activity;
		cacheEmptied = false;

		// getExternalFilesDir can return null when shared storage is not available; the internal
		// files directory is then used instead.
		final File externalFilesDir = activity.getExternalFilesDir(null);
		if (externalFilesDir != null)
		{
			this.cacheDir = externalFilesDir.getParent()+"/.cache";
		} 
		else 
		{
			this.cacheDir = activity.getFilesDir().getParent()+"/.cache";
		}


		this.progressDialog = new ProgressDialog(activity);
		this.availableBytes = availableBytes;
		this.requiredBytes = requiredBytes;

		final File cacheDirectory = new File(cacheDir);
		if (!cacheDirectory.exists()) {
			cacheDirectory.mkdirs();
		}

		try {
			// An empty .nomedia file tells the media scanner to skip the cached tile images. If
			// writing it fails, the error is reported and construction continues.
			FileWriter localFileWriter = new FileWriter(cacheDir + "/" + ".nomedia");
			localFileWriter.close();
		} catch (IOException localIOException) {
			log.report(localIOException);
		}

		final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Defaults to 100 and an empty string when the preference keys are missing.
		storageLimitMb = defaultSharedPreferences.getInt("limit_storage", 100);
		mapLayersJson = defaultSharedPreferences.getString("json_data_maps", "");
		this.layerType = layerType;
	}

	/**
	 * Javascript needs to call this when map is ready
	 */
	@JavascriptInterface
	public void callMapReady()
	{
		// The activity's mapReady and pageFinished flags make up a handshake. This call posts
		// action 0 only if the page has already finished, and PageFinishedClient makes the same
		// check from the other side.
		activity.mapReady = true;
		if (activity.pageFinished) {
			activity.runOnUiThread(new MapDownloadRunnable(activity, 0));
		}
	}
	
	/**
	 * Callback from javascript - display the number of tiles to be downloaded
	 */
	@JavascriptInterface
	public void displayNbreTiles(int nbreTiles)
	{
		// The count arrives on the script's thread, so it is shown through a UI-thread runnable.
		final TileCountRunnable obj = new TileCountRunnable(this, nbreTiles, 0);

		activity.runOnUiThread(obj);
	}

	@JavascriptInterface
	public void downloadMapTiles(
			final String mapBaseUrl,
			final String mapKey,
			final String mapSubDomains,
			final String mapQueryParams,
			final String mapExt,
			final String mapLayers,
			final float min_x,
			final float max_x,
			final float min_y,
			final float max_y,
			final String projSrsCode,
			final String projBboxCode)
	{
		// Cleared at the start of each download, so a cancel from an earlier run does not stop
		// this one.
		this.cancelled = false;

		final List<TileGrid> grids = new ArrayList<>();
		int tilesCount = 0;

		try {
			final ObjectMapper objectMapper = new ObjectMapper();
			// mapLayers must be a JSON array of objects whose zoom, grid_x_start, grid_y_start,
			// nbHorizontalTiles and nbVerticalTiles values deserialize as Integer, or the casts
			// below throw.
			final JsonNode layerNode = objectMapper.readTree(mapLayers);

			final int layersCount = layerNode.size();

			final JsonNode[] layers = new JsonNode[layersCount];
			for (int layerIndex = 0; layerIndex < layersCount; ++layerIndex) {
				layers[layerIndex] = layerNode.get(layerIndex);

				final Map<String, Object> layer = objectMapper.treeToValue(layers[layerIndex], Map.class);

				final int nbHorizontalTiles = (int) layer.get("nbHorizontalTiles");
				final int nbVerticalTiles = (int) layer.get("nbVerticalTiles");

				grids.add(new TileGrid(
						(int) layer.get("zoom"),
						(int) layer.get("grid_x_start"),
						(int) layer.get("grid_y_start"),
						nbHorizontalTiles,
						nbVerticalTiles
				));

				// A layer that is 3 tiles wide and 4 tiles high adds 12 to the total.
				tilesCount += nbHorizontalTiles * nbVerticalTiles;
			}
		} catch (Exception e) {
			// After a parse error the task still starts, using only the grids added before the
			// failure.
			log.report(e);
		}

		// The task gets this object and the shared progress dialog, so it can read the cancelled
		// flag and the other state here.
		this.tileDownloadTask = new TileDownloadTask(
				this,
				activity,
				mapBaseUrl,
				mapKey,
				mapSubDomains,
				mapQueryParams,
				mapExt,
				grids,
				tilesCount,
				progressDialog,
				min_x,
				max_x,
				min_y,
				max_y,
				projSrsCode,
				projBboxCode
		);

		this.tileDownloadTask.execute();
	}

	@JavascriptInterface
	public String getTileFromStorage(final String baseUrl,
									 final String key,
									 final String x,
									 final String y,
									 String mapZoom,
									 final String subDomain,
									 final String queryParams)
	{
		// On a cache hit the stored path goes straight back to the script.
		final String tileFilePath = ObservationUtils.getCachedTileImagePath(
				baseUrl, cacheDir, x, y, mapZoom, subDomain);

		if (tileFilePath != null) {
			return tileFilePath;
		}

		try {
			Integer.valueOf(queryParams);
		} catch (NumberFormatException e) {
			// Query parameters need not be numeric; the tile load below does not use them.
		}

		// On a miss, a load is started in the background and null is returned, so the script gets
		// no path from this call.
		new TileLoadTask(this, baseUrl, x, y, mapZoom, subDomain).execute();

		return null;
	}


	@JavascriptInterface
	public void zoomEnd()
	{
		// Posts action 1 of DeferredActionRunnable on the UI thread.
		final Runnable obj = new DeferredActionRunnable(this, 1);
		activity.runOnUiThread(obj);
	}

	/**
	 * Callback from javascript - set download right
	 * @param right non-zero if downloading is allowed
	 */
	@JavascriptInterface
	public void setDownloadRight(final int right) {
		// Any non-zero value means allowed. Action 1 is posted only when the value differs from
		// the one the activity already has.
		final boolean copyrightShown = right != 0;
		if (activity.copyrightShown != copyrightShown)
		{
			activity.copyrightShown = copyrightShown;
			activity.runOnUiThread(new MapDownloadRunnable(activity, 1));
		}
	}
	
	/**
	 * Callback from javascript - get webview size
	 * @return "x": width and "y": height in a JSON string
	 */
	@JavascriptInterface
	public String getWebviewSize()
	{
		// Measured sizes are 0 until the WebView has been laid out.
		Point size = new Point(activity.webView.getMeasuredWidth(), activity.webView.getMeasuredHeight());

		return "{ \"x\": " + size.x + ", \"y\": " + size.y + "}";
	}

	@JavascriptInterface
	public void emptyCacheAndReload(final String reason) {
		if (cacheEmptied == false) {
			cacheEmptied = true;
			// Posts action 2, then sets clear_cache_debug on the activity's own intent and
			// restarts the activity with it, so the new instance receives the extra.
			activity.runOnUiThread(new MapDownloadRunnable(activity, 2));
			activity.intent.putExtra("clear_cache_debug", true);
			activity.finish();
			activity.startActivity(activity.intent);
			AppLog.debug("Sightings JS", "emptyCacheAndReload (download) "+reason);
		} else {
			AppLog.debug("Sightings JS", "cache already empty (download) "+reason);
		}
	}

	/**
	 * Callback from javascript - get map activity type
	 * @return PREFERENCE_MAP_DOWNLOAD_MAP_ACTIVITY
	 */
	@JavascriptInterface
	public String getMapActivityType() {
		return "PREFERENCE_MAP_DOWNLOAD_MAP_ACTIVITY";
	}
	
	/**
	 * Callback from javascript - get has network
	 * @return 1 has network 0 else
	 */
	@JavascriptInterface
	public int getHasNetwork() {
		// Returns 1 only when a network is connected and checkNetworkCached returns false.
		return (ObservationUtils.isNetworkConnected(activity) && !ObservationUtils.checkNetworkCached(activity)) ? 1 : 0;
	}

	/**
	 * Callback from Javascript - get max zoom
	 * @return zoom
	 */
	@JavascriptInterface
	public int getSelectedMaxZoom() {
		// The zoom seek bar's progress value is used as the maximum zoom.
		return activity.zoomSeekBar.getProgress();
	}
	
	@JavascriptInterface
	public int getLayerToDisplay() {
		return this.layerType;
	}
	
	@JavascriptInterface
	public String getMapLayersProperties() {
		return mapLayersJson;
	}
	
	/**
	 * Callback from Javascript - get vector renderer
	 * @return the list of renderer
	 */
	@JavascriptInterface
	public String getVectorRenderer() {
		String renderer;

		String android_os_version = Build.VERSION.RELEASE;

		// An exact match on one of three release strings gives Canvas only. The result is a
		// JavaScript object literal with an unquoted key, not strict JSON.
		if(android_os_version.equals("4.0") || android_os_version.equals("4.0.3") || android_os_version.equals("4.0.4")) {
			renderer = "{renderers: [\"Canvas\"]}";
		} else {
			renderer = "{renderers: [\"SVG\", \"Canvas\"]}";
		}

		return renderer;
	}
}
