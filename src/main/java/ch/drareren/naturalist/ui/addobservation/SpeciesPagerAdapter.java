/*
 * Supplies a view pager with one species page per taxonomic group for three different activities,
 * and the constructor used sets type 0, 1 or 2. The page count and icons come from the activity
 * class's taxoGroupIcons. Each page's fragment is built from the activity's taxoGroups entry at
 * the same position and its current filter text. instantiateItem and destroyItem keep the
 * fragments map in step with live pages, and setPrimaryItem shows the current group's name as the
 * action bar subtitle.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.drareren.naturalist.dao.TaxoGroup;

public final class SpeciesPagerAdapter extends FragmentStatePagerAdapter implements com.viewpagerindicator.IconPagerAdapter
{
	/**
	 * Maps a pager position to its live fragment. Entries are added in instantiateItem and removed
	 * in destroyItem, so it only holds pages the pager has not destroyed.
	 */
	public final SparseArray fragments;
	public final AppCompatActivity activity;
	/**
	 * Set to 0 for SpecieFragmentActivity, 1 for SpecieIsPreviousFragmentActivity and 2 for
	 * SpeciesWithNumberActivity; each switch below branches on it.
	 */
	public final int type;
	
	public SpeciesPagerAdapter(SpecieFragmentActivity httpApi, FragmentManager fm)
	{
		super(fm);
		fragments = new SparseArray<>();
		type = 0;
		activity = httpApi;
	}

	public SpeciesPagerAdapter(SpecieIsPreviousFragmentActivity httpApi, FragmentManager fm)
	{
		super(fm);
		fragments = new SparseArray<>();
		type = 1;
		activity = httpApi;
	}

	public SpeciesPagerAdapter(SpeciesWithNumberActivity httpApi, FragmentManager fm)
	{
		super(fm);
		fragments = new SparseArray<>();
		type = 2;
		activity = httpApi;
	}

	@Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
    	switch (type)
        {
        	default:
        	case 0:
        		fragments.remove(position);
        		super.destroyItem(container, position, object);
				break;

			case 1:
				fragments.remove(position);
				super.destroyItem(container, position, object);
				break;

			case 2:
				fragments.remove(position);
				super.destroyItem(container, position, object);
				break;
        }
    }

    /**
     * Counts live fragments, not pages: with 10 groups and pages 3 to 5 alive, it returns 3.
     */
    public int fragmentCount()
    {
    	switch (type)
        {
        	default:
        	case 0:
        		return fragments.size();

			case 1:
				return fragments.size();

			case 2:
				return fragments.size();
        }
    }
	
	/**
     * Returns the Fragment for the position.
     */
	public SpecieIsPreviousFragment getFragment(int position)
	{
    	// position is an index into the map's sorted keys, not a pager position: with pages 3, 4
    	// and 5 alive, getFragment(0) returns page 3's fragment. Type 2 takes the default branch.
    	switch (type)
        {
			default:
			case 0:
				return (SpecieIsPreviousFragment) fragments.get(fragments.keyAt(position));

			case 1:
				return (SpecieIsPreviousFragment) fragments.get(fragments.keyAt(position));
        }
	}
	
	@Override
    public int getCount()
    {
    	switch (type)
        {
        	default:
        	case 0:
        		// The count comes from the icon array rather than taxoGroups, so getItem and
        		// setPrimaryItem need a taxoGroups entry for every icon index.
        		return SpecieFragmentActivity.taxoGroupIcons.length;

			case 1:
				return SpecieIsPreviousFragmentActivity.taxoGroupIcons.length;

			case 2:
				return SpeciesWithNumberActivity.taxoGroupIcons.length;
        }
    }

	@Override
    public int getIconResId(int index)
    {
    	switch (type)
        {
        	default:
        	case 0:
        		return SpecieFragmentActivity.taxoGroupIcons[index];

			case 1:
				return SpecieIsPreviousFragmentActivity.taxoGroupIcons[index];

			case 2:
				return SpeciesWithNumberActivity.taxoGroupIcons[index];
        }
    }

	@Override
    public Fragment getItem(int position)
    {
    	// Called by the base adapter to build a page it holds no fragment for; the filter value is
    	// copied into the new fragment at this moment.
    	switch (type)
        {
        	case 0:
        		SpecieFragmentActivity activity2 = (SpecieFragmentActivity) activity;
        		long taxoGroupId = ((TaxoGroup) activity2.taxoGroups.get(position)).getId();
        		String filter = activity2.emptyText;
        		SpecieListFragment fragment = new SpecieListFragment();
        		fragment.taxonomicType = taxoGroupId;
        		fragment.filter = filter;
        		return fragment;

			case 1:
				SpecieIsPreviousFragmentActivity activity3 = (SpecieIsPreviousFragmentActivity) activity;
				long taxoGroupId1 = ((TaxoGroup) activity3.taxoGroups.get(position)).getId();
				String filter1 = activity3.searchText;
				SpecieIsPreviousFragment fragment1 = new SpecieIsPreviousFragment();
				fragment1.taxonomicId = taxoGroupId1;
				fragment1.filter = filter1;
				return fragment1;

			// Type 2 builds the same fragment class as type 1, from its own activity's groups and
			// search text.
			default:
				SpeciesWithNumberActivity activity4 = (SpeciesWithNumberActivity) activity;
				long taxoGroupId2 = ((TaxoGroup) activity4.taxoGroups.get(position)).getId();
				String filter2 = activity4.searchText;
				SpecieIsPreviousFragment fragment2 = new SpecieIsPreviousFragment();
				fragment2.taxonomicId = taxoGroupId2;
				fragment2.filter = filter2;
				return fragment2;
        }
    }

	@Override
    public CharSequence getPageTitle(int position)
    {
        // Pages are shown by icon through getIconResId, and the title is always empty.
        return "";
    }

	@Override
    public Object instantiateItem(ViewGroup container, int position)
    {
    	switch (type)
        {
        	default:
        	case 0:
                // super returns either the fragment it already holds or one from getItem;
                // recording it here keeps the fragments map in step with the pager.
                SpecieListFragment fragment = (SpecieListFragment) super.instantiateItem(container, position);
                fragments.put(position, fragment);
                return fragment;
                
			case 1:
                SpecieIsPreviousFragment fragment1 = (SpecieIsPreviousFragment) super.instantiateItem(container, position);
                fragments.put(position, fragment1);
                return fragment1;

			case 2:
                SpecieIsPreviousFragment fragment2 = (SpecieIsPreviousFragment) super.instantiateItem(container, position);
                fragments.put(position, fragment2);
                return fragment2;
        }  
    }
	
	public void updateSubtitle(Long taxoId)
    {
        switch (type)
        {
        	case 0:
        		SpecieFragmentActivity activity2 = (SpecieFragmentActivity) activity;
                String text = activity2.mWebsiteMap.get(taxoId);
                // A group with no name in the map leaves the subtitle unchanged.
                if (text != null)
                {
                    activity2.getSupportActionBar().setSubtitle(text);
                }
                break;

			default:
				SpecieIsPreviousFragmentActivity activity3 = (SpecieIsPreviousFragmentActivity) activity;
                String taxoName = (String) activity3.taxoWebsiteNames.get(taxoId);
                // Type 1 reads the name from taxoWebsiteNames, and the action bar may be absent,
                // so it is checked before use.
                if (taxoName != null && activity3.getSupportActionBar() != null)
                {
                    activity3.getSupportActionBar().setSubtitle(taxoName);
                }
                break;
        }
    }

	@Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
    	switch (type)
        {
	    	default:
	    	case 0:
	    		// Runs each time the pager changes its current page, so the subtitle follows the
	    		// visible group.
	    		super.setPrimaryItem(container, position, object);
	            SpecieFragmentActivity activity2 = (SpecieFragmentActivity) activity;
	            if (!activity2.taxoGroups.isEmpty() && activity2.taxoGroups.get(position) != null)
	            {
                    updateSubtitle(((TaxoGroup) activity2.taxoGroups.get(position)).getId());
	            }
	    		break;
	    		
			case 1:
				super.setPrimaryItem(container, position, object);
	            SpecieIsPreviousFragmentActivity activity3 = (SpecieIsPreviousFragmentActivity) activity;
	            if (!activity3.taxoGroups.isEmpty() && activity3.taxoGroups.get(position) != null)
	            {
                    updateSubtitle(((TaxoGroup) activity3.taxoGroups.get(position)).getId());
	            }
	    		break;

			// Type 2 looks the name up inline in its own activity's taxoWebsiteNames instead of
			// calling updateSubtitle, whose non-zero branch casts to
			// SpecieIsPreviousFragmentActivity.
			case 2:
				super.setPrimaryItem(container, position, object);
	            SpeciesWithNumberActivity activity4 = (SpeciesWithNumberActivity) activity;
	            if (activity4.taxoGroups.size()>0 && activity4.taxoGroups.get(position) != null)
	            {
	                Long id = ((TaxoGroup) activity4.taxoGroups.get(position)).getId();
	                String text = (String) activity4.taxoWebsiteNames.get(id);
	                if (text != null)
	                {
	                    activity4.getSupportActionBar().setSubtitle(text);
	                }
	            }
	    		break;
        } 
    }
}
