/*
 * Turns taps on RecyclerView items into callbacks. Every intercepted event is fed to a
 * GestureDetector whose listener returns true on a single tap up, and only then is onItemClick
 * called with the item's adapter position and view. Long presses reach onItemLongClick through
 * RecyclerLongPressListener.
 */
package app.adapters;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    public final RecyclerItemCallback listener;
    public final GestureDetector gestureDetector;

    public RecyclerItemTouchListener(Context context, RecyclerView recyclerView, RecyclerItemCallback listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new RecyclerLongPressListener(this, recyclerView));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(rv.getChildAdapterPosition(child), child);
            // Returning true claims the gesture, so the RecyclerView does not handle the tap
            // itself.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
