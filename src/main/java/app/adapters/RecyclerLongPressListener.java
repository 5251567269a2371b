/*
 * Gesture callbacks for RecyclerItemTouchListener: a single tap up returns true so the owner's
 * detector reports a tap, and a long press over an item calls the owner's onItemLongClick.
 */
package app.adapters;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A gesture listener reporting single taps and long presses on recycler view items.
 */

public final class RecyclerLongPressListener extends GestureDetector.SimpleOnGestureListener {
    public final RecyclerView recyclerView;

    public final RecyclerItemTouchListener outer;

    public RecyclerLongPressListener(RecyclerItemTouchListener owner, RecyclerView recyclerView) {
        this.outer = owner;
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        final View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Presses over empty space, or with no callback set, are ignored; the callback receives no
        // position.
        if (child != null && outer.listener != null) {
            recyclerView.getChildAdapterPosition(child);
            outer.listener.onItemLongClick();
        }
    }
}
