/*
 * When clicked, opens a sync confirmation alert whose message depends on the activity's counts of
 * unfinished items; OK passes this object to a ClickHandler with code 2.
 */
package app.actions;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import listeners.ClickListenerBase;

public final class SyncConfirmDialog extends ClickListenerBase {

    public final HomeFragmentActivity activity;

    public SyncConfirmDialog(HomeFragmentActivity homeFragmentActivity) {
        this.activity =homeFragmentActivity;
    }

    @Override
    public final void onSingleClick(View view) {
            // Both counts above 0 give the combined message. Otherwise places above 0 give the
            // places message, and anything else gives the plain one. For example, 3 observations
            // and 0 places give home_areyousure_synchro.
            new AlertDialog.Builder(this.activity).setTitle(R.string.home_confirmation).setMessage((this.activity.unfinishedObservationCount <= 0 || this.activity.unfinishedPlaceCount <= 0) ? this.activity.unfinishedPlaceCount > 0 ? R.string.home_areyousure_synchro_places : R.string.home_areyousure_synchro : R.string.home_areyousure_synchro_obs_and_places).setPositiveButton(android.R.string.ok, new ClickHandler(this,2)).setNegativeButton(R.string.cancel, null).create().show();

    }
}
