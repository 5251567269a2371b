/*
 * Builds a plain ListView over items each time the view is created and wires a
 * CheckedChangeListener that shares both the list and the adapter, so changes it makes to items
 * show through that adapter.
 */
package app.lists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ch.drareren.naturalist.R;

import java.util.ArrayList;
import java.util.List;

import positions.CheckedChangeListener;

/**
 * A list of species groups in listitem_dragdrop rows. The subclass fills items before the view is
 * made; listener keeps them in display order as the user moves them.
 */
public class ListFragmentBase extends Fragment {
    public final List<TaxoGroupEntry> items = new ArrayList<>();
    public CheckedChangeListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // ArrayAdapter shows each entry's toString, which for TaxoGroupEntry is its name, in the
        // row's text view.
        ArrayAdapter<TaxoGroupEntry> adapter = new ArrayAdapter<>(getActivity(), R.layout.listitem_dragdrop, R.id.text, items);
        listener = new CheckedChangeListener(items, adapter);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        return listView;
    }
}
