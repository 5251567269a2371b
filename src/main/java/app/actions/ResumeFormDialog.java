/*
 * When clicked, asks the user to confirm that a form should be resumed. OK passes this object to a
 * ClickHandler with code 4. The activity, form, name, observation ID and resume flag are kept in
 * public final fields, and nothing shown here reads them.
 */
package app.actions;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.NamedList;
import listeners.ClickListenerBase;

public final class ResumeFormDialog extends ClickListenerBase {

    public final HomeFragmentActivity activity;

    public final NamedList form;

    public final String formName;

    public final Integer observationId;

    public final boolean resume;

    public ResumeFormDialog(HomeFragmentActivity homeFragmentActivity, NamedList namedList, String str, Integer num, boolean z) {
        super();
        this.activity =homeFragmentActivity;
        this.form =namedList;
        this.formName=str;
        this.observationId = num;
        this.resume=z;
    }

    @Override
    public final void onSingleClick(View view) {
            // Cancel has a null listener, so it only closes the dialog.
            new AlertDialog.Builder(this.activity).setTitle(R.string.home_confirmation).setMessage(R.string.home_areyousure_resume_form).setPositiveButton(android.R.string.ok, new ClickHandler(this,4)).setNegativeButton(R.string.cancel, null).create().show();

    }
}
