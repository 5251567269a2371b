/*
 * Routes clicks on a TwoPanelsDetailFragment's buttons, with the value in swiping picking the
 * action. Values 0 and 1 change the quantity by minus one or plus one and pass whether the
 * activity is in update mode. Values 2 and 3 and any other value report a "diff", "same" or
 * "probable" relation together with the clicked view.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

public final class TwoPanelsClickListener implements View.OnClickListener {
    public final int swiping;
    public final TwoPanelsDetailFragment fragment;

    public TwoPanelsClickListener(TwoPanelsDetailFragment twoPanelsDetailFragment, int i) {
        this.swiping = i;
        this.fragment = twoPanelsDetailFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.swiping;
        TwoPanelsDetailFragment twoPanelsDetailFragment = this.fragment;
        switch (i) {
            case 0:
                // The update-mode flag is read on each click, so a switch to insert made by
                // PanelActionRunnable state 7 applies to the next press.
                twoPanelsDetailFragment.changeQuantity(-1, twoPanelsDetailFragment.activity.editMode.equals("update"));
                return;
            case 1:
                twoPanelsDetailFragment.changeQuantity(1, twoPanelsDetailFragment.activity.editMode.equals("update"));
                return;
            case 2:
                twoPanelsDetailFragment.onRelationClicked("diff", view);
                return;
            case 3:
                twoPanelsDetailFragment.onRelationClicked("same", view);
                return;
            default:
                twoPanelsDetailFragment.onRelationClicked("probable", view);
                return;
        }
    }
}
