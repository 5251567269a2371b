/*
 * When clicked, asks the user to confirm that a protocol should be resumed. OK passes this object
 * to a ClickHandler with code 3, and cancel only closes the dialog. The protocol name and ID and
 * the project name and ID are kept in public final fields, and the code shown here never reads
 * them.
 */
package app.actions;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import listeners.ClickListenerBase;

public final class ResumeProtocolDialog extends ClickListenerBase {

    public final HomeFragmentActivity activity;

    public final String protocolName;

    public final Integer protocolId;

    public final String projectName;

    public final Integer projectId;

    public ResumeProtocolDialog(HomeFragmentActivity homeFragmentActivity, String str, Integer num, String str2, Integer num2) {
        super();
        this.activity =homeFragmentActivity;
        this.protocolName =str;
        this.protocolId =num;
        this.projectName =str2;
        this.projectId =num2;
    }

    @Override
    public final void onSingleClick(View view) {
            new AlertDialog.Builder(this.activity).setTitle(R.string.home_confirmation).setMessage(R.string.home_areyousure_resume_protocol).setPositiveButton(android.R.string.ok, new ClickHandler(this,3)).setNegativeButton(R.string.cancel, null).create().show();

    }

}
