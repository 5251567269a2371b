/*
 * Lists a species' names in every language that has one, each paired with a flag resource name.
 * The species comes from the "SPECIE_ID" extra through a DAO session that is released in every
 * case. For each language in LanguageCodes.languageCodes, a non-empty name is kept together with
 * "flag_" plus the first element of that language's code array. The two parallel arrays go to
 * MultiModeArrayAdapter, so position i of names matches position i of flags.
 */
package ch.drareren.naturalist.ui;

import android.app.ListActivity;
import android.os.Bundle;

import app.adapters.MultiModeArrayAdapter;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.SpecieDao;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.LanguageCodes;

import logging.AppLog;

import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Displays the species names for all languages.
 */

public class TranslationActivity extends ListActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long specieId = -1;
		Bundle extras = getIntent().getExtras();

		// Without extras no adapter is set at all.
		if(extras != null) {
			specieId = extras.getLong("SPECIE_ID");

			Specie nature = null;
			try {
				DaoSession session = DaoSessionHelper.openSession(this, false);
                SpecieDao specieDao = session.getSpecieDao();
                nature = specieDao.load(specieId);
            }
			catch (IllegalStateException e) {
	        	AppLog.d("Drareren", "Error in TranslationActivity:" + e.getMessage());
			}
			finally {
				DaoSessionHelper.release();
			}

			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> flags = new ArrayList<String>();

			// If the load threw or found no row, nature stays null and an empty list is shown.
			if(nature != null) {
				Iterator it = LanguageCodes.languageCodes.entrySet().iterator();

				while(it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					Integer id_lang = (Integer) pairs.getKey();
					String species_name = nature.getName(id_lang);
					ErrorReporter reporter = ObservationUtils.logger;
					String flag = "flag_" + ((String[]) LanguageCodes.languageCodes.get(id_lang))[0];

					if(!species_name.equals("")) {
						names.add(species_name);
						flags.add(flag);
					}
				}
			}

			MultiModeArrayAdapter adapter = new MultiModeArrayAdapter(this, names.toArray(new String[names.size()]), flags.toArray(new String[flags.size()]));

			setListAdapter(adapter);
		}
	}
}
