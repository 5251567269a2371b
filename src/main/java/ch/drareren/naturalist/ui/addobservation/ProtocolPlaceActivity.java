/*
 * Lets the user pick one place of a protocol site for the current observation, then opens the next
 * form screen. onCreate reads the observation, form, site and protocol values from the intent
 * extras and counts the first site's JSON "places". It works out the visit number from the places
 * already recorded and then calls loadPlaces. A site with exactly one place goes straight on with
 * that place and finishes. Otherwise the map WebView, the layer list and the sorted placeMaps are
 * built. openPlace and setTaxoGroup write the chosen place into the shared extras bundle and set
 * the form's taxo group before FormNavigator starts the next screen.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.actions.IndexedValueListener;
import app.webview.JsViewInterface;
import app.webview.PageFinishedClient;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.MapLayers;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.PermissionRequester;
import ch.drareren.naturalist.util.SortComparator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.LocationRequest;

import location.LocationClient;
import de.greenrobot.dao.query.QueryBuilder;
import reporting.ErrorReporter;
import logging.AppLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtocolPlaceActivity extends AppCompatActivity {
    /**
     * Zero when the intent has no FORM_ID; hasForm is true only for a non-zero value.
     */
    public long formId;
    public long observationId;

    public List<Site> sites;
    /**
     * Set by loadPlaces to the first sorted place whose id is not in places; stays empty when
     * there is none.
     */
    public String nextPlaceId="";
    public WebView webView;
    /**
     * Filled from ObservationUtils.getDefaultMapId and later cast to long for
     * ObservationUtils.isSpecialTaxoGroup in setupMapLayers.
     */
    public int unitSystem;

    public static final int PROTOCOL_UNKNOWN_FLAG = 0;

    public ObjectMapper jsonMapper;
    /**
     * The intent's own bundle; openPlace and loadPlaces add place keys to it and pass it to
     * FormNavigator, so those keys reach the next screen.
     */
    public Bundle extras;
    public HashMap<String, Object> placeMap;
    public ProgressDialog progressDialog;

    public String siteId;
    public boolean hasForm = false;
    public boolean isUpdate = false;
    public final boolean mapEditable = true;

    public String protocolName;
    public Integer protocolIdWebsite;
    public boolean gpsEnabled = false;

    public int visitNumber;
    public int requestedVisitNumber = 0;

    public SharedPreferences preferences;

    public final ErrorReporter errorReporter = ErrorReporter.getInstance();

    public Intent intent;
    public boolean sitesLoaded = false;
    public ProtocolPlaceActivity activity;

    public TextView descriptionInfo;

    public boolean isDirty = false;
    public boolean isPending = false;


    public ImageButton geolocButton;
    public TextView gpsAccuracyText;
    public PermissionRequester permissionHelper;
    /**
     * Ids taken from the "places" entry of getUnfinishedPlaces; loadPlaces checks each sorted
     * place id against this list.
     */
    public List<String> places;
    public Button nextButton;
    public ImageButton protocolItemIcon;
    public ImageButton mapLayerChangeButton;

    public IndexedValueListener locationCallback;

    public LocationRequest locationRequest;
    public LocationClient locationTracker = null;

    public boolean isLocationRegistered = false;

    /**
     * Latitude and longitude stay 0, and accuracy stays 1000, until locationChanged receives a
     * first fix.
     */
    public double latitude = 0;
    public double longitude = 0;

    public float accuracy = 1000;
    public final DecimalFormat distanceFormat = new DecimalFormat("#0.0");

    public ArrayList<String> layerNames;
    public ArrayList layerIds;
    /**
     * Filled only by loadPlaces, which appends without clearing; onResume calls loadPlaces only
     * while this list is empty, so places are not added twice.
     */
    public final ArrayList<HashMap<String, Object>> placeMaps = new ArrayList<>();

    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protocol_place_map);

        jsonMapper = new ObjectMapper();

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // set title ActionBar
        getSupportActionBar().setTitle(R.string.protocol_place_title);

        // add action back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        activity = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        descriptionInfo = (TextView)findViewById(R.id.place_description_info);

        // Without extras every id keeps its default (siteId stays null), and the problem is logged
        // and reported rather than thrown.
        extras = getIntent().getExtras();
        if (extras != null) {
            observationId = extras.getLong("OBSERVATION_ID");
            isUpdate = extras.getBoolean("IS_UPDATE", false);
            formId = extras.getLong("FORM_ID", 0);
            hasForm = formId != 0;
            siteId = extras.getString("SITE_ID");
            protocolName = extras.getString("PROTOCOL_NAME");
            protocolIdWebsite = extras.getInt("PROTOCOL_ID_WEBSITE");
            requestedVisitNumber = extras.getInt("PROTOCOL_VISIT_NUMBER", 0);
            extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);

        } else {
            AppLog.error("FieldApp", "ProtocolPlaceActivity onCreate extras is null");
            errorReporter.setKey("ProtocolPlaceActivity onCreate", "extras is null");
            errorReporter.report(new Exception());
        }
        unitSystem =  ObservationUtils.getDefaultMapId(preferences);


        nextButton = (Button)findViewById(R.id.protocol_place_next);
        protocolItemIcon = (ImageButton)findViewById(R.id.protocol_item_icon);
        // The size of the first site's "places" array, or 0 if the query or the JSON read fails;
        // the value goes to getUnfinishedPlaces below.
        Integer nbPlaces = 0;
        try {
            final DaoSession session = DaoSessionHelper.openSession(this, false);
            QueryBuilder<Site> query = session.getSiteDao().queryBuilder();
            query.where(SiteDao.Properties.Id_universal.eq(siteId));
            query.orderAsc(SiteDao.Properties.Square_number);
            sites = query.list();

            // Sites are sorted by Square_number, so the first one is used; an empty result throws
            // here and is caught below, leaving nbPlaces at 0.
            String site_raw = sites.get(0).getJson_data();
            nbPlaces = this.jsonMapper.readTree(site_raw).get("places").size();

        } catch (Exception e) {
            AppLog.error("FieldApp", "Error ProtocolPlaceActivity:" + e.getMessage());
            errorReporter.report(e);
        } finally {
            // Runs in finally so that the session is released even when reading the JSON fails.
            DaoSessionHelper.release();
        }

        mapLayerChangeButton = (ImageButton) findViewById(R.id.mapLayerChange);
        gpsAccuracyText = (TextView)findViewById(R.id.distance_textview_gps_accuracy);
        // A map keyed by visit number, given to getUnfinishedPlaces together with the place count
        // and the visit number asked for in the intent.
        HashMap<Integer, String> placesDoneByVisit = ObservationSaver.getProtocolPlacesDone(this, siteId);
        Map<String, Object> myPlaceAtVisit = ObservationUtils.getUnfinishedPlaces(placesDoneByVisit, nbPlaces, requestedVisitNumber);
        places = (List) myPlaceAtVisit.get("places");
        // Every place is accounted for, so a new visit starts after the highest one recorded. With
        // visits 1 and 3 recorded this gives 4; with none recorded it gives 1.
        if(places.size() ==0) {
            Integer myVisit = 0;
            if (!placesDoneByVisit.isEmpty()) {
                for (Map.Entry<Integer, String> entry : placesDoneByVisit.entrySet()) {
                    if (entry.getKey() > myVisit) {
                        myVisit = entry.getKey();
                    }
                }
            }
            visitNumber = myVisit + 1;
        } else {
            // When some places are still open, the visit number comes from the same result as the
            // places list.
            visitNumber = (Integer) myPlaceAtVisit.get("visit_number");
        }
        // Must run after places and visitNumber are set, because loadPlaces compares against
        // places and openPlace forwards visitNumber.
        loadPlaces();

        // Asks for high-accuracy fixes every 10000 ms; the tracker is created only if none exists
        // yet.
        locationRequest = LocationRequest.create();
        this.locationRequest.setInterval(10000L);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if(this.locationTracker == null) {
            this.locationTracker = new LocationClient(this);
        }

        permissionHelper = new PermissionRequester(this, R.string.home_permission_ask_position_title,
                R.string.map_show_permission_ask_position_message,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                "display_permission_dialog_location");
        this.geolocButton = ((ImageButton)findViewById(R.id.map_button_geoloc));
        this.geolocButton.setOnClickListener(new GeolocClickListener(this));

        // The same listener object is removed again in onStop, so it is kept as a field.
        locationCallback = new IndexedValueListener(this, 3);

        intent = getIntent();

        nextButton.setOnClickListener(new NextClickListener(this));
        protocolItemIcon.setOnClickListener(new GeolocClickListener(this, 0));
    }

    /**
     * Registers the "DRAREREN" bridge before loadUrl, because a WebView exposes a JavaScript
     * interface only to pages loaded after it is added.
     */
    public final void setupWebView(boolean mapEditable) {
        webView = (WebView)findViewById(R.id.map_webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        final PageFinishedClient pageFinishedClient = new PageFinishedClient(this, webView);
        getApplicationContext().getCacheDir().getAbsolutePath();
        ObservationUtils.setupWebView(this, webView,
                pageFinishedClient, mapEditable);

        webView.addJavascriptInterface(new JsViewInterface(this, 6), "DRAREREN");
        // Activity.runOnUiThread runs the runnable at once when called on the UI thread, so from
        // onCreate it runs before loadUrl.
        runOnUiThread(new PlaceRunnable(this, 0));
        webView.loadUrl("file:///android_asset/www/map_view.html");
    }

    /**
     * Static and given the activity explicitly. It marks PROTOCOL_PLACE_SHOWN true, where the
     * single-place path in loadPlaces marks it false. It does not finish the activity.
     */
    public static void openPlace(ProtocolPlaceActivity that, HashMap<String, Object> placeMap) {

        that.extras.putString("PLACE_ID", (String) placeMap.get("id_universal_place"));
        that.extras.putString("PROTOCOL_PLACE_TYPE", (String) placeMap.get("place_type"));
        that.extras.putBoolean("PROTOCOL_PLACE_SHOWN", true);
        that.extras.putInt("PROTOCOL_VISIT_NUMBER", that.visitNumber);
        // Updates the form's taxo group before the next screen starts, so that screen reads the
        // updated form.
        that.setTaxoGroup((String) placeMap.get("place_type"));

        FormNavigator.startNextFormActivity(that, that.observationId, that.extras);
    }

    public final void loadPlaces() {
        // A null or empty list does nothing.
        if (sites != null && sites.size()>0) {
            PreferenceManager.getDefaultSharedPreferences(this);
            String site_raw = sites.get(0).getJson_data();
            try {
                JsonNode places = this.jsonMapper.readTree(site_raw).get("places");
                // One place needs no map: the place goes into extras, the next form starts, and
                // finish removes this screen from the back stack.
                if (places.size() == 1) {
                    extras.putString("PLACE_ID", places.get(0).get("id_universal").textValue());
                    extras.putBoolean("PROTOCOL_PLACE_SHOWN", false);
                    extras.putString("PROTOCOL_PLACE_TYPE", places.get(0).get("place_type").textValue());
                    setTaxoGroup((String) places.get(0).get("place_type").textValue());
                    FormNavigator.startNextFormActivity(this, observationId, extras);
                    finish();
                } else {
                    // The web view and layers are set up only in the multi-place path.
                    setupWebView(mapEditable);
                    this.setupMapLayers();
                    HashMap<String, Object> placeMap = null;
                    // Reset so that a reload does not keep an id from an earlier pass.
                    this.nextPlaceId="";

                    for (int k = 0; k < places.size(); k++) {

                        // Each entry copies the JSON fields as strings; a missing key makes
                        // textValue throw, which the catch below reports, possibly leaving
                        // placeMaps only partly filled.
                        placeMap = new HashMap<String, Object>();
                        String placeType = places.get(k).get("place_type").textValue();

                        placeMap.put("id_universal_place", places.get(k).get("id_universal").textValue());
                        placeMap.put("place_name", places.get(k).get("name").textValue());
                        placeMap.put("place_type", places.get(k).get("place_type").textValue());
                        placeMap.put("step", places.get(k).get("step").textValue());
                        placeMap.put("lon", places.get(k).get("lon").textValue());
                        placeMap.put("lat", places.get(k).get("lat").textValue());
                        // Places of type "subplace" get no "geometry" key.
                        if(!placeType.equals("subplace"))
                            placeMap.put("geometry", places.get(k).get("geometry").textValue());
                        placeMaps.add(placeMap);
                    }
                    // Collections.sort is stable, so after the second sort the second comparator
                    // decides the order and ties keep the order of the first sort.
                    Collections.sort(placeMaps, new SortComparator(0));
                    Collections.sort(placeMaps, new SortComparator());

                    // Example: places holds A and C and the sorted ids are A, B, C; the loop stops
                    // at B, so nextPlaceId becomes B.
                    for (int k = 0; k < placeMaps.size(); k++) {
                        if(!this.places.contains(placeMaps.get(k).get("id_universal_place"))) {
                            this.nextPlaceId = (String) placeMaps.get(k).get("id_universal_place");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                errorReporter.report(e);
            }
        }
    }

    public final void setupMapLayers() {
        layerNames = new ArrayList<>();
        layerIds = new ArrayList<>();

        // Only sets gpsEnabled to true; nothing here sets it back to false.
        if(ObservationUtils.isSpecialTaxoGroup((long)this.unitSystem)) {
            this.gpsEnabled = true;
        }
        // Only an IllegalStateException is caught here; any other exception from the DAO goes up
        // to the caller.
        try {
            final DaoSession daoSession = DaoSessionHelper.openSession(this, false);
            // layerNames and layerIds are parallel lists: index i of each refers to the same
            // layer.
            for (MapLayers mapLayers : daoSession.getMapLayersDao().loadAll()) {
                layerNames.add(mapLayers.getName());
                layerIds.add(mapLayers.getId());
            }
        } catch (final IllegalStateException e) {
            AppLog.error("FieldApp", "Error ProtocolPlaceActivity loading map layers:" + e.getMessage());
            errorReporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }
        mapLayerChangeButton = (ImageButton) findViewById(R.id.mapLayerChange);
        mapLayerChangeButton.setOnClickListener(new PlacePopupMenuClickListener(this));
    }

    /**
     * Finds the protocol by website id and name, then picks its "taxo" entry by place type.
     * Example: placeType "transect" with taxo_transect "12" stores 12 on the form. The value "0",
     * a missing entry, or any other type such as "subplace" stores 1. A failing parse or lookup is
     * logged and reported.
     */
    public final void setTaxoGroup(String placeType) {
        try {
            // Opens the session with true, where the other lookups in this class pass false.
            final DaoSession session = DaoSessionHelper.openSession(this, true);
            QueryBuilder<FieldProtocol> query = session.getFieldProtocolDao().queryBuilder();

            query.where(FieldProtocolDao.Properties.Id_website.eq(protocolIdWebsite),FieldProtocolDao.Properties.Protocol_name.eq(protocolName));
            final List<FieldProtocol> protocols = query.list();
            if (protocols.size() > 0) {
                ObjectMapper jsonMapper = new ObjectMapper();

                FieldProtocol protocol = protocols.get(0);
                String protocol_raw = protocol.getJson_data();
                Long taxoGroupId = 1L;
                JsonNode protocol_node = jsonMapper.readTree(protocol_raw);
                JsonNode taxoNode = protocol_node.get("taxo");

                if (taxoNode != null) {
                    JsonNode taxoLevel = null;
                    if (placeType.equals("point"))
                        taxoLevel = taxoNode.get("taxo_point");
                    if (placeType.equals("transect"))
                        taxoLevel = taxoNode.get("taxo_transect");
                    if (placeType.equals("polygone"))
                        taxoLevel = taxoNode.get("taxo_poly");

                    // Long.parseLong throws on text that is not a number; the catch below reports
                    // it and the form is not updated.
                    if ((taxoLevel != null) && !taxoLevel.textValue().equals("0")) {
                        taxoGroupId = Long.parseLong(taxoLevel.textValue());
                    }
                }
                // The form is loaded by formId and saved through update().
                Form form = session.getFormDao().load(formId);
                form.setId_taxo_group(taxoGroupId);
                form.update();
            }

        } catch (Exception e) {
            AppLog.error("FieldApp", "set id taxogroup for protocol error:" + e.getMessage());
            errorReporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppLog.info("FieldApp", "ProtocolPlaceActivity onResume");
        // placeMaps is final and never null, so the reload happens only while it is empty.
        if(this.placeMaps == null || this.placeMaps.size() == 0) {
            loadPlaces();
        }
    }

    /**
     * A fix asked for by the geolocation button: its accuracy is shown, and the map shows the
     * position once the page and the map are ready.
     */
    public final void locationChanged(Location location) {
        // Stores the fix and shows its accuracy with one decimal, e.g. 12.34 becomes "12.3".
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        accuracy = location.getAccuracy();
        gpsAccuracyText.setText(String.format(getString(R.string.distance_gps_accuracy), distanceFormat.format(accuracy)));
        // Until sitesLoaded is true only the text changes; the JavaScript call passes longitude
        // before latitude.
        if (sitesLoaded) {
            webView.loadUrl("javascript: onGeolocationChange(" + longitude + ", " + latitude + ", " + accuracy + ", true, true, false);");
        }
    }

    @Override
    public final void onStop() {
        // Updates are removed only if they were registered, and the flag is cleared so that a
        // later stop does not remove them twice.
        if(this.locationTracker!=null && this.isLocationRegistered) {
            this.locationTracker.removeLocationUpdates(this.locationCallback);
            this.isLocationRegistered = false;
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        AppLog.info("FieldApp", "ProtocolPlaceActivity onDestroy");
        runOnUiThread(new PlaceRunnable(this, 2));
        super.onDestroy();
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
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean withLocation = true;

        // The button stays visible only if every result is granted; an empty results array, as
        // when the request is cancelled, also leaves it visible.
        for (final int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                withLocation = false;
            }
        }
        if(withLocation) {
            this.geolocButton.setVisibility(View.VISIBLE);
        } else {
            this.geolocButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onBackPressed() {

        // The observation is deleted unless PROTOCOL_SITE_SHOWN is present and true;
        // ProtocolSiteActivity stores false when it skips its list.
        if(!extras.containsKey("PROTOCOL_SITE_SHOWN") || !extras.getBoolean("PROTOCOL_SITE_SHOWN"))
            FormNavigator.deleteCurrentObservation(this, observationId);
        finish();
    }
}
