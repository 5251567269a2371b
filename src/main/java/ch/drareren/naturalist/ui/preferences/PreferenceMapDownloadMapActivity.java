package ch.drareren.naturalist.ui.preferences;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.MapLayers;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;

import app.actions.ActionClickListener;
import app.mapdownload.HelpDialogClickListener;
import app.mapdownload.LocationLookupTask;
import app.mapdownload.MapSearchQueryListener;
import app.mapdownload.SendDownloadInfoTask;
import app.mapdownload.SeekBarChangeHandler;
import app.webview.MapDownloadJsInterface;
import app.webview.PageFinishedClient;

import dialogs.DialogHelper;
import dialogs.DialogStyle;

import java.util.ArrayList;

import reporting.ErrorReporter;

import logging.AppLog;

public class PreferenceMapDownloadMapActivity extends AppCompatActivity {

    public Button downloadButton;
    public ImageButton copyrightButton;
    public WebView webView;
    public LocationLookupTask mapDownloader;
    public long layerId;
    public Intent intent;

    public TextView zoomMinText;
    public TextView zoomMaxText;
    public TextView sizeText;
    public SeekBar zoomSeekBar;
    public static final int DEFAULT_ZOOM = 0;
    public static final int REQUEST_CODE = 0;

	/**
	 * This class only creates the list empty in onCreate and passes it to SendDownloadInfoTask in
	 * onDestroy.
	 */
	public ArrayList resolutions;
    public ProgressDialog progressDialog;
    public MapDownloadJsInterface jsBridge;
    public SearchView searchView;
    public TextView zoomSelectedText;
	public boolean downloadRunning = false;
    public long totalSizeUsed;
    public long totalSizeLeft;
	public boolean copyrightShown = false;
    public boolean menuPrepared = false;
    public boolean mapReady = false;
    public boolean pageFinished = false;
	public final ErrorReporter logger = ErrorReporter.getInstance();
	public final MapSearchQueryListener searchListener = new MapSearchQueryListener(this);
    
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_map_download_map);

        // Set the toolbar and the corresponding (title, back button, ...)
        Toolbar appToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(appToolbar);
        getSupportActionBar().setTitle(R.string.preference_map_download_map_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

		intent = this.getIntent();

		int clearCache = 0;
        
		// Without extras, layerId and both totals stay 0, and the missing extras are reported as
		// an exception with no message.
		Bundle extras = this.getIntent().getExtras(); 
		if (extras != null) {
			layerId = extras.getLong("id_maplayer");
			totalSizeLeft = extras.getLong("totalSizeLeft");
			totalSizeUsed = extras.getLong("totalSizeUsed");
			// Stored as 0 or 1 and turned back into a boolean when passed to setupWebView.
			clearCache = extras.getBoolean("clear_cache_debug", false) == true ? 1:0;
		} else {
            AppLog.d("NatureLog", "PreferenceMapDownloadMapActivity onCreate extras is null");
            logger.setCustomKey("PreferenceMapDownloadMapActivity onCreate", "extras is null");
            logger.recordException(new Exception());
		}
    	
		downloadButton = (Button) findViewById(R.id.map_download_button_download);
		downloadButton.setOnClickListener(new ActionClickListener(this, 10));
		copyrightButton = findViewById(R.id.map_download_copyright_button);
		copyrightButton.setVisibility(layerId == 5 ? View.VISIBLE : View.GONE);
		copyrightButton.setOnClickListener(new HelpDialogClickListener(this));
		
		if (!ObservationUtils.isNetworkConnected(this)) {
			DialogHelper.show(this, getString(R.string.map_network_unavailable), DialogStyle.WARNING);
		}

		webView = findViewById(R.id.map_webview);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		PageFinishedClient client = new PageFinishedClient(this, webView);
		this.getApplicationContext().getCacheDir().getAbsolutePath();
		ObservationUtils.setupWebView(this, webView, client, clearCache == 1);

		// The bridge is added before loadUrl, so the page's scripts can already reach
		// "DRAREREN" once it loads.
		jsBridge = new MapDownloadJsInterface(this, (int) layerId, totalSizeUsed, totalSizeLeft);
		webView.addJavascriptInterface(jsBridge, "DRAREREN");
		webView.loadUrl("file:///android_asset/www/map_download.html");

        resolutions = new ArrayList();
        
		// The highest zoom is the number of resolutions minus one, so "a, b, c, d" gives 3. If the
		// query throws or finds no layer, it stays 0.
		int maxZoom = 0;
		
		try{
			
			MapLayers layer = DaoSessionHelper.openSession(this, false).getMapLayersDao().load(layerId);
			// If the row with id 17 is missing, the maximum zoom is still 3; for any other missing
			// id it stays 0.
			if(layerId == 17 && layer == null) maxZoom = 3; 
			else if (layer != null) maxZoom = layer.getResolutions().split(",").length-1;

		} catch (IllegalStateException exception) {
			AppLog.d("NatureLog", "Error MapActivity loading map layers:" + exception.getMessage());
			logger.recordException(exception);
		} finally {
			DaoSessionHelper.release();
		}
		
		zoomSeekBar = (SeekBar) findViewById(R.id.preference_map_download_map_seekbar_zoom);
		// Maximum and starting position are both the highest zoom, so the seek bar opens at the
		// top level; when maxZoom is 0 it has only one position.
		zoomSeekBar.setMax(maxZoom);
		zoomSeekBar.setProgress(maxZoom);
		zoomSelectedText = findViewById(R.id.preference_map_download_map_seekbar_zoom_selected);
		zoomSelectedText.setText(getString(R.string.max_zoom_tiles_download) + ": " + String.valueOf(maxZoom));
		zoomMinText = findViewById(R.id.preference_map_download_map_seekbar_zoom_min);
		zoomMaxText = findViewById(R.id.preference_map_download_map_seekbar_zoom_max);
		zoomMinText.setText(String.valueOf(0));
		zoomMaxText.setText(String.valueOf(maxZoom));
		sizeText = findViewById(R.id.preference_map_download_map_seekbar_size);
		
		// The listener is attached after the initial setProgress, so that starting value is not
		// sent to the handler.
		zoomSeekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(this, 1));
    }

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_preference_map_download_map, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(this.searchListener);
		return true;
	}

	/**
	 * Relies on jsBridge having been created in onCreate; the cancelled flag is set even when no
	 * download task exists.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Stop any running tile download and close its dialog
		AsyncTask downloadTask = jsBridge.tileDownloadTask;
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		jsBridge.cancelled = true;
		Dialog downloadDialog = jsBridge.progressDialog;
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// User agent, login and password come from the default preferences, each an empty string
		// when missing, and are sent with the layer id by a task started after super.onDestroy.
		SendDownloadInfoTask send = new SendDownloadInfoTask(layerId, resolutions, prefs.getString("user_agent", ""), prefs.getString("user_login", ""), prefs.getString("user_password", ""));
		send.execute();
	}
	
	@Override
	public final void onStop() {
		super.onStop();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			// Up navigation only finishes this activity, which returns to the screen that started
			// it.
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
