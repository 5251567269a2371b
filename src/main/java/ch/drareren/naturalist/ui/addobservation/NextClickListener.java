/*
 * Opens the protocol place whose id matches activity.nextPlaceId by scanning activity.placeMaps.
 * The match is stored in activity.placeMap first, so the OK handler of the confirmation dialog can
 * open it later without searching again.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.actions.ClickHandler;
import ch.drareren.naturalist.R;

import java.util.HashMap;

import listeners.ClickListenerBase;

/**
 * "Next" of the protocol place map: opens the place picked on the map (at first the next one not
 * done in this visit). A place already done in this visit is opened only after confirmation
 * (ClickHandler case 10).
 */
public final class NextClickListener extends ClickListenerBase {
    public final ProtocolPlaceActivity activity;

    public NextClickListener(ProtocolPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSingleClick(View view) {
        // Only the first matching place is used, because of the return below. When no map matches,
        // the click does nothing.
        for (HashMap<String, Object> place : activity.placeMaps) {
            if (place.get("id_universal_place").equals(activity.nextPlaceId)) {
                activity.placeMap = place;
                // activity.places holds the ids already done in this visit, and membership decides
                // between asking first and opening at once.
                if (activity.places.contains(activity.nextPlaceId)) {
                    new AlertDialog.Builder(activity).setTitle(R.string.home_confirmation)
                            .setMessage(R.string.protocol_place_already_done)
                            .setPositiveButton(android.R.string.ok, new ClickHandler(this, 10))
                            .setNegativeButton(R.string.cancel, null).show();
                } else {
                    ProtocolPlaceActivity.openPlace(activity, place);
                }
                return;
            }
        }
    }
}
