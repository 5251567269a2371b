/*
 * Passes every touch to the gesture detector and returns its result, so the overlay consumes a
 * touch only when the detector reports that it handled it.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The lock-screen overlay of the two-panel map hands every touch to its gesture detector
 * (TouchImageGestureListener mode 0: a double tap unlocks).
 */
public final class LockScreenTouchListener implements View.OnTouchListener {
    public final TwoPanelsActivity activity;
    /**
     * Built by the caller; this listener only feeds it events.
     */
    public final GestureDetector gestureDetector;

    public LockScreenTouchListener(TwoPanelsActivity activity, GestureDetector gestureDetector) {
        this.activity = activity;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
