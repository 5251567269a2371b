/*
 * Lists each taxonomic group that has at least one non-deleted website link, showing its name and
 * either its chosen website or a "disabled" label. loadList reads groups and websites from the
 * database and orders the groups by their saved positions, the same way the position screen does.
 * For each group it then matches the group's TaxoWebsite links against every website, both to
 * count the links and to find the website whose id equals the "taxo_website_<id>" preference.
 * onCreate builds the toolbar and a progress dialog, loads the list and attaches an
 * ItemClickListener. onActivityResult reloads the list when a result comes back with RESULT_OK and
 * request code 2, so a new choice appears without reopening the screen.
 */
package ch.drareren.naturalist.ui.preferences;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.dao.TaxoWebsite;
import ch.drareren.naturalist.dao.TaxoWebsiteDao;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.dao.WebsiteDao;
import ch.drareren.naturalist.ui.addobservation.ItemClickListener;
import ch.drareren.naturalist.util.ActionBarListActivity;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.DaoSessionHelper;

import de.greenrobot.dao.query.QueryBuilder;

import ch.drareren.naturalist.util.SortComparator2;

import app.adapters.MultiModeListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import logging.AppLog;

public class PreferenceSpecieSiteActivity extends ActionBarListActivity {

    public ProgressDialog progressDialog;
    public SharedPreferences preferences;
    /**
     * Only activity results that carry this code trigger a reload in onActivityResult.
     */
    final public int requestCode = 2;

    public final void loadList(){

        ArrayList<HashMap<String,Object>> listView   = new ArrayList<>();
        List<Website> websites                  = new ArrayList<>();

        // preferences is assigned here rather than in onCreate, so every reload reads it before it
        // is used below.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            DaoSession daoSession = DaoSessionHelper.openSession(this, false);
            // Build the listView
            List<TaxoGroup> taxonomics = new ArrayList<>();
            QueryBuilder<TaxoGroup> groupBuilder = daoSession.getTaxoGroupDao().queryBuilder();
            groupBuilder.orderAsc(TaxoGroupDao.Properties.Name);
            taxonomics = groupBuilder.list();

            QueryBuilder<Website> websiteBuilder = daoSession.getWebsiteDao().queryBuilder();
            websiteBuilder.orderAsc(WebsiteDao.Properties.Website_url);
            websites = websiteBuilder.list();

            for (TaxoGroup g : taxonomics){
                // This uses the same key and the same default of 100 as the position screen, so
                // both screens show the groups in the same order.
                g.setSequence(preferences.getInt("preference_key_species_position_" + g.getId(), 100));
            }
            Collections.sort(taxonomics,new SortComparator2(1));


            for (int index = 0; index < taxonomics.size();index++){

                TaxoGroup  g = taxonomics.get(index);

                // One query runs per group and fetches only the links not marked deleted; an empty
                // result means the group is left out of the list.
                QueryBuilder<TaxoWebsite> taxoWebsiteBuilder = daoSession.getTaxoWebsiteDao().queryBuilder();
                taxoWebsiteBuilder.where(
                        TaxoWebsiteDao.Properties.Id_taxo_group.eq(g.getId()),
                        TaxoWebsiteDao.Properties.Is_deleted.eq(false));
                List<TaxoWebsite> taxoWebsiteList = taxoWebsiteBuilder.list();

                int iaxoName = getResources().getIdentifier("taxo_group_" + g.getId(), "string", getApplicationInfo().packageName);
                String taxoName = iaxoName == 0 ? g.getName() : getString(iaxoName);
                // The stored choice is a website id held as a string; the default "0" leaves the
                // row with the disabled label and SELECTED false set just below.
                String epAuWeb  = preferences.getString("taxo_website_" + g.getId(), "0");

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ID", g.getId());
                map.put("TAXONOMY",taxoName);
                // These defaults stay in place unless a linked website matches the stored choice.
                map.put("WEBSITE",getString(R.string.preference_specie_site_disabled));
                map.put("SELECTED",false);

                int numWebsitesForTaxo = 0;

                for (int i = 0; i < websites.size(); i++ ){
                    boolean isEnabled    = false;
                    Website website      = websites.get(i);
                    // equals is type-sensitive, so the id is boxed as a Long to match Id_website.

                    int websiteNumber = website.getId().intValue();
                    for (int j = 0; j < taxoWebsiteList.size(); j++) {
                        if (taxoWebsiteList.get(j).getId_website().equals(Long.valueOf(websiteNumber))) {isEnabled = true;break;}
                    }
                    if (isEnabled) {
                        // Only websites linked to this group are counted; the count decides at the
                        // end of the loop whether the row is shown.
                        numWebsitesForTaxo += 1;

                        // The stored string is compared with the id's decimal text, so "12"
                        // matches the website with id 12.
                        if (epAuWeb.equals(website.getId().toString())){
                            String site;
                            if (website.getCountry().equals("")) {
                                // If country value is empty, the name comes from a string resource named after website_url
                                int websiteName = getResources().getIdentifier(website.getWebsite_url(), "string", getApplicationInfo().packageName);
                                site = websiteName == 0 ? website.getWebsite_url() : getString(websiteName);
                            }
                            else {
                                // Cut in form xxx.ch
                                String[] websiteCut = website.getWebsite_url().split("http://|https://");
                                // website without https://
                                if (websiteCut.length > 1) {
                                    site = websiteCut[1];
                                }
                                else
                                    site = websiteCut[0];
                                // remove last character
                                site = site.substring(0,site.length() - 1);
                            }
                            map.put("WEBSITE", site);
                            map.put("SELECTED", true);
                            // The scan stops once the chosen website is found. numWebsitesForTaxo
                            // is already at least 1 by then, which is all the check below needs.
                            break;
                        }
                    }
               }

                // Groups without any linked website are left out of the list.
                if (numWebsitesForTaxo > 0){
                    listView.add(map);
                }
            }

            String[] froms = {"TAXONOMY","WEBSITE"};
            int[]    tos   = {R.id.listitem_preference_specie_site_taxo_name, R.id.listitem_preference_specie_site_website} ;

            // Set adapter to display list using given layout definition
            MultiModeListAdapter adapter = new MultiModeListAdapter(this, listView ,R.layout.listitem_preference_specie_site, froms, tos, "ID", 1);
            // A new adapter is set on every call, so a reload after onActivityResult replaces all
            // rows.
            setListAdapter(adapter);

        }
        catch(IllegalStateException e){
            // If IllegalStateException is thrown before setListAdapter, any adapter set by an
            // earlier call stays on screen; the session is released in finally in every case.
            AppLog.d("Drareren","Error PreferencesSpeciesSiteActivity loadList:" + e.getMessage());
        }
        finally
        {
            DaoSessionHelper.release();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference_specie_site_list);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.preference_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.login_progressdialog_species_message));

        loadList();

        ListView listView = getListView();
        listView.setOnItemClickListener(new ItemClickListener(this, 6));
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

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The parameter hides the field, so this.requestCode is needed to compare against 2; when
        // either code does not match, the list is kept as it is.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            // if choice was confirmed then list is rebuild. Otherwise, no changes.
            loadList();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
