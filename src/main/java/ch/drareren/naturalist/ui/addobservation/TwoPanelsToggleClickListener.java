/*
 * Click handler on the two-panel map fragment with two modes. Mode 0 flips the saved show_obs_form
 * preference (default true) and redraws the species on the map to match. Any other mode either
 * closes an open lastMine panel while flipping the same preference, or builds the list view when
 * no panel is open. Whenever the preference is written, the fragment's formObsButtonShown field
 * holds the value that was written.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.view.View;

import listeners.ClickListenerBase;

public final class TwoPanelsToggleClickListener extends ClickListenerBase {
    public final int mode;
    public final TwoPanelsMapFragment fragment;
    public final SharedPreferences preferences;

    public TwoPanelsToggleClickListener(TwoPanelsMapFragment twoPanelsMapFragment, SharedPreferences sharedPreferences, int mode) {
        super(100L);
        this.mode = mode;
        this.fragment = twoPanelsMapFragment;
        this.preferences = sharedPreferences;
    }

    @Override // ClickListenerBase
    public final void onSingleClick(View view) {
        int mode = this.mode;
        SharedPreferences sharedPreferences = this.preferences;
        TwoPanelsMapFragment twoPanelsMapFragment = this.fragment;
        switch (mode) {
            case 0:
                if (twoPanelsMapFragment.mapReady) {
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    // Example: a stored true becomes false and the map is redrawn with false,
                    // while a stored false becomes true and the map is redrawn with true.
                    boolean showForm = sharedPreferences.getBoolean("show_obs_form", true);
                    twoPanelsMapFragment.formObsButtonShown = showForm;
                    if (showForm) {
                        twoPanelsMapFragment.formObsButtonShown = false;
                        twoPanelsMapFragment.displaySpeciesOnMap(0L, false);
                    } else {
                        twoPanelsMapFragment.formObsButtonShown = true;
                        twoPanelsMapFragment.displaySpeciesOnMap(0L, true);
                    }
                    edit.putBoolean("show_obs_form", twoPanelsMapFragment.formObsButtonShown);
                    // apply stores the change in memory at once and saves it to disk in the
                    // background.
                    edit.apply();
                    return;
                }
                return;
            default:
                if (twoPanelsMapFragment.lastMineLoaded) {
                    twoPanelsMapFragment.lastMineContainer.setVisibility(View.GONE);
                    twoPanelsMapFragment.layerChangeButton.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    boolean formShown = sharedPreferences.getBoolean("show_obs_form", true);
                    twoPanelsMapFragment.formObsButtonShown = formShown;
                    if (formShown) {
                        twoPanelsMapFragment.formObsButtonShown = false;
                        // Unlike mode 0, both branches redraw with true; only the stored flag
                        // differs.
                        twoPanelsMapFragment.displaySpeciesOnMap(0L, true);
                    } else {
                        twoPanelsMapFragment.formObsButtonShown = true;
                        twoPanelsMapFragment.displaySpeciesOnMap(0L, true);
                    }
                    editor.putBoolean("show_obs_form", twoPanelsMapFragment.formObsButtonShown);
                    editor.apply();
                    twoPanelsMapFragment.lastMineList.setVisibility(View.GONE);
                    twoPanelsMapFragment.lastMineEmptyView.setVisibility(View.GONE);
                    twoPanelsMapFragment.lastMineLoaded = false;
                    return;
                }
                // With no panel open, a click builds the list view instead.
                twoPanelsMapFragment.buildListView();
                return;
        }
    }
}
