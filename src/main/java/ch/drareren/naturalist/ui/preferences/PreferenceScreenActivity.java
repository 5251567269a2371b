/*
 * Main settings screen, built from R.xml.preference, with click and change listeners attached to
 * entries by key. onCreate applies defaults, reads an observation count and an unfinished-form
 * flag from the intent, and writes preferences_sync as 1. It fills the default-map list through
 * loadMapChooseDefault, which onActivityResult runs again for request code 1. The two-panel
 * keyboard option and its category are removed unless some field protocol's JSON has a
 * two_panel_map key. onDestroy starts a CleanupTask and runs a DeferredActionRunnable.
 */
package ch.drareren.naturalist.ui.preferences;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.MapLayers;
import ch.drareren.naturalist.dao.MapLayersDao;
import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.util.AppCompatPreferenceActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;

import app.mapdownload.AccountPreferenceClickListener;
import app.mapdownload.CleanupTask;
import app.mapdownload.MapChoosePreferenceChangeListener;
import app.mapdownload.MapDownloadPreferenceClickListener;
import app.mapdownload.ScreenPreferenceClickListener;
import app.mapdownload.TaxoWebsiteSyncClickListener;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import logging.AppLog;

public class PreferenceScreenActivity extends AppCompatPreferenceActivity {

	/**
	 * Starts at 1; when extras exist it takes NB_OBSERVATION, which gives 0 if that key is
	 * missing.
	 */
	public int nbObservations = 1;
	public ProgressDialog progressDialog;
	public ProgressDialog progressDialogSecondary;
	public SharedPreferences preferences;
	public boolean unfinishedForm = false;
	public ListPreference mapChooseDefault;
	public static final int DEFAULT_VALUE = 0;
	
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With false, the XML defaults are applied only if they have not been applied before, so
        // values the user already set are kept.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preference, false);
        addPreferencesFromResource(R.xml.preference);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
		Bundle extras = getIntent().getExtras(); 
		Toolbar appToolbar = installToolbar();
        getDelegate().setSupportActionBar(appToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.preference_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

		if (extras != null) {
			this.nbObservations = extras.getInt("NB_OBSERVATION");
			this.unfinishedForm = extras.getBoolean("EXTRA_UNFINISHED_FORM");
		}

		{
			// Marks preferences_sync as 1 every time this screen is created; apply writes the
			// change in the background.
			SharedPreferences.Editor edi = preferences.edit();
			edi.putInt("preferences_sync", 1);
			edi.apply();
		}

        // Setup disconnect button
        Preference disconnectPref = this.findPreference("preference_key_disconnect");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The disconnect entry's title shows the stored login, or is empty when there is none.
        disconnectPref.setTitle(prefs.getString("user_login", ""));
        disconnectPref.setOnPreferenceClickListener(new AccountPreferenceClickListener(this));

        Preference prefSpeciesLang = this.findPreference("preference_key_species_lang");
        prefSpeciesLang.setOnPreferenceClickListener(new ScreenPreferenceClickListener(this, 0));

        Preference prefWebsiteSync = this.findPreference("preference_key_website");
        prefWebsiteSync.setOnPreferenceClickListener(new TaxoWebsiteSyncClickListener(this));
        
        Preference prefSpeciesPosition = this.findPreference("preference_key_species_position");
        prefSpeciesPosition.setOnPreferenceClickListener(new ScreenPreferenceClickListener(this, 1));
        
        Preference prefMapDownloadScreen = this.findPreference("preference_key_offline");
        prefMapDownloadScreen.setOnPreferenceClickListener(new MapDownloadPreferenceClickListener(this));
        
        Preference prefAbout = this.findPreference("preference_key_about");
        String summary = "";
        // If the package lookup fails, the about summary stays empty.
        try {
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
            summary = String.format(getString(R.string.preference_about_summary), versionName);
        }catch (PackageManager.NameNotFoundException e) {
        }
        prefAbout.setSummary(summary);
        prefAbout.setOnPreferenceClickListener(new ScreenPreferenceClickListener(this, 2));

        this.loadMapChooseDefault();
        // Must come after loadMapChooseDefault, because that method assigns mapChooseDefault.
        mapChooseDefault.setOnPreferenceChangeListener(new MapChoosePreferenceChangeListener(this));
		
		//check two_panel_map param
		boolean hideMapTwoPanels = true;
		try {
			List<FieldProtocol> fp_list = DaoSessionHelper.openSession(this, false).getFieldProtocolDao().loadAll();
			if(fp_list.size()>0) {
				ObjectMapper objectMapper = new ObjectMapper();
				for(int i=0; i<fp_list.size(); i++){
					FieldProtocol fp = fp_list.get(i);
					// A protocol whose JSON fails to parse is logged and skipped, and the loop
					// moves on to the next one.
					try {
						if(objectMapper.readTree(fp.getJson_data()).get("two_panel_map")!=null){
							hideMapTwoPanels = false;
							// Stops at the first protocol that has the key; one match is enough to
							// keep the option.
							break;
						}
					} catch (Exception ex) {
						AppLog.d("NatureLog", "Error PreferenceScreenActivity checking two_panel_map:" + ex.getMessage());
					}
				}
			}
		} catch (Exception exception) {
			AppLog.d("NatureLog", "Error PreferenceScreenActivity onCreate:" + exception.getMessage());
		} finally {
			DaoSessionHelper.release();
		}
		
		//Two panel parameters only if two panel forms in list
		Preference KeyboardPref = this.findPreference("preference_key_two_panels_keyboard");
		// The keyboard option is taken out of its category, and then the whole category is removed
		// from the screen.
		if(hideMapTwoPanels){
			PreferenceCategory category = (PreferenceCategory) findPreference("preference_key_category_protocol");
			
			category.removePreference(KeyboardPref);
			PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(this.getResources().getString(R.string.preferenceScreen));
			preferenceScreen.removePreference(category);
		}
        
    }

