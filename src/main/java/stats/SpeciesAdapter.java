/*
 * Binds a list of names to RecyclerView rows built from the platform's simple_list_item_1 layout,
 * whose root view is a TextView. The list is kept by reference, so changes to it appear only after
 * a notify call.
 */
package stats;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The species list of the statistics screen, one name a row.
 */
public final class SpeciesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List<String> names;

    public SpeciesAdapter(List<String> names) {
        this.names = names;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass is made here. It needs no extra
        // fields, because the row's root view is itself the text view.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(names.get(position));
    }

    @Override
    public int getItemCount() {
        // Read from the live list on each layout, so it must agree with the list that
        // onBindViewHolder indexes.
        return names.size();
    }
}
