/*
 * A place-creation step that shows a map page in a WebView and lets the user pick a radius and a
 * layer for the place named in the intent. onCreate loads that Place once and keeps it in place.
 * It also fills layerNames and layerIds in parallel from every MapLayers row, loads the local map
 * page with a JavaScript interface, and hands this activity to the listeners of the layer button,
 * the natural and artificial buttons and the radius seek bar. saveRadius writes the held place
 * back and moves on, storing its argument in extras. onResume posts a map runnable only when both
 * locationKnown and permissionGranted are true.
 */
package ch.drareren.naturalist.ui.addobservation.placeObjects;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.addobservation.listeners.RadiusMapRunnable;
import app.addobservation.listeners.RadiusMenuClickListener;
import app.mapdownload.CleanupTask;
import app.webview.JsViewInterface;
import app.webview.PageFinishedClient;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.MapLayers;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.dao.PlaceDao;
import ch.drareren.naturalist.ui.addobservation.ColorRadiusSeekBarListener;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import logging.AppLog;
import reporting.ErrorReporter;

/**
 * Implements the functionality of the Place Creation Radius activity.
 */
public class PlaceCreationRadius extends AppCompatActivity {

	public static final int LEVEL_NONE = 0;

	/**
	 * Kept from getIntent() in onCreate; onNewIntent replaces extras and the activity's intent but
	 * not this field.
	 */
	public Intent intent;
	public Bundle extras;
	public WebView mapWebView;
	public ProgressDialog progressDialog;
	public boolean mapReady = false;
	public boolean locationKnown = false;
	public boolean permissionGranted = false;
	public ImageButton mapLayerButton;
	public String placeId;
	/**
	 * Loaded once in onCreate and never re-queried, so saveRadius persists whatever state this
	 * object holds by then; null if the id matched no row or loading failed.
	 */
	public Place place;
	public int mapLayerId;
	/**
	 * Set true in onCreate only when the default map id counts as a special taxo group.
	 */
	public boolean mapLayerSelected = false;
	public ArrayList<String> layerNames;
	public ArrayList<Long> layerIds;
	public final ErrorReporter crashReporter = ErrorReporter.getInstance();

	public PlaceCreationRadius() {
		new HashMap<>();
	}

	/**
	 * Writes the held place rather than a fresh query, so a listener that changed the object's
	 * fields gets those values saved.
	 */
	public final void saveRadius(long callback) {
		boolean success = true;

		try {
			PlaceDao placeDao = DaoSessionHelper.openSession(this, true).getPlaceDao();
			if (place != null) {
				// Only exactly 0 is replaced: a radius of 0 is saved as 10, while 25 is saved
				// unchanged.
				if (place.getRadius() == 0) {// a zero radius falls back to 10
					place.setRadius(10);
				}
				placeDao.update(place);
			} else {
				success = false;
			}
		} catch (Exception e) {
			AppLog.error("FieldApp", "Error on saving orientation:"+ e.getMessage());
			crashReporter.recordException(e);
			success = false;
		}
		finally {
			DaoSessionHelper.release();
		}
		// When onCreate got no extras, place stays null, so success is false and the null extras
		// is never written to.
		if (success) {
			// Continue to next step
			extras.putLong("EXTRA_PLACE_CHOICE_LEVEL_1", callback);
			FormNavigator.openPlaceCreation(this, placeId, extras);
		} else {
			ObservationUtils.showToast(this, getString(R.string.home_textview_status_error));
		}
	}


	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// These flags are reset before super.onCreate; within this class they are only ever set
		// false, so mapReady can only become true after other code sets both flags on this
		// instance.
		mapReady = false;
		locationKnown = false;

		permissionGranted = false;

		super.onCreate(savedInstanceState);

		AppLog.info("FieldApp", "PlaceCreationRadius onCreate");

