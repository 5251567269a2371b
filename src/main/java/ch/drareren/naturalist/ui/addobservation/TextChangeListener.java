/*
 * Applies search text to species lists while the user types; only afterTextChanged does any work.
 * Mode 0 stores the text on a SpecieFragmentActivity and filters every species list fragment in
 * its pager. Modes 1 and 2 do the same for SpecieIsPreviousFragmentActivity and
 * SpeciesWithNumberActivity, also passing their species ids. They show the pager over a
 * transparent layer only while the text is non-empty and the pager has pages. Mode 3 filters a
 * TwoPanelsDetailFragment's species list and may expand it. Any other mode does nothing.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import ch.drareren.naturalist.R;

public final class TextChangeListener implements TextWatcher {
    public final int mode;
    /**
     * Cast according to mode; a target of the wrong type throws ClassCastException on the first
     * text change.
     */
    public final Object target;

    public TextChangeListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        switch (mode) {
            case 0:
                SpecieFragmentActivity activity = (SpecieFragmentActivity) target;
                // The text is saved on the activity first, and the loop then passes that same
                // stored value to each fragment.
                activity.emptyText = s.toString();
                // Walks the fragment map by index, turning each index into its key with keyAt
                // before fetching the fragment; null entries are skipped.
                for (int i = 0, size = activity.mSpeciesPagerAdapter.fragmentCount(); i < size; i++) {
                    SpecieListFragment fragment = (SpecieListFragment)
                            activity.mSpeciesPagerAdapter.fragments.get(activity.mSpeciesPagerAdapter.fragments.keyAt(i));
                    if (fragment != null) {
                        fragment.filterSpecies(activity.emptyText);
                    }
                }
                break;
            case 1:
                SpecieIsPreviousFragmentActivity activity2 = (SpecieIsPreviousFragmentActivity) target;
                activity2.searchText = s.toString();
                for (int i = 0, size = activity2.pagerAdapter.fragmentCount(); i < size; i++) {
                    // getFragment may return null for a page, and those pages are skipped.
                    SpecieIsPreviousFragment fragment = activity2.pagerAdapter.getFragment(i);
                    if (fragment != null) {
                        fragment.setFilter(activity2.searchText, activity2.specieIds);
                    }
                }
                // Example: three pages with text "ab" show both the layer and the pager; clearing
                // the text, or having zero pages, hides both.
                if (activity2.pagerAdapter.getCount() != 0 && !activity2.searchText.equals("")) {
                    activity2.transparentLayer.setVisibility(View.VISIBLE);
                    activity2.findViewById(R.id.pager).setVisibility(View.VISIBLE);
                } else {
                    activity2.transparentLayer.setVisibility(View.GONE);
                    activity2.findViewById(R.id.pager).setVisibility(View.GONE);
                }
                break;
            case 2:
                SpeciesWithNumberActivity activity3 = (SpeciesWithNumberActivity) target;
                activity3.searchText = s.toString();
                for (int i = 0, size = activity3.pagerAdapter.fragmentCount(); i < size; i++) {
                    SpecieIsPreviousFragment fragment = activity3.pagerAdapter.getFragment(i);
                    if (fragment != null) {
                        fragment.setFilter(activity3.searchText, activity3.specieIds);
                    }
                }
                // Same visibility rule as mode 1, applied to this activity's pager and layer.
                if (activity3.pagerAdapter.getCount() != 0 && !activity3.searchText.equals("")) {
                    activity3.transparentLayer.setVisibility(View.VISIBLE);
                    activity3.findViewById(R.id.pager).setVisibility(View.VISIBLE);
                } else {
                    activity3.transparentLayer.setVisibility(View.GONE);
                    activity3.findViewById(R.id.pager).setVisibility(View.GONE);
                }
                break;
            case 3:
                String text = s.toString();
                TwoPanelsDetailFragment fragment = (TwoPanelsDetailFragment) target;
                fragment.speciesFragment.filterSpecies(text);
                // The list is expanded by clicking the collapse toggle, only when its view exists,
                // is under 150 pixels tall and the text is non-empty. An empty query never
                // collapses it again.
                if (fragment.speciesFragment.getView() != null &&
                        (fragment.speciesFragment.getView().getHeight() < 150) && !text.equals("")) {
                    //Expand list of species if user try to search
                    fragment.rootView.findViewById(R.id.two_panels_shortcut_collapse).performClick();
                }
                break;
        }
    }
}
