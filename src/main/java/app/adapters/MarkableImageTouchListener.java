/*
 * Lets the user place a single marker on a MarkableImageView by touch. A press arms dragging
 * through selectedIndex, a move while armed replaces the marker with the finger position, and
 * lifting places it at the release point and disarms. The view is redrawn after each event, and
 * every touch is consumed.
 */
package app.adapters;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import ch.drareren.naturalist.ui.elements.MarkableImageView;

/**
 * A touch listener for a markable image.
 */
public final class MarkableImageTouchListener implements View.OnTouchListener {
    /**
     * Typed as Object but cast to MarkableImageView on each event, so it must hold one.
     */
    public final Object target;

    public MarkableImageTouchListener(Object target) {
        this.target = target;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        new PointF(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                ((MarkableImageView) target).selectedIndex = 0;
                // Clearing first keeps at most one marker in the list.
                if (((MarkableImageView) target).markers.size() > 0)
                    ((MarkableImageView) target).markers.clear();
                ((MarkableImageView) target).markers.add(new IntPoint((int) event.getX(), (int) event.getY()));
                ((MarkableImageView) target).invalidate();
                break;

            case MotionEvent.ACTION_DOWN:
                ((MarkableImageView) target).selectedIndex = 1;
                break;

            case MotionEvent.ACTION_MOVE:
                if (((MarkableImageView) target).selectedIndex == 1) {
                    if (((MarkableImageView) target).markers.size() > 0)
                        ((MarkableImageView) target).markers.clear();
                    ((MarkableImageView) target).markers.add(new IntPoint((int) event.getX(), (int) event.getY()));
                    ((MarkableImageView) target).invalidate();
                }
                break;

            // A second finger lifting also disarms dragging, so later moves leave the marker in
            // place until the next press.
            case MotionEvent.ACTION_POINTER_UP:
                ((MarkableImageView) target).selectedIndex = 0;
                break;
        }
        ((MarkableImageView) target).invalidate();
        return true;
    }
}
