/*
 * Lists the atlas codes of one code set for a single observation and highlights the code the
 * observation already has. onCreate picks the set from the "preference_key_atlas_list" preference,
 * which defaults to "16", and loads three parallel resource arrays of names, definitions and
 * values. It then shows the set's display name and a shortened website name and calls loadList,
 * which filters the codes by the observation's quantity and estimation code. List clicks go to an
 * ObservationItemClickListener. A non-zero FORM_ID puts the activity in form mode, which hides the
 * Up button.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.adapters.HighlightListAdapter;
import app.listeners.ScrollChangedListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.dao.WebsiteDao;
import ch.drareren.naturalist.ui.addobservation.ObservationItemClickListener;
import ch.drareren.naturalist.util.ActionBarListActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import reporting.ErrorReporter;

import logging.AppLog;

public class AtlasActivity extends ActionBarListActivity {
	public boolean isFormMode = false;
	public long observationId;
	public static final int ZERO_VALUE = 0;
	public final ErrorReporter logger = ErrorReporter.getInstance();
	public String[] atlasNames;
	public String[] atlasDefinitions;
	public int[] atlasValues;


	/**
	 * Needs atlasNames, atlasDefinitions and atlasValues filled by onCreate first, all with the
	 * same length. Each kept code becomes a map whose DEFINITION and NAME entries the adapter
	 * binds to the two text views of the item layout.
	 */
	public final void loadList() {
		// Set list adapter
		try {
			// Prepare data for list adapter
			ArrayList<Map<String, ?>> data = new ArrayList<>();
			DaoSession daoSession = DaoSessionHelper.openSession(this, false);
			ObservationDao observationDao = daoSession.getObservationDao();
			Observation observation = observationDao.load(observationId);
			Integer quantity = observation.getQuantity();
			Integer atlas_code = observation.getAtlas_code();
			String estimation_code = observation.getEstimation_code();
			Integer selectedPosition = null;
			for (int i = 0; i < atlasNames.length; i++) {
				Integer value = atlasValues[i];
				// Value 99 is offered only for a zero quantity whose estimation code is not
				// "NO_VALUE", and in that case only values 0 and 99 are listed. In every other
				// case every value except 99 is listed. For values {0, 3, 99}, quantity 0 with any
				// other estimation code lists 0 and 99, while quantity 5 lists 0 and 3.
				if ((quantity.equals(ZERO_VALUE) && !estimation_code.equals("NO_VALUE") && !value.equals(99) && !value.equals(ZERO_VALUE))
						|| ((!quantity.equals(ZERO_VALUE) || estimation_code.equals("NO_VALUE")) && value.equals(99))) {
					continue;
				} else {
					Map<String, Object> map = new HashMap<>();
					map.put("ID", atlasValues[i]);
					map.put("DEFINITION", atlasDefinitions[i]);
					map.put("NAME", atlasNames[i]);
                    data.add(map);
                    // Records the index i in the atlas arrays of the value matching the stored
                    // atlas code. Value 0 is never highlighted, and when nothing matches,
                    // selectedPosition stays null.
                    if (value == atlas_code && value != ZERO_VALUE) selectedPosition = i;
				}
			}

			// Create list adapter
			String[] from = {"DEFINITION", "NAME"};
			int[] to = {R.id.listitem_plus_atlas_code, R.id.listitem_plus_atlas_name};

			setListAdapter(new HighlightListAdapter(this, data, R.layout.listitem_plus_atlas,
					from, to, selectedPosition));
		} catch (IllegalStateException e) {
			AppLog.debug("Examplesoft", "Error AtlasActivity loadList:" + e.getMessage());
			logger.recordException(e);
		} finally {
			DaoSessionHelper.release();
		}
	}


	@Override
    public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_plus_atlas);

		// Create toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.plus_atlas_title);


		// Load parameters from intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Observation ID
			observationId = extras.getLong("OBSERVATION_ID");

			// Form mode?
			extras.getBoolean("IS_UPDATE", false);
			long formId = extras.getLong("FORM_ID", 0);
			isFormMode = formId != 0;
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(!isFormMode);
		getSupportActionBar().setDisplayShowHomeEnabled(!isFormMode);

		// Get atlasList setting
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference holds the set number as a string. For example, 16 selects the arrays
		// named plus_atlas_16_content, plus_atlas_16_definition and plus_atlas_16_values.
		int atlasList = Integer.parseInt(sharedPrefs.getString("preference_key_atlas_list", "16"));

		try {
			// getIdentifier returns 0 for a missing array name, and getStringArray then throws.
			// The catch below logs that, and neither the set name nor the list is filled.
			int strId = getResources().getIdentifier("plus_atlas_" + atlasList + "_content", "array", getPackageName());
			int defId = getResources().getIdentifier("plus_atlas_" + atlasList + "_definition", "array", getPackageName());
			int valId = getResources().getIdentifier("plus_atlas_" + atlasList + "_values", "array", getPackageName());
			atlasNames = getResources().getStringArray(strId);
			atlasDefinitions = getResources().getStringArray(defId);
			atlasValues = getResources().getIntArray(valId);
			List<String> atlasCodes = Arrays.asList(getResources().getStringArray(R.array.preference_atlas_list_values));
			// The display name is the entry at the same index in the preference's label array. A
			// set number missing from the value list leaves the name empty.
			int indexOfCode = atlasCodes.indexOf(String.valueOf(atlasList));
			String atlasName = "";
			if (indexOfCode >= 0) {
				atlasName = getResources().getStringArray(R.array.preference_atlas_list_array)[indexOfCode];
			}

			TextView tvChoice = (TextView) findViewById(R.id.textViewAtlasChoice);
			tvChoice.setText(atlasName);

			loadList();
		}
		catch(Exception e) {
			AppLog.debug("Examplesoft", new StringBuilder("Error AtlasActivity atlasList(").append(atlasList).append("):").append(e.getMessage()).toString());
			logger.recordException(e);
		}

		try {
			WebsiteDao websiteDao = DaoSessionHelper.openSession(this, true).getWebsiteDao();
			// The website id is also kept as a string preference. When no row has that id, the
			// website text is left unchanged.
			long currentWebsiteId = Long.parseLong(sharedPrefs.getString("taxo_website_1", "0"));
			Website currentWebsite = websiteDao.load(currentWebsiteId);
			if (currentWebsite != null) {
				String[] splitToShorten = currentWebsite.getWebsite_url().split("http://www.|https://www.|http://|https://");
				String baseName = splitToShorten.length > 1 ? splitToShorten[1] : splitToShorten[0];
				// The last character of the result is cut off before it is shown.
				baseName = baseName.substring(0, baseName.length() - 1);
				TextView tvWebsite = (TextView) findViewById(R.id.textViewAtlasWebsite);
				tvWebsite.setText(baseName);
			}
		}
		catch (IllegalStateException e) {
			AppLog.debug("Examplesoft", "Error AltasActivity onCreate (websiteDao):" + e.getMessage());
			logger.recordException(e);
		} finally {
			DaoSessionHelper.release();
        }

        getListView().getViewTreeObserver().addOnScrollChangedListener(new ScrollChangedListener(this, 0));

		getListView().setOnItemClickListener(new ObservationItemClickListener(this, 1));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home:
                finish();
				break;
		}

        return super.onOptionsItemSelected(menuItem);
	}
}
