/*
 * Shows a short toast naming the tab that has just been selected; reselecting a tab or leaving one
 * does nothing. The activity serves only as the toast's context, and the same toast appears
 * whatever value kind holds.
 */
package stats;

import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;

import ch.drareren.naturalist.ui.statistics.StatisticsScreenActivity;

/**
 * Kind 0: the time tabs of the statistics screen, which toasts the chosen period as its region
 * spinner toasts the chosen region.
 */
public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {
    public final StatisticsScreenActivity activity;
    public final int kind;

    public TabSelectionListener(StatisticsScreenActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // TabLayout calls this for each newly selected tab, including one selected from code. A
        // tab with no text shows as null in the toast.
        Toast.makeText(activity, "S\u00e9lection : " + tab.getText(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