	/**
	 * Rebuilds the default-map list from every layer ordered by id, leaving out ids 17, 1 and 10.
	 * If the query throws, the list has no entries.
	 */
	public final void loadMapChooseDefault() {
		
		List mapLayers = new ArrayList();
		
		try{

			QueryBuilder builder = DaoSessionHelper.openSession(this, false).getMapLayersDao().queryBuilder();
			// Order by id ASC
			builder.orderAsc(MapLayersDao.Properties.Id);
			mapLayers = builder.list();

		} catch (IllegalStateException exception) {
			AppLog.d("NatureLog", "Error PreferenceScreenActivity loadMapChooseDefault:" + exception.getMessage());
		} finally {
			DaoSessionHelper.release();
		}

		mapChooseDefault = (ListPreference) findPreference("preference_key_map_choose_default");
		
		ArrayList<String> layersName = new ArrayList<String>();
		ArrayList<String> layersValue = new ArrayList<String>();
		for(int i=0; i<mapLayers.size(); i++) {
			MapLayers layer = (MapLayers) mapLayers.get(i);
			String nameLayer = layer.getName();
			if (layer.getId() != 17 && layer.getId() != 1 && layer.getId() != 10) {
				layersName.add(nameLayer);
				layersValue.add(layer.getId().toString());
			}
		}
		
		// Entries and values were added in the same order, so each name lines up with its id.
		mapChooseDefault.setEntries(layersName.toArray(new CharSequence[layersName.size()]));
		mapChooseDefault.setEntryValues(layersValue.toArray(new CharSequence[layersValue.size()]));
		
		// A saved value that is not one of the entries is reset to "18"; for example, a saved "17"
		// is never an entry, so it becomes "18". With no entries, the saved value is left
		// unchanged.
		if (mapChooseDefault.findIndexOfValue(mapChooseDefault.getValue()) == -1 && layersValue.size() > 0) {
			mapChooseDefault.setValue("18");
		}
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only request code 1 rebuilds the default-map list; other results are ignored here.
		if (requestCode == 1){ 
			loadMapChooseDefault();
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			FormNavigator.goToHome(this);
		}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
	public final void onDestroy() {
    	// The cleanup task starts before super.onDestroy. Because onDestroy runs on the UI thread,
    	// runOnUiThread then runs the DeferredActionRunnable immediately.
    	CleanupTask task = new CleanupTask(this, 0);
    	task.execute();
		super.onDestroy();
		this.runOnUiThread(new DeferredActionRunnable(this, 6));
	}
}
