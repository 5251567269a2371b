/*
 * Serves the fragments in the order addFragment received them and returns the same instances. The
 * count grows with each add, so pages should be added before the adapter is given to a pager.
 */
package detailtabs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of ShowAllDetailsFragmentActivity, in the order they are added.
 */
public final class ShowDetailsPagerAdapter extends FragmentPagerAdapter {
    public final List<Fragment> fragments = new ArrayList<Fragment>();

    public ShowDetailsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
