/*
 * Shows the species of one family as a list and narrows it as the user types. onCreate reads the
 * observation, family, taxonomic group and form ids from the intent extras. It picks the language
 * for species names from a per-group preference, then loads the whole family. Each edit of the
 * search box calls loadSpecies again with the full text. loadSpecies fills species with entities
 * and builds the shown names in the same order, so row i of the list is species entry i.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.SpecieDao;
import ch.drareren.naturalist.util.ActionBarListActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.StringNormalizer;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.AppLog;
import menus.FormMenuBuilder;

public class LevelSpecieActivity extends ActionBarListActivity implements TextWatcher {

	
	public long observationId;
	public long taxonomicId;
	public long familyId;
	public long formId;
		
	public Bundle extras;
	
	/**
	 * Language id that selects both the name shown for each species and the column used for
	 * sorting; it stays 1 when the intent has no extras.
	 */
	public int speciesLang = 1;
	public List species;
	
	public boolean isUpdate = false;
	/**
	 * Derived from formId rather than read from the intent, so a FORM_ID of 0 or a missing FORM_ID
	 * both mean no form.
	 */
	public boolean hasForm = false;
	public boolean hasTimestop = false;
	public boolean isSimultaneousForm = false;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_specie);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.level_specie_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		/* Get information from intent */
		extras = getIntent().getExtras();
		if(extras!=null){
			// Bundle.getLong returns 0 for a missing key, so an absent id reads as 0.
			observationId = extras.getLong("OBSERVATION_ID");	
			familyId = extras.getLong("FAMILY_ID");
			taxonomicId = extras.getLong("TAXONOMIC_ID");
			isUpdate = extras.getBoolean("IS_UPDATE", false);
			formId = extras.getLong("FORM_ID", 0);
			isSimultaneousForm = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
			hasForm = (formId!=0);
			hasTimestop = extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP", false);
			
			/* Retrieve the settings for the current selection */
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final String defaultLangStr = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
			// The stored value is a numeric string keyed per group (taxonomicId 3 reads
			// "preference_key_species_lang_3"), and the device locale gives the default; a
			// non-numeric stored value makes parseInt throw NumberFormatException.
			speciesLang = Integer.parseInt(prefs.getString("preference_key_species_lang_" + String.valueOf(taxonomicId), defaultLangStr));
		}
		
		//add the listener into the EditText
		EditText filter = (EditText) findViewById(R.id.level_specie_edittext_search);
		filter.addTextChangedListener(this);
		filter.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		// A null search takes the unfiltered branch of loadSpecies.
		loadSpecies(null);

		ListView lv = getListView();
		lv.setOnItemClickListener(new ItemClickListener(this, 1));

	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// The menu returns true even when nothing is inflated.
		if (hasForm&&!hasTimestop) {
			// If there is a form and no timestopper, display forms menu
			getMenuInflater().inflate(R.menu.activity_using_form, menu);
			/* Add forms to menu */
			
	        FormMenuBuilder b = new FormMenuBuilder(formId, this, observationId, isUpdate, isSimultaneousForm);
	        b.addToMenu(menu);
		}
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation goes through confirmExitForm; super is still called afterwards.
			FormNavigator.confirmExitForm(this, observationId, formId, hasForm, isUpdate, false);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public final void loadSpecies(String searchStr) {
		// Stays empty if the query throws, so the adapter then shows no rows.
		String[] speciesStr = {};
		
		try {
			/* Start a new session. */
			DaoSession dao = DaoSessionHelper.openSession(this, false);
			
			/* Get the specie dao */
			SpecieDao specieDao = dao.getSpecieDao();
			
			// TextUtils.isEmpty treats null and "" alike, so clearing the box restores the full
			// family list.
			if(TextUtils.isEmpty(searchStr)){
				/* Create a query */
				QueryBuilder qb = specieDao.queryBuilder();
				/* Species of the family that are in use and named in the selected language, ordered by that name */
				qb.where(SpecieDao.Properties.Id_family.eq(familyId), 
					  SpecieDao.Properties.Is_used.eq(true),
					  Specie.getProperty(speciesLang).notEq(""));
				qb.orderAsc(Specie.getProperty(speciesLang));
				
				/* Execute query */
				species = qb.list();
			}else{
				// For example, "red fox" gives ["red", "fox"]; two spaces in a row give an empty
				// word, whose pattern "%" matches any keyword.
				String[] splits = StringNormalizer.normalize(searchStr, true).split("[ ]");// normalized search, split into words
				String searchQuery = "";
				List<String> searchArgs = new ArrayList<String>();
				String lang = ObservationUtils.getLanguageName(speciesLang);
				for(int i = 0, nb = splits.length ; i < nb ; i++){		
					// One IN subquery per word, joined with AND, so a species must have a matching
					// keyword for every typed word.
					searchQuery += " AND T._id IN ( " +
							"SELECT sk.id_species"
							+ " from mb_keywords"
							+ " k LEFT JOIN mb_species_keywords"
							+ " sk ON  sk.id_keyword = k._id"
											+ " WHERE k.langu = '" + lang 
											+ "' AND k.keyword LIKE ? "
							+ ") ";		
					// The trailing % makes it a prefix match ("fo" matches "fox"); arguments are
					// bound to the ? marks in word order.
					searchArgs.add(splits[i] + "%");
				}		
				//on mb_family, there is id_taxo_group.
				String raw ="";
				// queryRaw appends this text after its select on the species table aliased T. This
				// branch also drops deleted species and checks the family's taxo group, but it
				// does not require a non-empty name.
				raw += " LEFT JOIN mb_family f ON T.id_family = f._id  "
						+ "\n WHERE\n"
						+ " T.is_deleted = 0 AND T.is_used = 1"
						+ " AND f.id_taxo_group = " + taxonomicId
						+ " AND f._id = " + familyId
						+ " \n" + searchQuery + " ORDER BY CASE RARITY\n"
						+ "           WHEN 'verycommon' THEN 1\n"
						+ "           WHEN 'common' THEN 1\n"
						+ "           WHEN 'unusual' THEN 1\n"
						+ "           WHEN 'rare' THEN 1\n"
						+ "           WHEN 'veryrare' THEN 3\n"
						+ "           WHEN 'escaped' THEN 4\n"
						+ "           WHEN 'never' THEN 5\n"
						+ "           ELSE 6 \n"
						+ "           END, T." + Specie.getProperty(speciesLang).columnName + "\n";
				
				species = specieDao.queryRaw(raw, searchArgs.toArray(new String[0]));
			}
			
			
			/* generate list of specie names */
			speciesStr = new String[species.size()];
			for(int i = 0 ; i < species.size() ; i++)
			{
				speciesStr[i] = ((Specie)species.get(i)).getName(speciesLang);
			}
			
		} catch (IllegalStateException e) { 
			/* Something wrong with the db */
			AppLog.d("Drareren", "Error family loadList:" + e.getMessage());
		}finally{
			// Runs after every load, whether or not the query failed.
			DaoSessionHelper.release();
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, speciesStr);// from resources
		
		setListAdapter(adapter);
		
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing
		
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// nothing	
	}

	@Override
	public final void afterTextChanged(Editable s) {
		// Every keystroke rebuilds the query and the adapter from the whole current text.
		loadSpecies(s.toString());
	}

}
