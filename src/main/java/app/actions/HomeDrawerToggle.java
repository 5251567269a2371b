/*
 * Links the home drawer layout to the action bar toggle, giving the drawer_open and drawer_close
 * strings as the toggle's descriptions; both drawer callbacks only call the base class.
 */
package app.actions;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import ch.drareren.naturalist.R;

public final class HomeDrawerToggle extends ActionBarDrawerToggle {

    public HomeDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        super(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
    }

    @Override
    public final void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
    }

    @Override
    public final void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
    }
}
