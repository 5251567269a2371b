/*
 * target is cast according to kind, so the two must match: kind 0 needs a TwoPanelsActivity, 1 a
 * ColonyActivity and 2 a ColonyExtendedActivity, or the cast throws. Any other kind does nothing.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.ViewTreeObserver;

import ch.drareren.naturalist.ui.addobservation.plus.ColonyActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ColonyExtendedActivity;

/**
 * A layout change of the window (the keyboard opening or closing) shows or hides the scroll
 * gradient again: kind 1 on the colony screen, kind 2 on the extended colony screen. Kind 0, the
 * two-panel screen, hides the system bars again in full-screen mode (immersive sticky flags).
 */
public final class GlobalLayoutScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Object target;
    public final int kind;

    public GlobalLayoutScrollListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onGlobalLayout() {
        switch (kind) {
            case 0:
                // The flags are set again on every layout pass, but only while immersiveMode is
                // on; otherwise the system bars are left as they are.
                if (((TwoPanelsActivity) target).immersiveMode) {
                    ((TwoPanelsActivity) target).getWindow().getDecorView().setSystemUiVisibility(5894);
                }
                break;
            case 1:
                ((ColonyActivity) target).updateGradientVisibility();
                break;
            case 2:
                ((ColonyExtendedActivity) target).updateGradientVisibility();
                break;
        }
    }
}
