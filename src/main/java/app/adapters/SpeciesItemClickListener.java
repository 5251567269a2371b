/*
 * Handles clicks on a saved-observation row and its buttons, with the action code chosen in
 * getView. Code 0 opens the next form for the row's observation id with the adapter's extras, 1
 * asks to confirm removal, 2 adds one to the quantity, and any other code subtracts one; both
 * count changes then refresh the activity. The position is fixed when the row is bound, and the id
 * is read at click time.
 */
package app.adapters;

import android.view.View;

import ch.drareren.naturalist.util.FormNavigator;

import listeners.ClickListenerBase;

public final class SpeciesItemClickListener extends ClickListenerBase {
    public final SavedSpeciesIsPreviousAdapter adapter;
    public final int position;
    public final int action;

    public SpeciesItemClickListener(SavedSpeciesIsPreviousAdapter adapter, int i, int action) {
        this.adapter = adapter;
        this.position = i;
        this.action = action;
    }

    @Override
    public void onSingleClick(View v) {
        switch (action) {
            case 0:
                long observationId = adapter.getItemId(position);
                FormNavigator.startNextFormActivity(adapter.activity, observationId, adapter.extras);
                break;
            case 1:
                SavedSpeciesIsPreviousAdapter.showRemoveConfirmation(adapter, position);
                break;
            case 2:
                SavedSpeciesIsPreviousAdapter.changeCount(adapter, adapter.getItemId(position), 1);
                adapter.activity.onRefresh();
                break;
            default:
                SavedSpeciesIsPreviousAdapter.changeCount(adapter, adapter.getItemId(position), -1);
                adapter.activity.onRefresh();
                break;
        }
    }
}
