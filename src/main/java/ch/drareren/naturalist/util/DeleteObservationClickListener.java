/*
 * Handles the OK button of the exit confirmation: it deletes the observation in progress, then
 * returns to the home screen and finishes the current activity.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.content.DialogInterface;

import listeners.OneClickListener;

public final class DeleteObservationClickListener extends OneClickListener {
    public final Activity activity;
    public final long observationId;

    public DeleteObservationClickListener(Activity activity, long observationId) {
        this.activity = activity;
        this.observationId = observationId;
    }

    @Override
    public final void onOneClick(DialogInterface dialogInterface, int i) {
        FormNavigator.deleteCurrentObservation(this.activity, this.observationId);
        FormNavigator.goToHome(this.activity);
    }
}
