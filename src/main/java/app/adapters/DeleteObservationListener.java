/*
 * Deletes one saved observation and its child records once the user confirms a dialog, then
 * refreshes the owning activity and reapplies its filter to each pager fragment. The kind chosen
 * at construction decides how the adapter is cast: 0 means SavedSpeciesIsPreviousAdapter, any
 * other value means SpeciesWithNumberAdapter, which also drops the id from its open-observation
 * ids and saves them. In both paths the DAO session is opened before the delete and released in a
 * finally block, and the refresh runs even when the delete failed.
 */
package app.adapters;

import android.content.DialogInterface;
import android.widget.SimpleAdapter;

import ch.drareren.naturalist.ui.addobservation.SpecieIsPreviousFragment;
import ch.drareren.naturalist.ui.addobservation.SpecieIsPreviousFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.SpeciesWithNumberActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;

import listeners.OneClickListener;
import logging.AppLog;

public final class DeleteObservationListener extends OneClickListener {
    /**
     * Declared as SimpleAdapter but must be the concrete class that kind selects, or the cast in
     * onOneClick throws ClassCastException.
     */
    public final SimpleAdapter adapter;
    /**
     * The row position is fixed when the dialog is built; the id is read from the adapter only
     * when the button is pressed.
     */
    public final int position;

    public final int kind;

    public DeleteObservationListener(SimpleAdapter adapter, int i, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        position = i;
    }

    @Override
    public void onOneClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                SavedSpeciesIsPreviousAdapter adapter1 = (SavedSpeciesIsPreviousAdapter)adapter;
                // The id comes from the row map's "ID" entry, parsed by the adapter's getItemId.
                long id = adapter1.getItemId(position);

                SpecieIsPreviousFragmentActivity context = adapter1.activity;
                try {
                    // DaoSessionHelper.daoSession is read only after this call, and the finally
                    // block pairs every open with a release, even if the delete throws.
                    DaoSessionHelper.openSession(context, true);

                    ObservationSaver.deleteObservationWithChildren(DaoSessionHelper.daoSession, id);

                } catch (Exception e) {
                    // The exception is logged and reported but not rethrown, so the refresh below
                    // still runs.
                    AppLog.d("FieldNotes", "SavedSpeciesIsPreviousAdapter deleteObservation");
                    adapter1.errorReporter.report(e);
                } finally {
                    DaoSessionHelper.release();
                }
                // The activity is refreshed first, then each fragment gets the activity's current
                // search text and species ids; null fragment slots are skipped.
                context.onRefresh();
                int count = context.pagerAdapter.fragmentCount();
                for (int i = 0; i < count; i++) {
                    SpecieIsPreviousFragment fragment =  context.pagerAdapter.getFragment(i);
                    if (fragment != null)
                        fragment.setFilter(context.searchText, context.specieIds);
                }
                break;
            default:
                SpeciesWithNumberAdapter adapter2 = (SpeciesWithNumberAdapter)adapter;
                long id2 = adapter2.getItemId(position);

                SpeciesWithNumberActivity context1 = adapter2.activity;
                try {
                    DaoSessionHelper.openSession(context1, true);

                    ObservationSaver.deleteObservationWithChildren(DaoSessionHelper.daoSession, id2);

                } catch (Exception e) {
                    AppLog.d("FieldNotes", "SavedSpeciesWithNumberAdapter deleteObservation");
                    adapter2.logger.report(e);
                } finally {
                    DaoSessionHelper.release();
                }
                // The id is boxed so it is removed as a value, and the changed set of ids is saved
                // before the screen is refreshed.
                adapter2.openObservationIds.remove(Long.valueOf(id2));
                SpeciesWithNumberAdapter.saveOpenObservationIds(adapter2);
                context1.onRefresh();
                int count1 = context1.pagerAdapter.fragmentCount();
                for (int i = 0; i < count1; i++) {
                    SpecieIsPreviousFragment fragment =  context1.pagerAdapter.getFragment(i);
                    if (fragment != null)
                        fragment.setFilter(context1.searchText, context1.specieIds);
                }
                break;
        }

    }
}
