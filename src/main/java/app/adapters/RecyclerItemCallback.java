package app.adapters;

import android.view.View;

/**
 * A callback to be invoked when an item in this RecyclerView has been clicked or long-clicked.
 */
public interface RecyclerItemCallback {
    /**
     * index comes from getChildAdapterPosition, so it is -1 (NO_POSITION) for a child that is
     * being removed.
     */
    void onItemClick(int index, View view);
    void onItemLongClick();
}
