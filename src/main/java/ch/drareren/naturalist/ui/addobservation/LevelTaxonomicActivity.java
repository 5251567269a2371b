/*
 * Lists the taxonomic groups the user has enabled so one can be chosen for an observation. Each
 * resume reloads only while taxoGroups is null or empty. The reload reads all groups by name,
 * keeps those whose "taxo_website_<id>" preference is set and not "0", and sets each group's
 * sequence from a stored position before sorting. With exactly one group left it forwards that
 * group's id as TAXONOMIC_ID to the next form step and closes. With none it shows a dialog;
 * otherwise it shows localized names with optional images. A form menu and confirmed up-navigation
 * apply when a form id is passed.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.actions.ClickHandler;
import app.adapters.MultiModeArrayAdapter;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.util.ActionBarListActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.SortComparator2;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Collections;
import java.util.List;

import logging.AppLog;
import menus.FormMenuBuilder;

public class LevelTaxonomicActivity extends ActionBarListActivity {

	public long observationId;
	public long formId;
	/**
	 * Null until the first resume; once it holds entries, later resumes skip the reload.
	 */
	public List taxoGroups;
	public Bundle extras;
	public boolean hasForm = false;
	public boolean hasTimestop = false;
	public boolean isUpdate = false;
	public boolean isSimultaneousForm = false;
	/**
	 * Taxo group of the form, set in onResume only when hasForm is true.
	 */
	public Long taxoGroupId;
		
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_taxonomic);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.level_taxonomic_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		/* Get information from intent */
		extras = getIntent().getExtras();
		if(extras!=null){
			observationId = extras.getLong("OBSERVATION_ID");
			isUpdate = extras.getBoolean("IS_UPDATE", false);
			formId = extras.getLong("FORM_ID", 0);
			isSimultaneousForm = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
			// A FORM_ID of 0 or a missing FORM_ID means no form.
			hasForm = (formId!=0);
			hasTimestop = extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP", false);
		}
				
		ListView lv = getListView();
		lv.setOnItemClickListener(new ItemClickListener(this, 2));
		
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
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
			FormNavigator.confirmExitForm(this, observationId, formId, hasForm, isUpdate, false);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		if(taxoGroups == null || taxoGroups.size() == 0)
		{
			String[] taxoCodes = {};
			BitmapDrawable[] taxoImages = {};
			int i = 0;
			
			try {
				/* Start a new session. */
				DaoSession dao = DaoSessionHelper.openSession(this, false);
				
				/* Get the TaxoGroup dao */
				TaxoGroupDao taxoDao = dao.getTaxoGroupDao();
	
				/* Create a query */
				QueryBuilder qb = taxoDao.queryBuilder();
				/* All taxo groups ordered by name */
				qb.orderAsc(TaxoGroupDao.Properties.Name);
				
				/* Execute query */
				taxoGroups = qb.list();
				
				if (hasForm) {
					dao.getObservationDao();
					AbstractDao formDao = dao.getFormDao();
					dao.getSpecieDao();
					dao.getFamilyDao();
					
					Form f = (Form) formDao.load(formId);
					// Reads the group from the form loaded by formId.
					taxoGroupId = f.getId_taxo_group();
				
				}
	
				/* Only show enabled taxo groups */
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Walks backwards so removing index i does not shift entries still to be visited.
				// A group with no stored preference reads "0" and is removed.
				for(i = taxoGroups.size() - 1 ; i >= 0 ; i--)
				{
					String preferenceValue = prefs.getString("taxo_website_" + ((TaxoGroup)taxoGroups.get(i)).getId(), "0");
					if(preferenceValue.equals("0"))
					{
						taxoGroups.remove(i);
					}
				}
				
				/* Load position for taxo_group */
				for(TaxoGroup taxo : (List<TaxoGroup>) taxoGroups)
				{
					// Groups without a stored position get 100.
					int pos = prefs.getInt("preference_key_species_position_" + taxo.getId(), 100);
					taxo.setSequence(pos);
				}
				
				/* Sort taxogroup by sequence */
				Collections.sort(taxoGroups, new SortComparator2(1));
				
				if(taxoGroups.size() == 1)
				{
					/* Only one entry, no need to ask user to choose */
					extras.putLong("TAXONOMIC_ID", ((TaxoGroup)taxoGroups.get(0)).getId());
					FormNavigator.startNextFormActivity(this, observationId, extras);
					// finish removes this screen so back does not return to it, and the return
					// skips building the adapter.
					finish();
					return;
				}else{				
					/* generate list of taxo groups names */
					taxoCodes = new String[taxoGroups.size()];
					taxoImages = new BitmapDrawable[taxoGroups.size()];
					
					for(i = 0 ; i < taxoGroups.size() ; i++)
					{
						/* Get the taxo_group code and see if a translation exits */
						int id = getResources().getIdentifier("taxo_group_" + ((TaxoGroup)taxoGroups.get(i)).getId(), "string", getApplicationInfo().packageName);
						taxoCodes[i] = id != 0 ? getString(id) : ((TaxoGroup)taxoGroups.get(i)).getName();
						try {
							Resources resources = getResources();
							// retrieve a reference to the application package resources
							int idd = resources.getIdentifier("taxo_group_" + ((TaxoGroup)taxoGroups.get(i)).getName().toLowerCase().replace(" ", "_"), "drawable", getPackageName());
							
							// retrieve a drawable by its resource ID
							Drawable d = resources.getDrawable(idd);
							BitmapDrawable bd = new BitmapDrawable(resources, ((BitmapDrawable)d).getBitmap());
							taxoImages[i] = bd;
						} catch (Exception e) {
							// no image for this taxo group, keep the entry without one
						}
						
					}
				}
			} catch (IllegalStateException e) { 
				/* Something wrong with the db */
				AppLog.d("Drareren", "Error taxonomic loadList:" + e.getMessage());
			}finally{
				// Runs whether the load succeeded or threw.
				DaoSessionHelper.release();
			}
			
			/* update the list view */
			final MultiModeArrayAdapter adapter = new MultiModeArrayAdapter(this, R.id.listitem_level_taxonomic_name, taxoCodes, taxoImages, 1);
			
			setListAdapter(adapter);
			
			// The OK button is handled by ClickHandler, and Cancel only dismisses the dialog.
			if(taxoGroups.size() == 0)
			{
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				alertDlg.setMessage(R.string.no_taxo_selected);
				alertDlg.setPositiveButton(android.R.string.ok, new ClickHandler(this, 8)).setNegativeButton(android.R.string.cancel, null).create().show();
			}
		}
	}

}
