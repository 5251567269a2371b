/*
 * Fills a list fragment, as soon as it is attached, with the taxon groups that have a website on
 * the device, in saved-position order. It reads the groups by name from the database and drops
 * those whose taxo_website_<id> preference is missing or "0". It then gives each remaining group
 * its saved position, sorts them, and adds one TaxoGroupEntry per group to the inherited items
 * list.
 */
package app.mapdownload;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.lists.ListFragmentBase;
import app.lists.TaxoGroupEntry;
import logging.AppLog;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.SortComparator2;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the taxon groups ordered by their saved position.
 */
public class TaxoGroupPositionFragment extends ListFragmentBase {
    public SharedPreferences preferences;
    public Context context;

    public TaxoGroupPositionFragment() {

    }

    @Override
    public void onAttach(Context cur_activ) {
        super.onAttach(cur_activ);

        this.context = cur_activ;
        // context and preferences are set first because the filter, the position lookup and the
        // name lookup below all use them.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(cur_activ);

        List<TaxoGroup> taxoGroups = new ArrayList<>();
        try {
            // A failing session or query is logged and leaves the list empty; the session is
            // released in finally either way.
            DaoSession daoSession = DaoSessionHelper.openSession(context, false);
            QueryBuilder<TaxoGroup> query = daoSession.getTaxoGroupDao().queryBuilder();
            query.orderAsc(TaxoGroupDao.Properties.Name);

            taxoGroups = query.list();

        } catch (IllegalStateException e) {
            AppLog.error("Drareren", "Error PreferenceSpeciePositionActivity loadList:" + e.getMessage());
        } finally {
            DaoSessionHelper.release();
        }
        // keep only taxa that have a website on the device
        for (int i = taxoGroups.size()-1; i >=0 ; i--)
            if (preferences.getString("taxo_website_"+taxoGroups.get(i).getId(), "0").equals("0"))
                taxoGroups.remove(i);
        // load the saved position of each taxon
        for (TaxoGroup taxo : taxoGroups) {
            // A group that was never placed gets position 100; the filter above walks backwards so
            // that removing an entry never shifts an index still to be checked.
            taxo.setSequence(preferences.getInt("preference_key_species_position_" + taxo.getId(), 100));
        }
        // order taxon following preference position
        Collections.sort(taxoGroups, new SortComparator2(1));

            for (TaxoGroup taxogroup_to_check : taxoGroups) {
                // When no string resource named taxo_group_<id> exists, getIdentifier returns 0
                // and the database name is shown instead.
                int taxoNameIdfier = context.getResources().getIdentifier("taxo_group_" + taxogroup_to_check.getId(), "string",
                        context.getApplicationInfo().packageName);
                String taxoName = null;
                if (taxoNameIdfier == 0) {
                    taxoName = taxogroup_to_check.getName();
                } else {
                    taxoName = getString(taxoNameIdfier);
                }
                items.add(new TaxoGroupEntry(taxogroup_to_check.getId(),taxoName));
            }

    }

}
