/*
 * Species language settings screen that is also the change listener for its own preferences.
 * onCreate sets up two progress dialogs that cannot be cancelled, one for initialization and one
 * for keyword calculation, and starts a PreferenceLoadTask with this activity. A change is not
 * saved by the preference itself: onPreferenceChange starts a SpeciesLanguageChangeTask and
 * returns false.
 */
package ch.drareren.naturalist.ui.preferences;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.util.AppCompatPreferenceActivity;
import ch.drareren.naturalist.util.FormNavigator;

import app.mapdownload.PreferenceLoadTask;
import app.mapdownload.SpeciesLanguageChangeTask;

import java.util.HashMap;

import reporting.ErrorReporter;

public class PreferenceSpecieLanguageActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener {

	public SharedPreferences preferences;
	public ProgressDialog initProgressDialog;
	public ProgressDialog keywordsProgressDialog;
	public final HashMap keywordsByName = new HashMap();
	public final ErrorReporter logger = ErrorReporter.getInstance();
	
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar appToolbar = installToolbar();
        getDelegate().setSupportActionBar(appToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.preference_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        initProgressDialog = new ProgressDialog(this);
        this.initProgressDialog.setCancelable(false);
        this.initProgressDialog.setCanceledOnTouchOutside(false);
        this.initProgressDialog.setMessage(this.getString(R.string.preference_species_lang_species_initialize));

        new PreferenceLoadTask(this, this).execute();

        this.keywordsProgressDialog = new ProgressDialog(this);
        this.keywordsProgressDialog.setCancelable(false);
        this.keywordsProgressDialog.setCanceledOnTouchOutside(false);
        this.keywordsProgressDialog.setMessage(this.getString(R.string.preference_species_lang_species_calculate_keywords));
		this.keywordsProgressDialog.setProgressStyle(1);
    }

    @Override
	public final void onDestroy() {
		super.onDestroy();
		// Because onDestroy runs on the UI thread, the runnable runs immediately, after
		// super.onDestroy.
		this.runOnUiThread(new DeferredActionRunnable(this, 8));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			FormNavigator.goToPreferences(this);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		
		// The new value is a 1-based index: "2" selects languages[1], the second label.
		int languageIndex = Integer.parseInt(newValue.toString());
		
		String[] languages = this.getResources().getStringArray(R.array.preference_species_lang_array);
		String languageText = languages[languageIndex-1];
		// Removing the prefix from the key gives the column name, so
		// "preference_key_species_lang_x" gives "x".
		String column = preference.getKey().replace("preference_key_species_lang_", "");
		
		new SpeciesLanguageChangeTask(this, this, column, languageIndex, preference, languageText).execute();
		
		// Returning false keeps the framework from storing the new value; the task is given the
		// preference and the chosen index.
		return false;
	}
}
