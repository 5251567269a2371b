/*
 * Asks for confirmation before deleting a detail row picked from a list.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityFragmentV2;
import app.actions.ClickHandler;

public final class DetailDeleteListener implements AdapterView.OnItemClickListener {
    public final DetailAddActivityFragmentV2 fragment;

    public DetailDeleteListener(DetailAddActivityFragmentV2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The tapped position is stored on the fragment before the dialog opens, so it is already
        // there when the OK handler runs. That handler is built from this listener and the value
        // 13, and cancel only closes the dialog.
        this.fragment.spareCounter = position;
        (new AlertDialog.Builder(this.fragment.getActivity())).setTitle(R.string.plus_detail_dialog_delete_title).setMessage(R.string.plus_detail_dialog_delete_message).setPositiveButton(android.R.string.ok, new ClickHandler(this, 13)).setNegativeButton(R.string.cancel, null).create().show();
    }
}
