/*
 * Lists the sites of a protocol for the current observation and opens the next form once a site is
 * chosen. onCreate reads the ids from the intent extras and checks the protocol's JSON
 * "simultaneous_form" flag, which turns on row checkboxes and the group "next" button. It then
 * calls loadSiteList. loadSiteList reads a stored "siteId|steps" preference for the protocol. With
 * exactly one site, or a stored site id that matches, it goes straight to the next form and
 * finishes. Otherwise it builds one row map per site, with the coordinates of the place at the
 * chosen step, and binds the rows to a MultiModeListAdapter.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.adapters.MultiModeListAdapter;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import reporting.ErrorReporter;
import logging.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ProtocolSiteActivity extends AppCompatActivity
{

    public String protocolName;
    public Integer protocolIdWebsite;
    /**
     * True only when the protocol's "simultaneous_form" text is "1"; copied into every row map and
     * also decides whether removeSimultaneousForm runs.
     */
    public boolean showCheckbox = false;

    public long formId;
    public long observationId;
    public List<Site> sites;
    public ListView siteListView;
    public ObjectMapper jsonMapper;

    public ArrayList<HashMap<String, Object>> siteItems = new ArrayList<HashMap<String, Object>>();
    public MultiModeListAdapter adapter = null;
    /**
     * Stays empty unless the preference key exists; it is passed to the adapter and chooses which
     * site uses selectedStep.
     */
    public String selectedSiteId = "";
    public String selectedStep = "";

    public Bundle extras;
    public boolean hasForm = false;
    public boolean isUpdate = false;
    /**
     * Sort order of the site query in loadSiteList.
     */
    public Property orderProperty = SiteDao.Properties.Square_number;

    public final ErrorReporter errorReporter = ErrorReporter.getInstance();

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol_site);

        siteListView = (ListView) findViewById(R.id.list_protocol_site);
        jsonMapper = new ObjectMapper();

        // actionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // set title ActionBar
        getSupportActionBar().setTitle(R.string.protocol_site_title);

        // add action back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //getExtras
        extras = getIntent().getExtras();
        if (extras != null) {
            observationId = extras.getLong("OBSERVATION_ID");
            isUpdate = extras.getBoolean("IS_UPDATE", false);
            formId = extras.getLong("FORM_ID", 0);
            hasForm = formId != 0;
            protocolName = extras.getString("PROTOCOL_NAME");
            protocolIdWebsite = extras.getInt("PROTOCOL_ID_WEBSITE");
        } else {
            AppLog.error("FieldApp", "ProtocolSiteActivity onCreate extras is null");
            errorReporter.setKey("ProtocolSiteActivity onCreate", "extras is null");
            errorReporter.report(new Exception());
        }

        try {
            final DaoSession session = DaoSessionHelper.openSession(this, true);
            QueryBuilder<FieldProtocol> query = session.getFieldProtocolDao().queryBuilder();

            query.where(FieldProtocolDao.Properties.Id_website.eq(protocolIdWebsite),FieldProtocolDao.Properties.Protocol_name.eq(protocolName));
            List<FieldProtocol> protocolList = query.list();

            if(protocolList.size()>0) {
                try {
                    JsonNode root = jsonMapper.readTree(protocolList.get(0).getJson_data());
                    JsonNode protocolNode = root.get("simultaneous_form");
                    if (protocolNode != null && protocolNode.textValue().equals("1")) {
                        showCheckbox = true;
                        findViewById(R.id.next_group).setVisibility(View.VISIBLE);
                    }
                } catch(Exception e) {
                    // unreadable protocol data: stay in single-site mode
                }
            }


        } catch (Exception e) {
            AppLog.error("FieldApp", "Error getFieldProtocolDao:" + e.getMessage());
            errorReporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }

        // Runs again in onResume under the same condition.
        if(showCheckbox)
            ObservationUtils.removeSimultaneousForm(this, formId);

        // Must come after showCheckbox is settled, because each row copies its value.
        loadSiteList();

        siteListView.setOnItemClickListener(new ItemClickListener(this, 3));
        findViewById(R.id.site_order_by_alpha).setOnClickListener(new RefPlaceClickListener(this));
        findViewById(R.id.site_order_by_code).setOnClickListener(new SquareNumberClickListener(this));
        findViewById(R.id.site_order_by_local).setOnClickListener(new ProtocolSiteLocalCodeListener(this));
        findViewById(R.id.next_site_simultaneous).setOnClickListener(new ProtocolSiteNextListener(this));
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // action on click on button back
        if (item.getItemId() == android.R.id.home) {
            FormNavigator.confirmExitForm(this, observationId, formId, hasForm, isUpdate, false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onBackPressed() {
        // Unlike ProtocolPlaceActivity, this always deletes the current observation before
        // finishing.
        FormNavigator.deleteCurrentObservation(this, observationId);
        finish();
    }

    public final void loadSiteList() {
        // A new list on each call; the adapter is rebuilt over it at the end.
        siteItems = new ArrayList<HashMap<String, Object>>();

        try {

            final DaoSession session = DaoSessionHelper.openSession(this, false);

            SharedPreferences protocolPreference = PreferenceManager.getDefaultSharedPreferences(this);
            // The key joins protocol name and website id with "_". The stored value is split on a
            // literal "|" into a site id and a comma list of steps. A value without "|" throws
            // here and the outer catch leaves the list empty.
            String key = protocolName+"_"+ protocolIdWebsite;
            if(protocolPreference.contains(key)) {
                String field_protocol = protocolPreference.getString(key, "");
                selectedSiteId = field_protocol.split("\\|")[0];
                List<String> siteList = Arrays.asList(field_protocol.split("\\|")[1].split(","));
                // lowest step number missing from the stored list, 1 if none is missing
                int i = 1;
                while (i <= siteList.size() + 1 && siteList.contains(String.valueOf(i))) {
                    i++;
                }
                if (i > siteList.size() + 1) {
                    i = 1;
                }
                selectedStep = String.valueOf(i);
            }

            final QueryBuilder<Site> query = session.getSiteDao().queryBuilder();
            query.where(SiteDao.Properties.Id_website.eq(protocolIdWebsite),SiteDao.Properties.Protocol_name.eq(protocolName));
            query.orderAsc(this.orderProperty);

            sites = query.list();
            HashMap<String, Object> placeMap;
            String site_name="", ref_name="";

            String site_raw="";

            // A non-empty selectedSiteId that matches no site falls through to the normal list.
            if(sites.size()==1 || !selectedSiteId.equals("")) {
                for (int i = 0; i < sites.size(); i++) {
                    if (sites.get(i).getId_universal().equals(selectedSiteId) || sites.size()==1) {
                        extras.putString("SITE_ID", sites.get(i).getId_universal());
                        extras.putString("PROTOCOL_SITE_CODE", sites.get(i).getSquare_number());
                        extras.putString("PROTOCOL_LOCAL_SITE_CODE", sites.get(i).getLocal_site_code());
                        // Stored as false so that ProtocolPlaceActivity's back press still deletes
                        // the observation.
                        extras.putBoolean("PROTOCOL_SITE_SHOWN", false);
                        FormNavigator.startNextFormActivity(ProtocolSiteActivity.this, observationId, extras);
                        finish();
                        // Returns before the adapter is created, because this screen is finishing.
                        return;
                    }
                }
            }
            for (int i = 0; i < sites.size(); i++) {

                placeMap = new HashMap<String, Object>();
                site_name = sites.get(i).getSquare_number();
                ref_name = sites.get(i).getRef_place();
                String lon = "";
                String lat = "";
                // Sites other than the stored one use step "1"; lon and lat stay empty if no place
                // has the step.
                String step = "1";
                try {
                    site_raw = sites.get(i).getJson_data();
                    JsonNode root = this.jsonMapper.readTree(site_raw);
                    JsonNode places = root.get("places");
                    if(selectedSiteId.equals(sites.get(i).getId_universal()))
                        step = selectedStep;
                    for(int k=0; k<places.size(); k++) {
                        if(places.get(k).get("step").textValue().equals(step)) {
                            lon = places.get(k).get("lon").textValue();
                            lat = places.get(k).get("lat").textValue();
                            break;
                        }
                    }

                } catch(Exception e) {
                    AppLog.error("FieldApp", "Error coord place next protocol:" + e.getMessage());
                    errorReporter.report(e);
                }

                String local_site_name = sites.get(i).getLocal_site_code();
                // A non-empty local code is appended, e.g. "A12" and "L3" give "A12 | L3".
                site_name += (local_site_name.equals("") ? "" :(" | " + local_site_name));

                // create site item Map
                (placeMap).put("ref_name", ref_name);
                (placeMap).put("site_name", site_name);
                (placeMap).put("lon", lon);
                (placeMap).put("lat", lat);
                (placeMap).put("id_universal", sites.get(i).getId_universal());
                (placeMap).put("selected", false);
                (placeMap).put("showCheckbox", showCheckbox);

                siteItems.add(placeMap);
            }

        } catch (Exception e) {
            AppLog.error("FieldApp", "Error sites loadList:" + e.getMessage());
            errorReporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }

        // Keys used in Hashmap
        final String[] from = {"ref_name", "site_name"};

        // Ids of views in listview_layout
        final int[] to = {R.id.protocol_item_ref_name, R.id.protocol_item_site_name};

        // After an exception the adapter is still created, over whatever rows were built before
        // it.
        adapter = new MultiModeListAdapter(this,
                siteItems, R.layout.list_item_protocol_site, from, to, selectedSiteId, 2);


        siteListView.setAdapter(adapter);


    }

    @Override
    public final void onResume() {
        super.onResume();
        if(showCheckbox)
            ObservationUtils.removeSimultaneousForm(this, formId);
        // The list is rebuilt on resume only if no sites were loaded.
        if(this.sites == null || this.sites.size() == 0) {
            loadSiteList();
        }

    }
}
