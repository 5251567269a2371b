package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import app.actions.HomeListTask;
import app.addobservation.listeners.PinDialogOkListener;
import app.addobservation.listeners.PinNotLoadedDialogRunnable;
import app.addobservation.listeners.PlaceLocationMapRunnable;
import app.addobservation.listeners.RadiusMapRunnable;
import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.addobservation.MapDownloadTask;
import ch.drareren.naturalist.ui.addobservation.PlaceRunnable;
import ch.drareren.naturalist.ui.addobservation.ProtocolPlaceActivity;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsActivity;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsMapFragment;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationRadius;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceLocationMapActivity;
import ch.drareren.naturalist.ui.showdetails.ShowAllDetailsFragmentActivity;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;

import logging.AppLog;
import reporting.ErrorReporter;

/**
 * The "DRAREREN" bridge of www/map_view.html. kind tells the host: 1 MapActivity, 2 the map tab of
 * ShowAllDetailsFragmentActivity (which only shows the observation), 5 TwoPanelsActivity, 6
 * ProtocolPlaceActivity, 7 PlaceCreationRadius, 8 PlaceLocationMapActivity.
 * Methods marked @JavascriptInterface run on the WebView's bridge thread, so view work is posted
 * to the UI thread.
 */
public final class JsViewInterface
{
	public final Activity activity;
	public final int kind;

	/**
	 * Tiles shown on the map are kept in the same ".cache" folder as the offline download.
	 * HomeListTask fills cacheSize and freeSpace in the background and sets downloadEnabled.
	 */
	public final String cacheDirName;
	public final File cacheDir;
	public long cacheSize;
	public long freeSpace;
	public boolean downloadEnabled = false;
	public boolean cacheEmptied = false;
	public final int storageLimitMb;
	public final String mapLayersJson;

	public final ErrorReporter reporter = ErrorReporter.getInstance();

	public JsViewInterface(final Activity activity, final int kind)
	{
		this.activity = activity;
		this.kind = kind;

		final File externalFilesDir = activity.getExternalFilesDir(null);
		cacheDirName = (externalFilesDir != null ? externalFilesDir.getParent() : activity.getFilesDir().getParent()) + "/.cache";
		cacheDir = new File(cacheDirName);
		cacheDir.mkdirs();

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		storageLimitMb = preferences.getInt("limit_storage", 100);
		mapLayersJson = preferences.getString("json_data_maps", "");

		new HomeListTask(this, 0).execute();
	}

	/**
	 * Called by the page once the map is drawn. This pairs with PageFinishedClient: whichever of
	 * the two arrives second starts the host's first map step.
	 */
	@JavascriptInterface
	public void callMapReady()
	{
		switch (kind) {
			case 1:
				((MapActivity) activity).onMapReady();
				break;
			case 2:
				break;
			case 5:
				((TwoPanelsActivity) activity).mapFragment.onMapReady();
				break;
			case 6:
				final ProtocolPlaceActivity protocolPlaceActivity = (ProtocolPlaceActivity) activity;
				protocolPlaceActivity.isPending = true;
				protocolPlaceActivity.sitesLoaded = protocolPlaceActivity.isDirty;
				if (protocolPlaceActivity.sitesLoaded) {
					activity.runOnUiThread(new PlaceRunnable(protocolPlaceActivity, 1));
				}
				break;
			case 7:
				final PlaceCreationRadius placeCreationRadius = (PlaceCreationRadius) activity;
				placeCreationRadius.permissionGranted = true;
				placeCreationRadius.mapReady = placeCreationRadius.locationKnown;
				if (placeCreationRadius.mapReady) {
					activity.runOnUiThread(new RadiusMapRunnable(placeCreationRadius, 1));
				}
				break;
			default:
				final PlaceLocationMapActivity placeLocationMapActivity = (PlaceLocationMapActivity) activity;
				placeLocationMapActivity.resumed = true;
				placeLocationMapActivity.geolocActive = placeLocationMapActivity.mapLayerSelected;
				if (placeLocationMapActivity.geolocActive) {
					activity.runOnUiThread(new PlaceLocationMapRunnable(placeLocationMapActivity, 4));
				}
		}
	}

