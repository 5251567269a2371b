/*
 * Shows the website chosen for one taxonomic group, whose id comes from the TAXONOMIC_ID extra,
 * and sorts that group's linked websites into local and foreign lists. onCreate loads the group,
 * all websites ordered by url and the group's non-deleted TaxoWebsite links. It sets the group
 * name and chosen-website header texts, then puts websites with an empty country into
 * localWebsites and the others into foreignWebsites. The two reference buttons and the disable
 * button get listeners built with this activity. startWebsiteTask runs a WebsiteLoadTask behind
 * the progress dialog, and onDestroy runs a DeferredActionRunnable with action 11 on the UI
 * thread.
 */
package ch.drareren.naturalist.ui.preferences;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoWebsite;
import ch.drareren.naturalist.dao.TaxoWebsiteDao;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.dao.WebsiteDao;
import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.DaoSessionHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActionClickListener;
import app.mapdownload.WebsiteNameClickListener;
import app.mapdownload.WebsiteIdClickListener;
import app.mapdownload.WebsiteLoadTask;

import reporting.ErrorReporter;

import logging.AppLog;

public class PreferenceSpeciesSiteSummaryActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate; startWebsiteTask reads it, so that method is only usable after
     * onCreate has run.
     */
    public PreferenceSpeciesSiteSummaryActivity activity;
    public Long taxonomicId;
    public Long websiteId;
    public String taxonName;
    /**
     * Both lists are filled once in onCreate and never cleared here; a website linked to the group
     * goes into exactly one of them, depending on whether its country is empty.
     */
    public final ArrayList <Website> localWebsites = new ArrayList<>();
    public final ArrayList <Website> foreignWebsites = new ArrayList<>();
    public ProgressDialog progressDialog;
    public WebsiteLoadTask loadTask;
    public final ErrorReporter errorReporter = ErrorReporter.getInstance();
    public TextView taxoNameView;
    public TextView websiteView;
    public SharedPreferences preferences;

    /**
     * A new task starts only when none exists yet or the last one has FINISHED, so calls made
     * while a load is running are ignored; rowId and taxoId are passed on as the task's
     * parameters.
     */
    public final void startWebsiteTask (int rowId,int taxoId){

        if ((this.loadTask == null) || (this.loadTask.getStatus() == AsyncTask.Status.FINISHED)) {

            // The dialog is not shown while the activity is finishing, but the task is still
            // started.
            if (!activity.isFinishing())
                progressDialog.show();

            this.loadTask = new WebsiteLoadTask(this,activity);
            this.loadTask.execute(rowId,taxoId);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_preference_specie_site_summary);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.preference_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        taxoNameView = this.findViewById(R.id.preference_specie_site_summary_taxoname);
        websiteView  = this.findViewById(R.id.preference_specie_site_summary_website);

        Button websiteRefButton = this.findViewById(R.id.preference_specie_site_summary_website_ref);
        Button ecozoneRefButton = this.findViewById(R.id.preference_specie_site_summary_ecozone_ref);
        Button disableSelectionButton = this.findViewById(R.id.preference_specie_site_summary_disable);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.login_progressdialog_species_message));

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // getLong returns 0 when the key is absent; without any extras, taxonomicId stays
            // null.
            taxonomicId = extras.getLong("TAXONOMIC_ID");
        }


        try
        {
            DaoSession daoSession = DaoSessionHelper.openSession(this, false);
            // If no group is found, the getId call below throws; the catch logs and reports the
            // error, and the header views and website lists stay as they were.
            TaxoGroup  taxoGroup = daoSession.getTaxoGroupDao().load(taxonomicId);

            QueryBuilder<Website> builderWebsite = daoSession.getWebsiteDao().queryBuilder();
            builderWebsite.orderAsc(WebsiteDao.Properties.Website_url);
            List<Website> websites = builderWebsite.list();

            QueryBuilder<TaxoWebsite> builderTaxoWebsite = daoSession.getTaxoWebsiteDao().queryBuilder();
            builderTaxoWebsite.where(
                    TaxoWebsiteDao.Properties.Id_taxo_group.eq(taxoGroup.getId()),
                    TaxoWebsiteDao.Properties.Is_deleted.eq(false));
            List<TaxoWebsite> taxoWebsites = builderTaxoWebsite.list();

            int iaxoName = getResources().getIdentifier("taxo_group_" + taxonomicId, "string", getApplicationInfo().packageName);

            this.taxonName  = iaxoName == 0 ? taxoGroup.getName() : getString(iaxoName);
            // The stored id is parsed from its string form; a value that is not a number throws
            // NumberFormatException, which the catch below handles.
            this.websiteId  = Long.valueOf(preferences.getString("taxo_website_" + taxoGroup.getId(), "0"));
            // 0 is the default for no choice and shows the disabled label; otherwise the header is
            // set in the loop when the chosen website is reached.
            if (this.websiteId == 0)
                this.websiteView.setText(getString(R.string.preference_specie_site_disabled));
            this.taxoNameView.setText(this.taxonName);
            for (int i = 0; i < websites.size(); i++ ){
                boolean isEnabled    = false;
                Website website = websites.get(i);
                int websiteNumber = website.getId().intValue();
                for(int j = 0; j < taxoWebsites.size(); j++){
                    // A website counts as enabled for this group only if one of the group's
                    // non-deleted links points to it.
                    if(taxoWebsites.get(j).getId_website().equals(Long.valueOf(websiteNumber))){isEnabled = true;break;}

                }
                if (isEnabled) {
                    // An empty country marks a local website; its display name comes from a string
                    // resource named after its url, with the url itself used when no such resource
                    // exists.
                    if (website.getCountry().equals("")){
                        int websiteName = getResources().getIdentifier(website.getWebsite_url(), "string", getApplicationInfo().packageName);
                        // if no string resource is defined, keep the url as name
                        String site = websiteName == 0 ? website.getWebsite_url() : getString(websiteName);
                        localWebsites.add(website);
                        // Only the chosen website sets the header text; the other linked websites
                        // are only collected.
                        if (this.websiteId.intValue() == website.getId().longValue())
                            websiteView.setText(site);
                    }
                    else {
                        // Cut in form xxx.ch
                        String[] websiteCut = website.getWebsite_url().split("http://|https://");
                        String site;
                        // website without https://
                        if (websiteCut.length > 1) {
                            site = websiteCut[1];
                        }
                        else
                            site = websiteCut[0];
                        // remove last character
                        site = site.substring(0,site.length() - 1);

                        foreignWebsites.add(website);
                        if (this.websiteId.intValue() == website.getId().longValue())
                            websiteView.setText(site);
                    }
                }
            }
        }
        catch(Exception e) {
            // Any exception is caught here, logged and sent to the shared ErrorReporter, so the
            // screen still opens and the button listeners below are attached.
            AppLog.d("Drareren","Error setTaxoWebsiteHeader:" + e.getMessage());
            errorReporter.report(e);
        }
        finally
        {
            // The session is released whether loading succeeded or failed.
            DaoSessionHelper.release();
        }

        websiteRefButton.setOnClickListener(new WebsiteNameClickListener(this));
        ecozoneRefButton.setOnClickListener(new WebsiteIdClickListener(this));
        disableSelectionButton.setOnClickListener(new ActionClickListener(this,11));

    }

    @Override
    public final void onResume() {

        super.onResume();
    }

    @Override
    public final void onDestroy() {

        // Called from onDestroy, which runs on the UI thread, so runOnUiThread executes the
        // runnable at once, before super.onDestroy.
        runOnUiThread(new DeferredActionRunnable(this,11));

        super.onDestroy();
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
}
