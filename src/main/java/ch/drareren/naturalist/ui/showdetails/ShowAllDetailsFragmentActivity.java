/*
 * Shows one species in a tabbed pager. onCreate reads the species id and photo flags from the
 * launching intent and loads the species from the database to build a localized action bar title.
 * It then builds a pager adapter with a map page, an optional photo page and a details page. Tab
 * icons are assigned in the same order the pages were added, so when there is no photo page the
 * details tab moves from index 2 to index 1. The home button sends the user to the home screen.
 */
package ch.drareren.naturalist.ui.showdetails;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.SpecieDao;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

import detailtabs.DetailsFragment;
import detailtabs.MapFragment;
import detailtabs.PhotoFragment;
import detailtabs.ShowDetailsPagerAdapter;

import logging.AppLog;

/**
 * Shows the map, the photos and the details of a species in tabs
 */
public class ShowAllDetailsFragmentActivity extends AppCompatActivity {

	// Paging through the fragments
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Stays empty when the intent has no extras or the species lookup throws, so the action bar
     * then shows a blank title.
     */
    public String title = "";

    public Bundle intentExtras;

	public MapFragment mapFragment;
	public PhotoFragment photoFragment;
	public boolean photoSelected = false;
	/**
	 * True only when PHOTO_SOURCE is present and not empty; it decides whether the photo page and
	 * its tab exist at all.
	 */
	public boolean hasPhotoSource = false;
    public FrameLayout contentLayout;

    public boolean pendingRefresh = false;

	public ShowAllDetailsFragmentActivity() {
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
        // Acquire the extras from the intent if any
        intentExtras = getIntent().getExtras();
        
		if (intentExtras!=null) {
            String photoSource = intentExtras.getString("PHOTO_SOURCE");
            hasPhotoSource = photoSource != null && !photoSource.equals("");
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
            String defaultLocalId = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
            Long specieId = intentExtras.getLong("SPECIE_ID");
            photoSelected  = intentExtras.getBoolean("EXTRA_PHOTO_SELECTED");
            
            try {
            	SpecieDao specieDao = DaoSessionHelper.openSession(this, false).getSpecieDao();
            	Specie specie = specieDao.load(specieId);
            	// The name language comes from a per-taxonomic-group preference that holds a
            	// numeric language id as text, and defaults to the id derived from the device
            	// language; a name that is empty in that language falls back to language id 1.
            	title = specie.getName(Integer.parseInt(preferences.getString("preference_key_species_lang_" + specie.getFamily().getId_taxo_group(), defaultLocalId)));
            	if (title.equals("")) title = specie.getName(1);
            } catch (IllegalStateException e) {
				AppLog.d("Drareren", "Error in mapShow c1:" + e.getMessage());
			} finally {
				// Released in finally so the session is closed whether the load succeeds or
				// throws.
				DaoSessionHelper.release();
			}
		}
		
		new SparseArray<>();
		
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		contentLayout = new FrameLayout(this);
		setContentView(contentLayout);
		LayoutInflater.from(this).inflate(R.layout.activity_show_details, contentLayout);
		
		// Set up the Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle(title);
		
        // Get the view pager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
                
        // Inits & sets pager adapter with all Fragments
    	ShowDetailsPagerAdapter mPagerAdapter = new ShowDetailsPagerAdapter(getSupportFragmentManager());
    	mapFragment = new MapFragment();
    	mPagerAdapter.addFragment(mapFragment);
    	if (hasPhotoSource) {
    		// With map, photo and details all present, a limit of 3 keeps every page alive while
    		// swiping.
    		viewPager.setOffscreenPageLimit(3);
			photoFragment = new PhotoFragment();
    		mPagerAdapter.addFragment(photoFragment);
    		if (photoSelected) {
    			// Posted with a short delay so it runs after the adapter below is attached; index
    			// 1 is the photo page because the map page is always added first.
    			viewPager.postDelayed(() -> viewPager.setCurrentItem(1), 10);
    		}
    	}
    	mPagerAdapter.addFragment(new DetailsFragment());
    	viewPager.setAdapter(mPagerAdapter);
        
    	// Get the tab layout
        tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Example: with a photo source the icons go to tabs 0, 1 and 2; without one the details
        // icon goes to tab 1.
        int i=0;
        tabLayout.getTabAt(i++).setIcon(R.drawable.ic_plus_map_changed);
        if (hasPhotoSource) tabLayout.getTabAt(i++).setIcon(R.drawable.ic_plus_photo_changed);
        tabLayout.getTabAt(i++).setIcon(R.drawable.ic_plus_detail_changed);
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case android.R.id.home:
            	FormNavigator.goToHome(this);
        }
        
        // The home case has no return, so after navigating home the item still reaches the
        // superclass and its result is returned.
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public final void onResume() {
		super.onResume();
	}

}
