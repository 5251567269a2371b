/*
 * Shows the taxonomic groups that have a website chosen as a drag-and-drop list in their saved
 * order, and writes the list order back as positions when the screen pauses. onCreate loads all
 * groups sorted by name, drops those whose "taxo_website_" preference is "0" or missing, gives
 * each group its saved position (default 100) as its sequence and sorts the list with
 * SortComparator2(1). Each row map holds the display name and the group id as a string. onPause
 * reads the ids back from the adapter so that each row index becomes that group's new position,
 * which relies on onCreate having set the preferences and adapter fields.
 */
package ch.drareren.naturalist.ui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.util.ActionBarListActivity;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.SortComparator2;

import de.greenrobot.dao.query.QueryBuilder;

import app.adapters.HighlightListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import logging.AppLog;

public class PreferenceSpeciePositionActivity extends ActionBarListActivity {

    public SharedPreferences preferences;
    public HighlightListAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_specie_choice);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.preference_species_position_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        List<TaxoGroup> taxonomics = new ArrayList<>() ;

        try
        {
            DaoSession daoSession = DaoSessionHelper.openSession(this, false);

            QueryBuilder<TaxoGroup> groupBuilder = daoSession.getTaxoGroupDao().queryBuilder();
            groupBuilder.orderAscOrDesc(" ASC", TaxoGroupDao.Properties.Name);
            taxonomics = groupBuilder.list();
        }

        catch(IllegalStateException e){
            AppLog.d("Drareren","Error PreferenceSpeciePositionActivity loadList:" + e.getMessage());
        }

        finally
        {
            DaoSessionHelper.release();
        }
        // Eliminates lines without website
        for (int i = taxonomics.size()-1;i >= 0 ; i--){
            // The loop runs from the end so that removing index i never shifts an entry that is
            // still to be visited; a group with no stored website gets the default "0" and is
            // dropped.
            String websiteId = preferences.getString("taxo_website_" + taxonomics.get(i).getId(), "0");
            if (websiteId.equals("0")) {
                taxonomics.remove(i);
            }
        }
        // Inserts the value of the sequences of the taxonomics into the list
        for (TaxoGroup g : taxonomics){
            // A group never saved by onPause gets 100, which is higher than any index 0..n-1
            // written for a list shorter than 100 rows.
            g.setSequence(preferences.getInt("preference_key_species_position_" + g.getId(), 100));
        }
        // Sorts again the List
        Collections.sort(taxonomics,new SortComparator2(1));
        // Build the listView
        List<HashMap<String,String>> listView = new ArrayList<>();

        for(TaxoGroup g : taxonomics){
            HashMap<String, String> map = new HashMap<>();
            // getIdentifier returns 0 when no string resource named taxo_group_<id> exists, and
            // the database name is used instead.
            int iaxoName = getResources().getIdentifier("taxo_group_" + g.getId(), "string", getApplicationInfo().packageName);

            map.put("NAME", iaxoName == 0 ? g.getName() : getString(iaxoName));

            // The id is kept as a String because the row maps are String-valued; onPause parses it
            // back to rebuild the preference key.
            map.put("ID", String.valueOf(g.getId()));

            listView.add(map);
        }
        String[] froms = {"NAME"};
        int[]    tos   = {R.id.text};

        adapter =  new HighlightListAdapter(this, listView ,R.layout.listitem_dragdrop, froms, tos,null);

        setListAdapter(adapter);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                FormNavigator.goToPreferences(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overridden version of the onPause() function to access the sharedPreferences.
     * Stores the order of the list as species positions, once the user leaves the screen.
     */

    @Override
    public final void onPause(){

        SharedPreferences.Editor editor = preferences.edit();

        // The saved position is the row's current index in the adapter. For example, rows with ids
        // 7, 3 and 9 in that order write preference_key_species_position_7 = 0, _3 = 1 and _9 = 2.
        for (int i = 0; i < adapter.getCount();i++){
            HashMap<String,Object> entry = (HashMap<String,Object>)adapter.getItem(i);
            long entryId = Long.parseLong(String.valueOf(entry.get("ID")));
            editor.putInt("preference_key_species_position_" + entryId,i);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the new order is readable as soon as onPause returns.
        editor.apply();

        super.onPause();
    }

}
