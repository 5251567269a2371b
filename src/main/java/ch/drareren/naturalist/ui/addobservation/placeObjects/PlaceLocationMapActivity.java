/*
 * A map screen for choosing a place's location that loads the local map page in a WebView and
 * feeds it device location fixes. onCreate restores the last stored fix if it is less than five
 * minutes old and builds a high-accuracy LocationRequest whose interval depends on the GPS display
 * preference. It also prepares the permission helper and the layer lists. Unless that preference
 * is "start", onStart registers for updates and onStop removes them. Each fix reaches
 * locationChanged, which updates the accuracy text and saves the fix to shared preferences, and
 * when geolocActive is true also passes it to the page's onGeolocationChange function.
 * requestingUpdates records whether the client is currently registered, and granted permission
 * results register through requestLocationUpdates.
 */
package ch.drareren.naturalist.ui.addobservation.placeObjects;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.actions.IndexedValueListener;
import app.addobservation.listeners.PlaceLocationMapRunnable;
import app.addobservation.listeners.PlaceLocationMenuClickListener;
import app.mapdownload.CleanupTask;
import app.webview.JsViewInterface;
import app.webview.PageFinishedClient;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.MapLayers;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.MapPositionUtils;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.PermissionRequester;

import com.google.android.gms.location.LocationRequest;

import location.LocationClient;

import dialogs.DialogHelper;
import dialogs.DialogStyle;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import logging.AppLog;
import reporting.ErrorReporter;

/**
 * Mapping activity used for place creation.
 */
public class PlaceLocationMapActivity extends AppCompatActivity {

	public static final int LEVEL_NONE = 0;

	//variables for geolocation
	public LocationClient locationClient;
	/**
	 * The position starts at 0/0 with accuracy 1000 until a recent stored fix is restored in
	 * onCreate or a new fix arrives.
	 */
	public double longitude = 0;
	public double latitude = 0;
	public float accuracy = 1000;
	/**
	 * Formats accuracy to one decimal place, for example 4.27 as "4.3" and 0.5 as "0.5".
	 */
	public final DecimalFormat decimalFormat = new DecimalFormat("#0.0");
	/**
	 * Values compared in this class are "start", "continu" (the default) and "continu_fast";
	 * re-read from preferences in onResume, onPause and onNewIntent.
	 */
	public String gpsDisplayMode;
	/**
	 * True until the first fix is sent to the page, where it is passed as the fourth argument of
	 * onGeolocationChange.
	 */
	public boolean firstFix = true;
	public boolean paused = true;
	public boolean geolocActive=false;

	public Intent intent;
	public WebView mapWebView;
	public SharedPreferences preferences;
	public Bundle extras;
	public TextView accuracyText;
	public PermissionRequester permissionHelper;
	public ProgressDialog progressDialog;
	public ImageButton mapLayerButton;
	public boolean mapLayerSelected = false;
	public ArrayList<String> layerNames;
	public ArrayList<Long> layerIds;
	public int mapLayerId;
	public ImageButton geolocButton;
	public boolean resumed=false;
	public boolean layersLoaded=false;
	/**
	 * Set just before registering with the client and cleared after removal, so registration and
	 * removal are not repeated.
	 */
	public boolean requestingUpdates=false;
	/**
	 * Set true in onCreate when the default map id counts as a special taxo group.
	 */
	public boolean layersAvailable=false;
	public IndexedValueListener locationCallback;
	public LocationRequest locationRequest;
	public final ErrorReporter crashReporter = ErrorReporter.getInstance();

	public PlaceLocationMapActivity() {
		new HashMap<>();
	}

	/**
	 * Does nothing if updates are already requested, the client is missing or permission is not
	 * granted; used after permission results, while onStart registers directly.
	 */
	public final void requestLocationUpdates() {
		if (!requestingUpdates && locationClient != null) {
			// Check permission
			if (permissionHelper.isGranted()) {
				try {
					requestingUpdates= true;
					locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

				} catch (SecurityException e) {
				AppLog.error("FieldApp", "locationRequestUpdates SecurityException e: " + e.getMessage());
					crashReporter.recordException(e);
				}
			}
		}
	}


