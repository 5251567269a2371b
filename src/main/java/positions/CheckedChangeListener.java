/*
 * Swaps the tapped entry with the one above it in the shared entries list, then tells the adapter
 * to redraw. The change shows on screen only if the adapter is backed by this same list.
 */
package positions;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.lists.TaxoGroupEntry;

import java.util.Collections;
import java.util.List;

/**
 * Reorders the species groups: a tapped row moves one place up. entries is the list in display
 * order, which the position screen saves when it is left.
 */
public final class CheckedChangeListener implements AdapterView.OnItemClickListener {
    public final List<TaxoGroupEntry> entries;
    public final ArrayAdapter<TaxoGroupEntry> adapter;

    public CheckedChangeListener(List<TaxoGroupEntry> entries, ArrayAdapter<TaxoGroupEntry> adapter) {
        this.entries = entries;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is already at the top and is ignored. For example, tapping row 2 of [A, B, C]
        // gives [A, C, B].
        if (position > 0) {
            Collections.swap(entries, position, position - 1);
            adapter.notifyDataSetChanged();
        }
    }
}
