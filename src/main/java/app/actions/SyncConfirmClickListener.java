/*
 * On the confirming click, hands the activity and the forceSync flag to
 * HomeFragmentActivity.showTermsOrPolicy; the dialog and the button index it receives are ignored.
 */
package app.actions;

import android.content.DialogInterface;

import ch.drareren.naturalist.ui.HomeFragmentActivity;
import listeners.OneClickListener;

public final class SyncConfirmClickListener extends OneClickListener {

    public final HomeFragmentActivity activity;

    public final boolean forceSync;


    public SyncConfirmClickListener(HomeFragmentActivity homeFragmentActivity, boolean z) {
        super();
        this.activity=homeFragmentActivity;
        this.forceSync=z;
    }

    @Override
    public final void onOneClick(DialogInterface dialogInterface, int i) {
        HomeFragmentActivity.showTermsOrPolicy(activity, forceSync);
    }
}
