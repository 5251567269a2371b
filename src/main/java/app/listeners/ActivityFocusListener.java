/*
 * Hides the colony screen's gradient image whenever a watched view gains or loses focus, and
 * records the new focus state on the activity. Mode 0 writes it to the ColonyActivity's isHidden
 * flag, and every other mode writes it to the ColonyExtendedActivity's atBottom flag.
 */
package app.listeners;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ch.drareren.naturalist.ui.addobservation.plus.ColonyActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ColonyExtendedActivity;

public final class ActivityFocusListener implements View.OnFocusChangeListener {
    private final AppCompatActivity activity;
    private final int mode;

    public ActivityFocusListener(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        // The mode picks the activity type for the cast, so a listener built with the wrong mode
        // for its activity throws ClassCastException on the first focus change.
        switch (mode){
            case (0):
                ColonyActivity activity = (ColonyActivity)this.activity;
                activity.isHidden = focused;
                // The gradient is hidden whether focus was gained or lost; nothing here shows it
                // again.
                activity.gradientImage.setVisibility(View.GONE);
                break;
            default:
                ColonyExtendedActivity mode_0_activity = (ColonyExtendedActivity)this.activity;
                mode_0_activity.atBottom = focused;
                mode_0_activity.gradientImage.setVisibility(View.GONE);

        }

    }
}
