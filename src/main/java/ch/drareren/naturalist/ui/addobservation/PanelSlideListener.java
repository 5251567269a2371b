/*
 * Forwards only the pane-closed event of the SlidingPaneLayout to activity.detailFragment; slide
 * progress and opening are ignored.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * Sliding panel of the two-panel screen: once the map pane closes, the detail fragment puts the
 * focus back on the species search.
 */
public final class PanelSlideListener implements SlidingPaneLayout.PanelSlideListener {
    public final TwoPanelsActivity activity;

    public PanelSlideListener(TwoPanelsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
    }

    @Override
    public void onPanelOpened(View panel) {
    }

    @Override
    public void onPanelClosed(View panel) {
        // detailFragment is read when the pane closes, so it must already be set on the activity
        // by then.
        activity.detailFragment.onPanelClosed();
    }
}
