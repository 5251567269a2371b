/*
 * Handles the choice made in a place's options dialog. Index 0 asks for confirmation before
 * removal, index 1 only writes a trace log entry, and any other index does nothing.
 */
package app.actions;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Place;

import listeners.OneClickListener;
import logging.AppLog;

public final class PlaceOptionsListener extends OneClickListener {

    public final HomeFragment fragment;
    /**
     * Place whose name is logged for the edit choice; it must not be null when that branch runs.
     */
    public final Place place;
    public final Long placeId;

    public PlaceOptionsListener(HomeFragment fragment, Place place, Long placeId) {
        this.fragment = fragment;
        this.place = place;
        this.placeId = placeId;
    }

    @Override
    public final void onOneClick(DialogInterface dialog, int which) {
        // Without an attached activity there is no context for the confirmation dialog.
        if(fragment.getActivity()==null)
            return;
        switch (which) {
            // Removal needs a confirmation; OK is handled by ClickHandler with action 0.
            case 0:
                new AlertDialog.Builder(fragment.getActivity()).setMessage(R.string.home_dialog_removeplace_title)
                                .setPositiveButton(android.R.string.ok, new ClickHandler(this, 0))
                                .setNegativeButton(android.R.string.cancel, null).create().show();
                break;
            case 1:
                AppLog.trace("Drareren", "addDialogOnPlaces: Edit" + place.getName());
        }
    }
}