		// Static content
		setContentView(R.layout.activity_place_creation_radius);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.place_creation_title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Check the current intent
		intent = getIntent();
		boolean clearCacheDebug = false;
		this.extras = getIntent().getExtras();
		if (extras != null) {
			placeId = extras.getString("EXTRA_PLACE_ID");
			clearCacheDebug = extras.getBoolean("clear_cache_debug",false);
			try {
				PlaceDao placeDao = DaoSessionHelper.openSession(this, false).getPlaceDao();
				QueryBuilder<Place> qb = placeDao.queryBuilder();
				qb.where(PlaceDao.Properties.Id_unique_mobile.eq(placeId));
				// A failure here is only logged and reported, leaving place null; saveRadius then
				// shows the error toast instead of continuing.
				place = (Place) qb.unique();
			} catch (Exception e) {
				AppLog.error("FieldApp", "Error on loading place:"+ e.getMessage());
				crashReporter.recordException(e);
			}
			finally {
				DaoSessionHelper.release();
			}
		} else {
			// With no extras, placeId also stays null, so the up button passes null to
			// deleteCurrentPlace.
			AppLog.error("FieldApp", "MapActivity onCreate" + " extras is null");
			crashReporter.setCustomKey("MapActivity onCreate", "extras is null");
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

		mapWebView.addJavascriptInterface(new JsViewInterface(this, 7), "DRAREREN");

		// onCreate runs on the UI thread, so runOnUiThread executes this runnable immediately,
		// before the map page starts loading.
		runOnUiThread(new RadiusMapRunnable(this, 0));

		mapWebView.loadUrl("file:///android_asset/www/map_view.html");

		// Map layers
		mapLayerId = ObservationUtils.getDefaultMapId(preferences);
		layerNames = new ArrayList();
		layerIds = new ArrayList();
		if (ObservationUtils.isSpecialTaxoGroup((long) mapLayerId)) {
			mapLayerSelected = true;
		}

		// Retrieve the list of layers
		try {
			// Names and ids are appended in the same order, so index i of layerNames belongs to
			// index i of layerIds; only IllegalStateException is caught, leaving the lists
			// possibly partial.
			for (MapLayers mapLayers : DaoSessionHelper.openSession(this, false).getMapLayersDao().loadAll()) {
				layerNames.add(mapLayers.getName());
				layerIds.add(mapLayers.getId());
			}
		} catch (IllegalStateException e) {
			// Error opening session
			AppLog.error("FieldApp", "Error MapActivity loading map layers:"+ e.getMessage());
		} finally {
			DaoSessionHelper.release();
		}

		// Set button listeners
		mapLayerButton = (ImageButton) findViewById(R.id.mapLayerChange);
		mapLayerButton.setOnClickListener(new RadiusMenuClickListener(this,2));

		View button = findViewById(R.id.natural);
		button.setOnClickListener(new RadiusMenuClickListener(this,0));
		button = findViewById(R.id.artificial);
		// The variable button now holds the artificial view, and that is the view handed to the
		// seek bar listener below.
		button.setOnClickListener(new RadiusMenuClickListener(this,1));

		SeekBar radiusSeekbar = (SeekBar) findViewById(R.id.radius_seekbar);
		radiusSeekbar.setOnSeekBarChangeListener(new ColorRadiusSeekBarListener(button, 1,this));

	}


	@Override
	public final void onStart() {
		super.onStart();
		AppLog.info("FieldApp", "PlaceCreationRadius onStart");

	}

	/**
	 * Called after onStart
	 */
	@Override
	public final void onResume() {
		super.onResume();
		AppLog.info("FieldApp", "PlaceCreationRadius onResume");
		// Recomputed on every resume, so the map runnable is posted again each time the activity
		// comes back while both flags are true.
		mapReady = (locationKnown && permissionGranted);
		if (mapReady) {
			runOnUiThread(new RadiusMapRunnable(this, 1));
		}
	}

	/**
	 * Called after onResume
	 */
	@Override
	public final void onPause() {
		AppLog.info("FieldApp", "PlaceCreationRadius onPause");
		super.onPause();
	}

	@Override
	public final void onStop() {
		AppLog.info("FieldApp", "PlaceCreationRadius onStop");
		super.onStop();
	}

	@Override
	public final void onDestroy() {
		AppLog.info("FieldApp", "PlaceCreationRadius onDestroy");
		// Runs at once on the UI thread, before the cleanup task starts and before the superclass
		// tears the activity down.
		runOnUiThread(new RadiusMapRunnable(this, 3));

		CleanupTask ct = new CleanupTask(this, 0);
		ct.execute();

		super.onDestroy();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		AppLog.info("FieldApp", "PlaceCreationRadius onCreateOptionsMenu");
		// No menu is inflated; returning true still lets the framework show the empty options
		// menu.
		return true;
	}


	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			AppLog.info("FieldApp", "PlaceCreationOrientation onOptionsItemSelected");
			FormNavigator.deleteCurrentPlace(this, placeId);
			FormNavigator.goToHome(this);
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Save the intent in activity
		this.extras = intent.getExtras();
		AppLog.info("FieldApp", "PlaceCreationRadius onNewIntent");
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		setIntent(intent);

	}

	/**
	 * Finishes the activity without saving on back press.
	 */
	@Override
	public final void onBackPressed() {
		// Back leaves without calling saveRadius and without deleting the place, unlike the up
		// button.
		finish();
	}
}