	/**
	 * Answer of getCurrentPinPosition(): a JSON object with lon, lat, zoom, screen_lat and
	 * screen_lon (the map centre), tile_on_pin (1 when the tile under the pin is loaded), error
	 * ("" or "check_intersect_polygon_error") and place (key of the protocol polygon holding
	 * the pin, else of the geometry nearest it, "" without one). The values go to the host in MapPositionUtils.saveMapPosition's
	 * order, longitude first.
	 */
	@JavascriptInterface
	public void returnPosition(final String position)
	{
		final JsonNode pin;
		try {
			pin = new ObjectMapper().readTree(position);
		} catch (Exception e) {
			AppLog.error("Sightings JS", "returnPosition " + position);
			reporter.report(e);
			return;
		}
		final double longitude = pin.path("lon").asDouble();
		final double latitude = pin.path("lat").asDouble();
		final int zoom = pin.path("zoom").asInt();
		final double screenLat = pin.path("screen_lat").asDouble();
		final double screenLon = pin.path("screen_lon").asDouble();
		final int tileOnPin = pin.path("tile_on_pin").asInt();
		final String error = pin.path("error").asText("");
		final String place = pin.path("place").asText("");
		switch (kind) {
			case 1:
				activity.runOnUiThread(() -> ((MapActivity) activity).onSaveLocation(longitude, latitude, zoom, screenLat, screenLon, tileOnPin, error, place));
				break;
			case 5:
				activity.runOnUiThread(() -> ((TwoPanelsActivity) activity).mapFragment.initSavePosition(longitude, latitude, zoom, screenLat, screenLon, tileOnPin, error, place));
				break;
			case 8:
				final PlaceLocationMapActivity placeLocationMapActivity = (PlaceLocationMapActivity) activity;
				// A pin on a tile that is not loaded yet asks first; otherwise it goes on as OK would.
				if (tileOnPin == 0) {
					activity.runOnUiThread(new PinNotLoadedDialogRunnable(placeLocationMapActivity, longitude, latitude));
				} else {
					activity.runOnUiThread(() -> new PinDialogOkListener(placeLocationMapActivity, longitude, latitude).onOneClick(null, 0));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Answer of getCurrentLayerId(): the place search of MapActivity runs on the shown layer,
	 * near the last saved position.
	 */
	@JavascriptInterface
	public void returnLayerId(final long layerId)
	{
		if (kind == 1) {
			final MapActivity mapActivity = (MapActivity) activity;
			final String latitude = mapActivity.preferences.getString("last_saved_latitude", "46.0");
			final String longitude = mapActivity.preferences.getString("last_saved_longitude", "7.0");
			activity.runOnUiThread(() -> new MapDownloadTask(mapActivity, mapActivity, layerId).execute(mapActivity.sourceName, latitude, longitude));
		}
	}

	/**
	 * The page reports the observation picked on the map (TwoPanels) or the one sent by
	 * addOtherObsToMap / selectOtherSpeciesOnMap (MapActivity). MapActivity then edits that
	 * observation and keeps its own in ORIGINAL_OBSERVATION_ID for unselectOtherObservation.
	 */
	@JavascriptInterface
	public void onOtherObservationSelected(final String id)
	{
		if (kind == 5) {
			((TwoPanelsActivity) activity).detailFragment.onOtherObservationSelected(id);
		} else if (kind == 1) {
			final MapActivity mapActivity = (MapActivity) activity;
			if (!mapActivity.extras.containsKey("ORIGINAL_OBSERVATION_ID")) {
				mapActivity.extras.putLong("ORIGINAL_OBSERVATION_ID", mapActivity.observationId);
			}
			mapActivity.observationId = Long.parseLong(id);
			mapActivity.extras.putLong("OBSERVATION_ID", mapActivity.observationId);
			mapActivity.extras.putBoolean("IS_UPDATE", true);
			mapActivity.isUpdate = true;
		}
	}

	@JavascriptInterface
	public void onOtherObservationUnSelected(final String id)
	{
		if (kind == 5) {
			((TwoPanelsActivity) activity).detailFragment.onOtherObservationUnSelected(id);
		}
	}

	/**
	 * TwoPanels: a second observation picked while one is selected becomes the relation target.
	 */
	@JavascriptInterface
	public void updateRelationTo(final String id)
	{
		if (kind == 5) {
			((TwoPanelsActivity) activity).detailFragment.updateRelationTo(id);
		}
	}

	/**
	 * ProtocolPlaceActivity: the place tapped on the map is the one "next" opens.
	 */
	@JavascriptInterface
	public void selectPlace(final String placeId)
	{
		if (kind == 6) {
			((ProtocolPlaceActivity) activity).nextPlaceId = placeId;
		}
	}

	/**
	 * @return JSON: the protocol geometries as {"id": "WKT"} (MapActivity, TwoPanels), or the
	 * list of the site's places (ProtocolPlaceActivity)
	 */
	@JavascriptInterface
	public String getProtocolGeometry()
	{
		try {
			switch (kind) {
				case 1:
					return new ObjectMapper().writeValueAsString(((MapActivity) activity).placeGeometriesMap);
				case 5:
					return ((TwoPanelsActivity) activity).mapFragment.getProtocolGeometry();
				case 6:
					return new ObjectMapper().writeValueAsString(((ProtocolPlaceActivity) activity).placeMaps);
				default:
					return "{}";
			}
		} catch (Exception e) {
			reporter.report(e);
			return "{}";
		}
	}

	/**
	 * @return JSON of what the map shows around the place: place_lat and place_lon (the visited
	 * subplace), other_places (the site's other subplaces, "lat;lon/lat;lon"), radius_json (the
	 * protocol's radii in metres, JSON text), project_radius and project_radius_cnt (MapActivity),
	 * bounding_box (WKT of the area shown at start) and extra_geometries (JSON text, TwoPanels)
	 */
	@JavascriptInterface
	public String getSiteOverlay()
	{
		final ObjectNode overlay = new ObjectMapper().createObjectNode();
		switch (kind) {
			case 1:
				final MapActivity mapActivity = (MapActivity) activity;
				overlay.put("place_lat", mapActivity.subplaceLat).put("place_lon", mapActivity.subplaceLon).put("other_places", mapActivity.subplaceCoords)
						.put("radius_json", mapActivity.radiusJson).put("project_radius", mapActivity.projectRadius).put("project_radius_cnt", mapActivity.projectRadiusCount);
				break;
			case 5:
				final TwoPanelsMapFragment mapFragment = ((TwoPanelsActivity) activity).mapFragment;
				overlay.put("place_lat", mapFragment.place_coord_lat).put("place_lon", mapFragment.place_coord_lon).put("other_places", mapFragment.other_places_coord)
						.put("bounding_box", mapFragment.bounding_box_wkt).put("extra_geometries", mapFragment.extra_geometries);
				break;
			default:
				break;
		}
		return overlay.toString();
	}

	/**
	 * A tile already in the cache is returned as its path. Otherwise null is returned, so the
	 * page loads the tile from the network, and a TileSaveTask stores it while the cache is
	 * under the limit and 20 MB stay free.
	 */
	@JavascriptInterface
	public String getTileFromStorage(final String mapType, final String tileUrl, final String urlPrefix, final String subDir, final String cacheRoot)
	{
		final String tileFilePath = ObservationUtils.getCachedTileImagePath(mapType, cacheDirName, tileUrl, urlPrefix, subDir, cacheRoot);
		if (tileFilePath == null && downloadEnabled && cacheSize / 1000000L < storageLimitMb && freeSpace / 1048576.0F >= 20.0F) {
			new TileSaveTask(this, mapType, tileUrl, urlPrefix, subDir, cacheRoot).execute();
		}
		return tileFilePath;
	}

	/**
	 * Only the first call restarts the host with clear_cache_debug set, which clears the WebView
	 * cache. Later calls on this instance only log.
	 */
	@JavascriptInterface
	public void emptyCacheAndReload(final String reason)
	{
		if (cacheEmptied) {
			AppLog.debug("Sightings JS", "cache already empty " + reason);
			return;
		}
		cacheEmptied = true;
		AppLog.debug("Sightings JS", "emptyCacheAndReload " + reason);
		if (kind == 1) {
			((MapActivity) activity).restartActivity();
			return;
		}
		if (kind == 7) {
			activity.runOnUiThread(new RadiusMapRunnable((PlaceCreationRadius) activity, 2));
		} else if (kind == 8) {
			activity.runOnUiThread(new PlaceLocationMapRunnable((PlaceLocationMapActivity) activity, 3));
		}
		final Intent intent = activity.getIntent();
		intent.putExtra("clear_cache_debug", true);
		activity.finish();
		activity.startActivity(intent);
	}

	/**
	 * @return "x": width and "y": height in a JSON string
	 */
	@JavascriptInterface
	public String getWebviewSize()
	{
		Point size;
		if (kind == 5) {
			size = ((TwoPanelsActivity) activity).mapFragment.getWebviewSize();
		} else {
			final WebView webView = kind == 1 ? ((MapActivity) activity).webView
					: kind == 6 ? ((ProtocolPlaceActivity) activity).webView
					: kind == 7 ? ((PlaceCreationRadius) activity).mapWebView
					: kind == 2 ? ((ShowAllDetailsFragmentActivity) activity).mapFragment.webView
					: ((PlaceLocationMapActivity) activity).mapWebView;
			size = new Point(webView.getMeasuredWidth(), webView.getMeasuredHeight());
		}
		if (size == null) {
			size = new Point();
		}
		return "{ \"x\": " + size.x + ", \"y\": " + size.y + "}";
	}

	@JavascriptInterface
	public String getMapActivityType()
	{
		switch (kind) {
			case 1:
				return "MAP_ACTIVITY";
			case 2:
				return "SHOW_ALL_DETAILS_ACTIVITY";
			case 5:
				return "TWO_PANELS_ACTIVITY";
			case 6:
				return "PROTOCOL_PLACE_ACTIVITY";
			case 7:
				return "PLACE_CREATION_RADIUS_ACTIVITY";
			default:
				return "PLACE_LOCATION_MAP_ACTIVITY";
		}
	}

	/**
	 * Same answer as MapDownloadJsInterface.getHasNetwork.
	 */
	@JavascriptInterface
	public int getHasNetwork()
	{
		return ObservationUtils.getConnectionMode(activity);
	}

	@JavascriptInterface
	public int getLayerToDisplay()
	{
		switch (kind) {
			case 1:
				return ((MapActivity) activity).atlasSetting;
			case 2:
				return ((ShowAllDetailsFragmentActivity) activity).mapFragment.layerId;
			case 5:
				return ((TwoPanelsActivity) activity).mapFragment.getLayerToDisplay();
			case 6:
				return ((ProtocolPlaceActivity) activity).unitSystem;
			case 7:
				return ((PlaceCreationRadius) activity).mapLayerId;
			default:
				return ((PlaceLocationMapActivity) activity).mapLayerId;
		}
	}

	/**
	 * @return 1 when the page was loaded with the special layers (ids 1 to 4), 0 else
	 */
	@JavascriptInterface
	public int getLoadGoogleLayers()
	{
		switch (kind) {
			case 1:
				return ((MapActivity) activity).atlasActive ? 1 : 0;
			case 2:
				return 0;
			case 5:
				return ((TwoPanelsActivity) activity).mapFragment.getLoadGoogleLayers();
			case 6:
				return ((ProtocolPlaceActivity) activity).gpsEnabled ? 1 : 0;
			case 7:
				return ((PlaceCreationRadius) activity).mapLayerSelected ? 1 : 0;
			default:
				return ((PlaceLocationMapActivity) activity).layersAvailable ? 1 : 0;
		}
	}

	@JavascriptInterface
	public String getMapLayersProperties()
	{
		return mapLayersJson;
	}

	/**
	 * @return the list of renderers, as MapDownloadJsInterface gives it
	 */
	@JavascriptInterface
	public String getVectorRenderer()
	{
		final String release = Build.VERSION.RELEASE;
		if (release.equals("4.0") || release.equals("4.0.3") || release.equals("4.0.4")) {
			return "{renderers: [\"Canvas\"]}";
		}
		return "{renderers: [\"SVG\", \"Canvas\"]}";
	}
}
