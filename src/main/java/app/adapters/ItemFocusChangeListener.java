/*
 * Runs a row action when a row button gains focus, matching what its click listener does; losing
 * focus does nothing. The kind fixed at construction selects the action: 0 asks to confirm
 * removal, 1 and 2 change the observation's quantity by +1 or -1 and refresh the activity, and any
 * other value asks SpeciesWithNumberAdapter to confirm removal.
 */
package app.adapters;

import android.view.View;
import android.widget.SimpleAdapter;

public final class ItemFocusChangeListener implements View.OnFocusChangeListener {
    /**
     * Must be the concrete class that kind expects, or the cast in onFocusChange throws
     * ClassCastException.
     */
    public final SimpleAdapter adapter;
    public final int kind;
    public final int position;

    public ItemFocusChangeListener(SimpleAdapter adapter, int i, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.position = i;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0:
                if (hasFocus) {
                    SavedSpeciesIsPreviousAdapter.showRemoveConfirmation((SavedSpeciesIsPreviousAdapter)adapter, position);
                }
                break;
            case 1:
                if (hasFocus) {
                    SavedSpeciesIsPreviousAdapter adapter1 = (SavedSpeciesIsPreviousAdapter)adapter;
                    // The row's id is read now, at the time of focus, from the position captured
                    // when the row was bound.
                    SavedSpeciesIsPreviousAdapter.changeCount(adapter1, adapter1.getItemId(position), 1);
                    adapter1.activity.onRefresh();
                }
                break;
            case 2:
                if (hasFocus) {
                    SavedSpeciesIsPreviousAdapter adapter1 = (SavedSpeciesIsPreviousAdapter)adapter;
                    SavedSpeciesIsPreviousAdapter.changeCount(adapter1, adapter1.getItemId(position), -1);
                    adapter1.activity.onRefresh();
                }
                break;
            default:
                if (hasFocus) {
                    SpeciesWithNumberAdapter.confirmRemove((SpeciesWithNumberAdapter)adapter, position);
                }
                break;
        }
    }
}
