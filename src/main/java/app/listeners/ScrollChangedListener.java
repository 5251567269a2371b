/*
 * Forwards each scroll of the view tree it is registered on to the target screen's
 * updateGradientVisibility, casting target by kind; kind 0 and any other value do nothing.
 */
package app.listeners;

import android.view.ViewTreeObserver;

import ch.drareren.naturalist.ui.addobservation.plus.ColonyActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ColonyExtendedActivity;

/**
 * Scrolling shows or hides the gradient that hints at more content below: kind 1 on the colony
 * screen, kind 2 on the extended colony screen. The atlas list (kind 0) has no gradient.
 */
public final class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
    public final Object target;
    public final int kind;

    public ScrollChangedListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onScrollChanged() {
        // target must be the screen type its kind names, or the cast throws on the first scroll.
        if (kind == 1) {
            ((ColonyActivity) target).updateGradientVisibility();
        } else if (kind == 2) {
            ((ColonyExtendedActivity) target).updateGradientVisibility();
        }
    }
}