	/**
	 * A fix from the location client: shown with its accuracy, kept as the last position and sent
	 * to the map. In "start" mode the first fix ends the updates and the text greys after 30 s.
	 */
	public final void locationChanged(Location location) {
		longitude = location.getLongitude();
		latitude = location.getLatitude();
		accuracy = location.getAccuracy();
		accuracyText.setText(String.format(getString(R.string.distance_gps_accuracy), decimalFormat.format(accuracy)));
		// Under 30 m shows green, anything else red: 12.5 is green, 30.0 is red.
		accuracyText.setTextColor(ContextCompat.getColor(this, accuracy < 30.0f ? R.color.holo_green_dark : R.color.holo_red_dark));
		// Latitude and longitude are stored as strings and the time in milliseconds; onCreate
		// restores these within five minutes, and onPause sends the stored position to the page.
		preferences.edit().putFloat("last_accuracy", accuracy).putString("last_latitude", String.valueOf(latitude))
				.putString("last_longitude", String.valueOf(longitude)).putLong("last_localisation_time", new Date().getTime()).apply();
		if (geolocActive) {
			mapWebView.loadUrl("javascript: onGeolocationChange(" + longitude + ", " + latitude + ", " + accuracy + ", " + firstFix + ", true, false);");
			firstFix = false;
		}
		// In "start" mode one fix is enough: updates are removed and the flag is cleared, so a
		// later requestLocationUpdates can register again.
		if (gpsDisplayMode.equals("start") && requestingUpdates) {
			locationClient.removeLocationUpdates(locationCallback);
			requestingUpdates = false;
			new Handler(Looper.getMainLooper()).postDelayed(new PlaceLocationMapRunnable(this, 0), 30000);
		}
	}


	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.info("FieldApp", "PlaceLocationMapActivity onActivityResult");
	}


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		//nice to have preset states here
		geolocActive = false;
		mapLayerSelected = false;
		resumed=false;

		super.onCreate(savedInstanceState);

		AppLog.info("FieldApp", "PlaceLocationMapActivity onCreate");

		// Static content
		setContentView(R.layout.activity_place_location_map);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.map_title);
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		gpsDisplayMode = preferences.getString("preference_key_gps_display", "continu");

		long now = new Date().getTime();
		// A missing time reads as 0, so the difference is huge and nothing is restored.
		long lastTime = preferences.getLong("last_localisation_time", Long.parseLong("0"));
		long timeDiff = now - lastTime;

		// 300000 ms is five minutes: a fix saved 120000 ms ago is restored, while one saved 400000
		// ms ago leaves the 0/0/1000 defaults.
		if (timeDiff < 300000)
		{
			longitude = Double.parseDouble(preferences.getString("last_longitude", "0"));
			latitude = Double.parseDouble(preferences.getString("last_latitude", "0"));
			// If only the time was stored, accuracy falls back to Float.MAX_VALUE.
			accuracy = preferences.getFloat("last_accuracy", Float.MAX_VALUE);
		}


		// Check the current intent
		intent = getIntent();
		boolean clearCacheDebug = false;
		this.extras = getIntent().getExtras();
		// Apart from clearCacheDebug, extras are used only as the argument to showNotification
		// after permission request 43423.
		if (extras != null) {
			clearCacheDebug = extras.getBoolean("clear_cache_debug",false);
		} else {
			AppLog.error("FieldApp", "PlaceLocationMapActivity onCreate" + " extras is null");
			crashReporter.setCustomKey("PlaceLocationMapActivity onCreate", "extras is null");
			crashReporter.recordException(new Exception());
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		mapWebView = (WebView) findViewById(R.id.map_webview);
		mapWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Set event listeners
		PageFinishedClient pageFinishedClient = new PageFinishedClient(this, mapWebView);

		this.getApplicationContext().getCacheDir().getAbsolutePath();

		ObservationUtils.setupWebView(this, mapWebView, pageFinishedClient, clearCacheDebug);

		mapWebView.addJavascriptInterface(new JsViewInterface(this, 8), "DRAREREN");

		// Runs immediately because onCreate is already on the UI thread, so it happens before the
		// map page starts loading.
		runOnUiThread(new PlaceLocationMapRunnable(this,5));

		mapWebView.loadUrl("file:///android_asset/www/map_view.html");

		// This instance is passed both to requestLocationUpdates and to removeLocationUpdates, so
		// it must stay the same object for removal to match.
		locationCallback = new IndexedValueListener(this, 6);
		locationRequest = LocationRequest.create();
		// Updates come every 10000 ms, or every 2000 ms in "continu_fast"; the fastest interval is
		// 2000 ms in both cases.
		int locationUpdateInterval = 10000;
		if (gpsDisplayMode.equals("continu_fast")) {
			locationUpdateInterval = 2000;
		}
		locationRequest.setInterval(locationUpdateInterval);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setFastestInterval(2000L);

		if (locationClient == null) {
			locationClient = new LocationClient(this);
		}

		// Asks for fine and coarse location, with titles and messages from resources and a
		// preference key for whether to show the explanation dialog.
		permissionHelper = new PermissionRequester(this, R.string.home_permission_ask_position_title, R.string.map_permission_ask_position_message, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, "display_permission_dialog_location");

		// Map layers
		mapLayerId = ObservationUtils.getDefaultMapId(preferences);
		layerNames = new ArrayList();
		layerIds = new ArrayList();
		// mapLayerSelected is not set here and stays false from the start of onCreate, which keeps
		// geolocActive false in onResume until other code sets it.
		if (ObservationUtils.isSpecialTaxoGroup((long) mapLayerId)) {
			layersAvailable = true;
		}

		// Retrieve the list of layers
		try {
			for (MapLayers mapLayers : DaoSessionHelper.openSession(this, false).getMapLayersDao().loadAll()) {
				layerNames.add(mapLayers.getName());
				layerIds.add(mapLayers.getId());
			}
		} catch (IllegalStateException e) {
			// Error opening session
			AppLog.error("FieldApp", "Error PlaceLocationMapActivity loading map layers:"+ e.getMessage());
		} finally {
			DaoSessionHelper.release();
		}

		// Set button listeners
		mapLayerButton = (ImageButton) findViewById(R.id.mapLayerChange);
		mapLayerButton.setOnClickListener(new PlaceLocationMenuClickListener(this,2));
		geolocButton = (ImageButton) findViewById(R.id.map_button_geoloc);
		geolocButton.setOnClickListener(new PlaceLocationMenuClickListener(this,0));

		Button button = (Button) findViewById(R.id.create_object_location);
		button.setOnClickListener(new PlaceLocationMenuClickListener(this,1));

		// Only warns; the map page is loaded whether or not a network is connected.
		if (!ObservationUtils.isNetworkConnected(this)) {
			DialogHelper.showMessage(this, getString(R.string.map_network_unavailable), DialogStyle.ALERT);
		}

		accuracyText = (TextView) findViewById(R.id.distance_textview_gps_accuracy);
		accuracyText.setTextColor(ContextCompat.getColor(this,R.color.gray));
		// In "start" mode no updates are requested at startup, so the text says GPS is disabled
		// rather than searching.
		if (gpsDisplayMode.equals("start")) {
			// GPS display on start up
			accuracyText.setText(getText(R.string.distance_gps_disabled));
		} else {
			accuracyText.setText(getText(R.string.distance_gps_searching));
		}
	}


	@Override
	public final void onStart() {
		super.onStart();
		AppLog.info("FieldApp", "PlaceLocationMapActivity onStart");
		// Connect the client.
		if (!gpsDisplayMode.equals("start"))
		{

			// Connect the client.
			if (locationClient != null && permissionHelper.checkAndRequest(304)) {
				try {
					requestingUpdates = true;
					locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
				} catch (SecurityException e) {
			    AppLog.error("FieldApp", "locationRequestUpdates SecurityException e: " + e.getMessage());
					crashReporter.recordException(e);
				}
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		AppLog.info("FieldApp", "PlaceLocationMapActivity onResume");
        MapPositionUtils.checkPlayServices(this);

		// Re-read so a changed preference takes effect on return; in non-"start" modes the text is
		// reset to gray "searching" until the next fix recolors it.
		gpsDisplayMode = preferences.getString("preference_key_gps_display", "continu");
		if (!gpsDisplayMode.equals("start"))
		{
			// GPS display on start up
			accuracyText = (TextView) findViewById(R.id.distance_textview_gps_accuracy);
			accuracyText.setTextColor(ContextCompat.getColor(this,R.color.gray));

			accuracyText.setText(getText(R.string.distance_gps_searching));

		}

		// Both flags must be true; resumed is only ever set false within this class.
		geolocActive = mapLayerSelected && resumed;
		if (geolocActive) {
			runOnUiThread(new PlaceLocationMapRunnable(this,4));
		}
	}


	@Override
	public final void onPause() {
		AppLog.info("FieldApp", "PlaceLocationMapActivity onPause");

		paused = true;

		// The user position, defaulting to "46.0" and "7.0", is used only when no last fix was
		// ever stored.
		String defaultLatitude = preferences.getString("user_latitude", "46.0");
		String defaultLongitude = preferences.getString("user_longitude","7.0");
		String lastLatitude = preferences.getString("last_latitude", defaultLatitude);
		String lastLongitude = preferences.getString("last_longitude", defaultLongitude);
		if (geolocActive) {
			// Sends the stored position with accuracy 0 and firstFix false, followed by true and
			// true, where locationChanged sends true and false.
			mapWebView.loadUrl("javascript: onGeolocationChange(" + lastLongitude + ", " + lastLatitude+ ", 0, false, true, true);");
		}
		gpsDisplayMode = preferences.getString("preference_key_gps_display", "continu");

		if (gpsDisplayMode.equals("start")) {

			// GPS display on start up
			accuracyText = (TextView) findViewById(R.id.distance_textview_gps_accuracy);
			accuracyText.setTextColor(ContextCompat.getColor(this,R.color.gray));
			accuracyText.setText(getText(R.string.distance_gps_disabled));
		}

		super.onPause();

	}

	@Override
	public final void onStop() {
		AppLog.info("FieldApp", "PlaceLocationMapActivity onStop");
		// Disconnect the client.
		if (locationClient != null && requestingUpdates) {
			 locationClient.removeLocationUpdates(locationCallback);
			requestingUpdates=false;
		}
		super.onStop();
	}

	@Override
	public final void onDestroy() {
		AppLog.info("FieldApp", "PlaceLocationMapActivity onDestroy");
		// Runs at once on the UI thread, before the cleanup task and the superclass teardown.
		runOnUiThread(new PlaceLocationMapRunnable(this, 2));
		CleanupTask ct = new CleanupTask(this, 0);
		ct.execute();

		super.onDestroy();
	}


	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		AppLog.info("FieldApp", "PlaceLocationMapActivity onCreateOptionsMenu");

		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			AppLog.info("FieldApp", "PlaceLocationMapActivity onOptionsItemSelected");
			// Unlike the place creation steps, the up button here only goes home and deletes no
			// place.
			FormNavigator.goToHome(this);
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Save the intent in activity
		gpsDisplayMode = preferences.getString("preference_key_gps_display", "continu");
		this.extras = intent.getExtras();
		AppLog.info("FieldApp", "PlaceLocationMapActivity onNewIntent");
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		// Only extras, gpsDisplayMode and the activity intent change; location state and listeners
		// stay as they are.
		setIntent(intent);

	}

	/**
	 * Finishes the activity without saving on back press.
	 */
	@Override
	public final void onBackPressed() {

		// Finishes without passing any location back.
		finish();
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean allAuthorized = true;
		// The loop stops at the first refusal; an empty grantResults leaves allAuthorized true.
		for (int res : grantResults) {
			if (res != PackageManager.PERMISSION_GRANTED) {
				allAuthorized = false;
				break;
			}
		}
		// Request codes 304, 305 and 306 all lead to the same guarded requestLocationUpdates, so a
		// repeated grant does not register twice.
		if ((requestCode == 304) && allAuthorized) {
			requestLocationUpdates();
		}
		if ((requestCode == 306) && allAuthorized) {
			requestLocationUpdates();
		}
		if ((requestCode == 305) && allAuthorized) {
			requestLocationUpdates();
		}
		if ((requestCode == 43423) && allAuthorized) {
			ObservationUtils.showNotification(this, extras);
		}
		// Show/hide the "go to my location" button
		if (allAuthorized) {
			geolocButton.setVisibility(View.VISIBLE);
		} else {
			geolocButton.setVisibility(View.GONE);
		}
	}

}
