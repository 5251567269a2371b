/*
 * Acts on kind, fixed at construction. 0 starts PreferenceScreenActivity and leaves the current
 * screen open; every other value deletes the form of activity.formId and returns home.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.DialogInterface;
import android.content.Intent;

import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationSaver;

import listeners.OneClickListener;

/**
 * OK of the earlier form's species screen dialogs. Kind 0 (no species group chosen) opens the
 * settings; kind 1 (leave the form) deletes the form with its observations and goes home, as Back
 * does.
 */
public final class SpecieIsPreviousDialogClickListener extends OneClickListener {
    public final SpecieIsPreviousFragmentActivity activity;
    public final int kind;

    public SpecieIsPreviousDialogClickListener(SpecieIsPreviousFragmentActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onOneClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // A new settings Intent is started on each click, and the current activity is not
                // finished.
                activity.startActivity(new Intent(activity, PreferenceScreenActivity.class));
                break;
            // Any kind other than 0 ends up here, not only 1.
            default:
                // Deletion runs before goToHome and uses the form id held by the activity.
                ObservationSaver.deleteCurrentFormAndAllObservations(activity, activity.formId);
                FormNavigator.goToHome(activity);
                break;
        }
    }
}
