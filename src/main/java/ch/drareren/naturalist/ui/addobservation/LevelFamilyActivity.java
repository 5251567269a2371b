/*
 * Offers a list of the families in the taxonomic group passed in the intent, ordered by name, when
 * the group has more than one. If the query returns exactly one family, its id is added to the
 * extras and the next form activity starts right away, skipping the list. Item clicks go to
 * ItemClickListener. The form menu appears only for a form that has no stop time.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Family;
import ch.drareren.naturalist.dao.FamilyDao;
import ch.drareren.naturalist.util.ActionBarListActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import logging.AppLog;
import menus.FormMenuBuilder;

/*
 * This activity is used in case a taxonomic group can refer to more than one family.
 */
public class LevelFamilyActivity extends ActionBarListActivity {

    public Bundle extras;
    public long observationId;
    public long taxonomicId;
    /**
     * Raw list of Family in name order; item i of the adapter is the name of entry i.
     */
    public List families;
    public boolean hasForm = false;
    public long formId;
    public boolean hasTimeStop = false;
    public boolean isUpdate = false;
    public boolean isSimultaneousProtocol = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_taxonomic);

        Toolbar myToolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(R.string.level_family_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        extras = getIntent().getExtras();
        if (extras != null) {
            observationId = extras.getLong("OBSERVATION_ID");
            taxonomicId = extras.getLong("TAXONOMIC_ID");
            isUpdate = extras.getBoolean("IS_UPDATE", false);
            formId = extras.getLong("FORM_ID", 0);
            isSimultaneousProtocol = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
            hasForm = (formId != 0);
            hasTimeStop = extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP",false);
        }

        // Empty by default, so a failed query shows an empty list.
        String[] items = new String[0];
        boolean singleFamily = false;

        try {
            DaoSession session = DaoSessionHelper.openSession(this, false);
            final QueryBuilder<Family> queryBuilder = session.getFamilyDao().queryBuilder();
            queryBuilder.where(FamilyDao.Properties.Id_taxo_group.eq(taxonomicId));
            queryBuilder.orderAsc(FamilyDao.Properties.Name);

            families = queryBuilder.list();
            // If only one family -> no need to ask the level
            if (families.size() == 1) {
                // The incoming extras are changed in place and passed on, so the form id and flags
                // travel with the family id.
                extras.putLong("FAMILY_ID", ((Family) families.get(0)).getId());
                extras.putLong("TAXONOMIC_ID", taxonomicId);
                FormNavigator.startNextFormActivity(this, observationId, extras);
                // finish does not stop onCreate, so singleFamily is used below to skip the
                // adapter.
                finish();
                singleFamily = true;
            } else {
                items = new String[families.size()];
                for (int i = 0; i < families.size(); i++) {
                    items[i] = ((Family) families.get(i)).getName();
                }
            }
        } catch (IllegalStateException ex) {
            AppLog.d("Fieldnotes", "Error family loadList:" + ex.getMessage());
        } finally {
            DaoSessionHelper.release();
        }

        if (!singleFamily) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
            setListAdapter(adapter);
        }
        ListView listView = getListView();
        // The click listener is attached even in the single-family case.
        listView.setOnItemClickListener(new ItemClickListener(LevelFamilyActivity.this, 0));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu; it is filled only for a form that has no stop time.
        if (hasForm && !hasTimeStop) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.activity_using_form, menu);
            FormMenuBuilder formMenuBuilder = new FormMenuBuilder(formId, this, observationId, isUpdate, isSimultaneousProtocol);
            formMenuBuilder.populate(menu);
        }

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up hands the exit decision to FormNavigator together with the form state flags.
                FormNavigator.confirmExitForm(this, observationId, formId, hasForm, isUpdate, false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
