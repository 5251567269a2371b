/*
 * Reacts to progress events from a home list fragment. onFinished reloads the local observation
 * list into a fresh adapter, while onProgress and removePlace delete single rows from the
 * fragment's data and adapter in place. Every path works directly on the fragment's public fields,
 * and the row removals also ask the hosting activity to recount unfinished items.
 */
package app.actions;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.DrawerSection;
import ch.drareren.naturalist.util.ObservationListBuilder;
import ch.drareren.naturalist.util.ProgressListener;

import app.adapters.HomeListAdapter;
import app.adapters.HomePlaceListAdapter;
import logging.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class HomeFragmentCallback implements ProgressListener {

    public final HomeFragment fragment;

    public HomeFragmentCallback(HomeFragment fragment) {
        this.fragment=fragment;
    }

    @Override
    public final void onFinished() {
        try {
            // A detached fragment has no context to open the database or build views, so nothing
            // is reloaded; the finally block still runs.
            if(fragment.getActivity()==null)
                return;

            DaoSession session = DaoSessionHelper.openSession(fragment.getActivity(), false);
            // Only the local-observations list is rebuilt here; other list types keep their
            // current adapter.
            if(fragment.homeFragmentType.equals(DrawerSection.MINE_LOCAL)) {
                HomeFragment.loadObservations(fragment, session);

                Long lastDataTime = fragment.getLastDataTime();
                ObservationListBuilder listBuilder = new ObservationListBuilder(fragment.getActivity(), fragment.observations, fragment.homeFragmentType, lastDataTime);
                listBuilder.buildItems(session);
                ArrayList items = listBuilder.items;
                fragment.observationAdapter = new HomeListAdapter(fragment.getActivity(), items, fragment.observationKeys, fragment.observationViewIds);
                // Storing the newest insert date means the next list build receives it through
                // getLastDataTime.
                fragment.saveLastDataTime(listBuilder.latestInsertDate);
                fragment.updateEmptyView();
                fragment.listView.setAdapter(fragment.observationAdapter);
                fragment.listView.onRefreshComplete();
            }

        } catch (Exception e) {
            AppLog.d("Drareren", "Error HomeFragment afterElementModified:" + e.getMessage());
            fragment.errorReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    @Override
    public final void onProgress(int index) {
        // The same index is removed from the fragment's list and from the adapter's items, so both
        // lists must stay aligned row for row; an index past the end of either list throws.
        fragment.observations.remove(index);
        fragment.observationAdapter.items.remove(index);
        fragment.observationAdapter.notifyDataSetChanged();
        fragment.updateEmptyView();
        if(fragment.getActivity()!=null)
            ((HomeFragmentActivity)fragment.getActivity()).refreshUnfinishedCounts();

    }

    public final void removePlace(long id) {
        fragment.placesById.remove(Long.valueOf(id));
        HomePlaceListAdapter adapter = fragment.placeAdapter;
        List items = adapter.items;
        // Drop the first row whose id entry matches the removed place
        for (int i = 0; i < items.size(); i++) {
            HashMap row = (HashMap) items.get(i);
            String key = adapter.idTag;
            // Only rows holding a Long under the adapter's id key can match, and the break stops
            // after the first hit: with row ids [3, 7, 7] and id 7, only the row at index 1 is
            // removed.
            if (row.containsKey(key) && row.get(key) instanceof Long && ((Long) row.get(key)).longValue() == id) {
                items.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
        fragment.updateEmptyView();

        if (fragment.getActivity() != null)
            ((HomeFragmentActivity) fragment.getActivity()).refreshUnfinishedCounts();
    }



}
