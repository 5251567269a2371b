/*
 * Gives an AppCompat activity the list handling of ListActivity. Subclasses set a layout holding a
 * ListView with id android.R.id.list. Every content change rebinds the empty view and the click
 * listener, and posts a deferred runnable to the main-thread handler.
 */
package ch.drareren.naturalist.util;

import android.os.Handler;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.ui.addobservation.ItemClickListener;

/**
 * An activity that simulates the ListActivity with an ActionBar
 */
public abstract class ActionBarListActivity extends AppCompatActivity {
	public final Handler handler = new Handler();
	public ListView listView;
	public boolean initialized = false;

	public final ItemClickListener itemClickListener = new ItemClickListener(this, 
			7);
	
	public final DeferredActionRunnable emptyViewUpdater = new DeferredActionRunnable(this, 
			12);

	public final ListView getListView() {
		// Looked up once and cached; later calls return the same view.
		if (this.listView == null) {
			this.listView = (ListView) findViewById(android.R.id.list);
		}
		return this.listView;
	}

	public final void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	@Override
	public final void onContentChanged() {
		super.onContentChanged();
		View emptyView = findViewById(android.R.id.empty);
		ListView listView = getListView();
		if (listView == null)
			throw new RuntimeException("Content must have ListView with id android.R.id.list");
		if (emptyView != null)
			listView.setEmptyView(emptyView);
		// On every content change after the first, the current adapter is set again. Any
		// HeaderViewListAdapter wrapper is removed first, so the inner adapter is installed rather
		// than the header wrapper.
		if (this.initialized) {
			ListAdapter currentAdapter = getListView().getAdapter();
			if ((currentAdapter instanceof HeaderViewListAdapter)) {
				final HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) currentAdapter;
				currentAdapter = headerViewListAdapter.getWrappedAdapter();
			}
			setListAdapter(currentAdapter);
		}
		
		// Register a listener on list element click
		listView.setOnItemClickListener(itemClickListener);

		this.handler.post(emptyViewUpdater);
		this.initialized = true;
	}
	
	@Override
	public final void onDestroy() {
		// Drops a still-pending post so the runnable never runs after the activity is destroyed.
		this.handler.removeCallbacks(emptyViewUpdater);
		super.onDestroy();
	}
}
