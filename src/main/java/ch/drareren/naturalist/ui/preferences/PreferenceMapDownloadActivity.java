/*
 * Settings screen that lists map layers usable offline in a spinner, lets the user set a storage
 * limit with a seek bar, and shows the cache storage status. onCreate loads the layers whose
 * Offline_right is 1, ordered by name, and adds a built-in layer with id 17 when the query did not
 * return one. It then gives this activity to the add, clear-storage and seek bar listeners. Each
 * onResume calls updateStorageStatus, which starts a StorageCheckTask with the current seek bar
 * value when storage is usable. The fields are public, and the listeners and the task are built
 * with this activity.
 */
package ch.drareren.naturalist.ui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.MapLayers;
import ch.drareren.naturalist.dao.MapLayersDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;

import app.actions.ActionClickListener;
import app.mapdownload.MapDownloadClickListener;
import app.mapdownload.SeekBarChangeHandler;
import app.mapdownload.StorageCheckTask;

import de.greenrobot.dao.query.QueryBuilder;

import dialogs.DialogHelper;
import dialogs.DialogStyle;

import reporting.ErrorReporter;

import logging.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreferenceMapDownloadActivity extends AppCompatActivity {

	public SharedPreferences preferences;
	/**
	 * Read from the "limit_storage" preference, with 100 as the default, and used as the seek
	 * bar's starting position.
	 */
	public int storageLimit;
	
	public File cacheDir;
	public TextView storageStatusView;
	public SeekBar limitSeekBar;
	public Spinner layerSpinner;
	public List mapLayers;
	public Button addButton;
	public long lastSizeLeft;
	public long lastSizeUsed;
	public boolean ready;
	/**
	 * Set at the start of onCreate and used where an explicit activity reference is needed, such
	 * as the not-mounted dialog.
	 */
	public PreferenceMapDownloadActivity self;
	public final ErrorReporter logger = ErrorReporter.getInstance();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;
		this.lastSizeUsed = 0;
		this.lastSizeLeft = 0;
		ready = false;
        setContentView(R.layout.activity_preference_map_download);

		// Set the toolbar and the corresponding (title, back button, ...)
        Toolbar appToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(appToolbar);
        getSupportActionBar().setTitle(R.string.preference_map_download_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Uses the external app files directory if there is one, otherwise the internal files
		// directory; in both cases the cache is a ".cache" folder in that directory's parent.
		File base = self.getExternalFilesDir(null);
		String pathString;
		if(base == null) {
			base = self.getFilesDir();
			pathString = base.getParent() + "/.cache";
		}else{
			pathString = base.getParent() + "/.cache";
		}

		cacheDir = new File(pathString);
		// Creates the cache folder, with any missing parent folders, the first time this screen
		// runs.
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		storageStatusView = findViewById(R.id.preference_map_download_textview_storage_status);
		limitSeekBar = findViewById(R.id.preference_map_download_seekbar_limit);
		layerSpinner = findViewById(R.id.preference_map_download_spinner_layer);
		storageLimit = this.preferences.getInt("limit_storage", 100);
		limitSeekBar.setProgress(storageLimit);
		
		try{

			// A session is opened for this one query, and the finally block releases it even when
			// the query throws.
			QueryBuilder builder = DaoSessionHelper.openSession(this, false).getMapLayersDao().queryBuilder();
			builder.where(MapLayersDao.Properties.Offline_right.eq(1));
			// Order by name ASC
			builder.orderAsc(MapLayersDao.Properties.Name);
			mapLayers = builder.list();

		} catch (IllegalStateException exception) {
			AppLog.d("NatureLog", "Error PreferenceMapDownloadActivity onCreate:" + exception.getMessage());
			logger.recordException(exception);
			mapLayers = new ArrayList();
		} finally {
			DaoSessionHelper.release();
		}
		
		// Records whether the query returned layer 17; if it did, the built-in copy is not added,
		// so the spinner does not show it twice.
		boolean noDefaultFound = true;
		ArrayList<String> layersName = new ArrayList<String>();
		for(int i=0; i<mapLayers.size(); i++) {
			MapLayers layer = (MapLayers) mapLayers.get(i);
			layersName.add(layer.getName());
			if (layer.getId().intValue() == 17)
				noDefaultFound = false;
		}
		
		if (noDefaultFound) {
			// Builds layer 17 from fixed values, so the spinner always offers a layer with that
			// id.
			MapLayers defaultLayer = new MapLayers(new Long(17), "Natural Earth (low res)", "jpeg", Double.valueOf(-180), Double.valueOf(-90), Double.valueOf(180), Double.valueOf(90), "156543.0339062499968, 78271.5169531249984, 39135.7584765624992, 19567.8792382812496", "EPSG:900913", "EPSG:4326", Integer.valueOf(0), Integer.valueOf(5), Integer.valueOf(1), "https://cdnmap1.maptiles.example/", "https://cdnmap2.maptiles.example/", "https://cdnmap3.maptiles.example/", "naturalearth", "Made with Natural Earth", "image/jpg", Integer.valueOf(1), new Long(1), "156543.0339062499968, 78271.5169531249984, 39135.7584765624992, 19567.8792382812496, 9783.9396191406248, 4891.9698095703124, 2445.9849047851562, 1222.9924523925781, 611.4962261962891, 305.74811309814453, 152.87405654907226,76.43702827453613,38.218514137268066, 19.109257068634033, 9.554628534317017, 4.777314267158508");
			mapLayers.add(defaultLayer);
			layersName.add(defaultLayer.getName());
		}
		
		// Spinner positions match indices in mapLayers because the names and the layers were added
		// in the same order.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, layersName);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		layerSpinner.setAdapter(dataAdapter);
		
		addButton = findViewById(R.id.preference_map_download_button_add);
		addButton.setOnClickListener(new MapDownloadClickListener(this));
		
		final Button clearStorageButton = findViewById(R.id.preference_map_download_button_clear_storage);
		clearStorageButton.setOnClickListener(new ActionClickListener(this, 9));
		
		limitSeekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(this, 0));
		// Without a network connection only a warning is shown, and the screen stays open and
		// usable.
		if (!ObservationUtils.isNetworkConnected(this)) {
			DialogHelper.show(this, getString(R.string.map_network_unavailable), DialogStyle.WARNING);
		}
	}

	/**
	 * When checkExternalStorageMounted returns false, the status text is left as it was, and the
	 * dialog shown by that check is the only feedback.
	 */
	public final void updateStorageStatus() {
		
		boolean ok = this.checkExternalStorageMounted();
		if(ok) {
			storageStatusView.setText(getString(R.string.preference_map_download_storage_status_loading));
			StorageCheckTask check = new StorageCheckTask(this);
			// Passes the seek bar's current position, which can differ from the stored
			// "limit_storage" value.
			check.execute(new Integer[]{limitSeekBar.getProgress()});

		}
	}
	
	/**
	 * Returns true when there is no external files directory (the internal fallback is in use) or
	 * when external storage is mounted; otherwise it shows an alert with a single button and
	 * returns false.
	 */
	public final boolean checkExternalStorageMounted() {

		if((getExternalFilesDir(null) == null) || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return true;
		(new AlertDialog.Builder(self)).setTitle(getString(R.string.preference_map_download_external_not_mounted_title)).setMessage(getString(R.string.preference_map_download_external_not_mounted_message)).setPositiveButton(0x104000a, null).create().show();
		return false;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		// Up navigation explicitly goes to the preferences screen, and the superclass handling
		// still runs afterwards.
		if (item.getItemId() == android.R.id.home) {
			FormNavigator.goToPreferences(this);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Calling this here, not only in onCreate, rechecks storage every time the screen comes
		// back to the foreground.
		updateStorageStatus();
	}

}
