/*
 * Builds the statistics screen. The action bar gets an up button, the region spinner gets a
 * listener, and one icon tab is added per taxonomic group that preferences mark as available, in
 * name order. A separate row of time tabs gets a selection listener, and a fixed list of bird
 * names is shown in a vertical RecyclerView through SpeciesAdapter. The icon list and the tabs are
 * both built by walking taxoGroups in order, so species tab i always matches group i.
 */
package ch.drareren.naturalist.ui.statistics;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.ui.addobservation.FormSpinnerListener;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;

import com.google.android.material.tabs.TabLayout;

import de.greenrobot.dao.query.QueryBuilder;

import app.listeners.EnumLabels;


import java.util.ArrayList;
import java.util.List;

import stats.SpeciesAdapter;
import stats.TabSelectionListener;

public class StatisticsScreenActivity extends AppCompatActivity {
	
	/**
	 * Filtered, name-sorted groups; a group's position here matches its species tab position.
	 */
	public List taxoGroups;
	public SharedPreferences preferences;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics_screen);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		
		// Add an action bar with a return button
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.menu_navigation_drawer_statistics);
		
		// Listen to the region spinner
		Spinner regionSpinner = (Spinner) findViewById(R.id.statistic_select_region);
		regionSpinner.setOnItemSelectedListener(new FormSpinnerListener(
				StatisticsScreenActivity.this,
				1));

		// Add the species tabs with their icon and names from database filtered through preferences
		TabLayout tab_species = (TabLayout) findViewById(R.id.statistic_tab_species);
		List indexIcons=new ArrayList(); 
		
        // Groups come back sorted ascending by name, which fixes the tab order.
        QueryBuilder<TaxoGroup> builder = DaoSessionHelper.openSession(this, false).getTaxoGroupDao().queryBuilder();
        builder.orderAsc(TaxoGroupDao.Properties.Name);
        List<TaxoGroup> taxo_groups = builder.list();
        
        // Remove the taxo groups that are not available on the site
        for (int i=taxo_groups.size()-1; i>=0; i--) {
        	String enabledValueStr = preferences.getString("taxo_website_" + taxo_groups.get(i).getId(), "0");
        	if (enabledValueStr.equals("0")) {
        		taxo_groups.remove(i);
        	}
        }
        
        this.taxoGroups = taxo_groups;

		for (int i=0; i < taxoGroups.size(); i++) {
			// Example: a group named "Small Mammals" maps to the drawable name
			// taxo_group_small_mammals.
			String mDrawableName =  "taxo_group_" + ((TaxoGroup) taxoGroups.get(i)).getName().toLowerCase()
									.replace(" ", "_");
	   		
	   		// getIdentifier returns 0 when no drawable of that name exists in the package, and
	   		// that 0 is still added, so icon positions stay aligned with group positions.
	   		int resID = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
			indexIcons.add(resID);
		}
		       
		
		for (int i = 0; i < indexIcons.size(); i++) {
			// Add the species tab + description
	        TabLayout.Tab tab = tab_species.newTab();
	        
	        tab.setIcon((Integer) indexIcons.get(i));
	        // Each tab gets its position number as its accessibility description.
	        tab.setContentDescription("Description for icon " + i);

			tab_species.addTab(tab); 		
			
		}
		
		// Listen to the time tabs
		TabLayout tab_time = (TabLayout) findViewById(R.id.statistic_radio_time);

        TabSelectionListener listener = new TabSelectionListener(this, 0);
        tab_time.addOnTabSelectedListener(listener);

		// Fill the species list with sample names
		ArrayList<String> names = new ArrayList<String>();
		names.add("Merle");
		names.add("Rouge-gorge");
		names.add("Mésange");
		names.add("Hirondelle");
		names.add("Pigeon");
		
		// Adds four names at a time
		EnumLabels.addFourEntries(names, "Merle", "Rouge-gorge", "Mésange", "Hirondelle");
		EnumLabels.addFourEntries(names, "Pigeon", "Aigle", "Albatros", "Autour");
		EnumLabels.addFourEntries(names, "Balbuzard", "Bergeronnette", "Bouvreuil","Bruant");
		EnumLabels.addFourEntries(names, "Busard", "Buse", "Canard", "Chardonneret");
		EnumLabels.addFourEntries(names, "Choucas", "Chouette", "Cigogne", "Colibri");
		EnumLabels.addFourEntries(names, "Corbeau", "Corneille", "Coucou", "Courlis");
		EnumLabels.addFourEntries(names, "Crécerelle", "Cygne", "Dindon", "Épervier");
		EnumLabels.addFourEntries(names, "Étourneau", "Faisan", "Faucon", "Fauvette");
		EnumLabels.addFourEntries(names, "Flamant", "Foulque", "Gallinule", "Geai");
		EnumLabels.addFourEntries(names, "Goéland", "Gorgebleue", "Gravelot", "Grèbe");
		EnumLabels.addFourEntries(names, "Grive", "Guêpier", "Héron", "Hibou");
		EnumLabels.addFourEntries(names, "Hirondelle", "Huîtrier", "Ibis", "Linotte");
		EnumLabels.addFourEntries(names, "Loriot", "Macareux", "Mâtin", "Mésange");
		EnumLabels.addFourEntries(names, "Milan", "Moineau", "Mouette", "Nette");
		EnumLabels.addFourEntries(names, "Oie", "Oriole", "Pélican", "Perdrix");
		EnumLabels.addFourEntries(names, "Perruche", "Pic", "Pigeon", "Pinson");
		EnumLabels.addFourEntries(names, "Puffin", "Pygargue", "Quiscale", "Rollier");
		EnumLabels.addFourEntries(names, "Rossignol", "Rougequeue", "Sarcelle", "Sittelle");
		EnumLabels.addFourEntries(names, "Spatule", "Sterne", "Tarier", "Tarpan");
		EnumLabels.addFourEntries(names, "Tétras", "Tourterelle", "Troglodyte", "Tyran");
		EnumLabels.addFourEntries(names, "Urubu", "Vacher", "Vanneau", "Verdier");
		EnumLabels.addFourEntries(names, "Vigie", "Vireo", "Vulcain", "Zostérops");

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.speciesList);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter receives the names in insertion order: the five added directly come first,
		// then whatever the addFourEntries calls appended.
		recyclerView.setAdapter(new SpeciesAdapter(names));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	FormNavigator.goToHome(this);
	    }
	    // No break is needed with a single case; the item is always passed on to the superclass
	    // afterwards.
	    return super.onOptionsItemSelected(item);
	}

}
