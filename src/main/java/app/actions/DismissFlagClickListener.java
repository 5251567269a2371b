/*
 * Closes the dialog on a click when kind is 0 and clears the sync task's dialogShowing flag, so
 * that flag matches the screen again; any other kind makes the click do nothing.
 */
package app.actions;

import android.content.DialogInterface;

import ch.drareren.naturalist.ui.HomeFragmentActivity;
import listeners.OneClickListener;

public final class DismissFlagClickListener extends OneClickListener {

    public final int kind;
    public final HomeFragmentActivity activity;

    public DismissFlagClickListener(HomeFragmentActivity homeFragmentActivity, int i) {
        super();
        this.kind=i;
        this.activity =homeFragmentActivity;
    }

    @Override
    public final void onOneClick(DialogInterface  _dialog, int i) {
       switch(this.kind){
               case 0:
                    _dialog.dismiss();
                    activity.syncTask.dialogShowing=false;
          }

    }
}
