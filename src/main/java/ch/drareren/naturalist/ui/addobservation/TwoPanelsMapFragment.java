/*
 * Hosts a map page in a WebView beside a second panel of the two-panel activity, and drives that
 * page by loading "javascript:" URLs while the page answers through the object registered as
 * "DRAREREN". onCreateView reads the activity's extras, loads the form, its protocol geometry and
 * any playback setup from greenDAO, may start the trace service, configures location updates and
 * finally loads the page. Accepted location fixes are filtered, saved to shared preferences, sent
 * to the page and used to flush queued playback entries into Module rows. Most calls into the page
 * are gated by mapReady, which is recomputed as pageFinished && readyToShowMap, and each DAO
 * session this code opens itself is released in a finally block.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.adapters.MapListAdapter;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.MapLayers;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;
import ch.drareren.naturalist.service.TraceServiceLMTimer;
import ch.drareren.naturalist.ui.addobservation.plus.PlaybackFragment;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.DrawerSection;
import ch.drareren.naturalist.util.IdHolder;
import ch.drareren.naturalist.util.MapPositionUtils;
import ch.drareren.naturalist.util.ObservationListBuilder;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.PermissionRequester;
import ch.drareren.naturalist.util.ShortcutGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.LocationRequest;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import location.LocationClient;
import app.actions.IndexedValueListener;
import logging.AppLog;
import reporting.ErrorReporter;
import app.shortcut.ShortcutManager;
import app.webview.JsViewInterface;
import app.webview.PageFinishedClient;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class TwoPanelsMapFragment extends Fragment {
    public static final int DEFAULT_MODE = 0;

    /**
     * Root view inflated in onCreateView; onResume looks the accuracy TextView up inside it again.
     */
    public View currentView;

    public WebView mapWebView;
    public PageFinishedClient webViewClient;

    public TwoPanelsActivity activity;

    public TextView gpsAccuracyText;

    public double latitude;
    public double longitude;
    /**
     * Last accepted position. It is seeded from shared preferences when the saved fix is under
     * five minutes old, overwritten by locationChanged, and stamped onto every playback entry
     * saved by savePlaybackQueue.
     */
    public double userLongitude;
    public double userLatitude;

    /**
     * Accuracy in metres of the last accepted fix. It starts at 1000, may be replaced by the
     * cached value (Float.MAX_VALUE if none was stored), and sets the colour of gpsAccuracyText.
     */
    public float gpsAccuracy;

    public ImageButton geolocButton;
    public ImageButton formObsButton;
    public LinearLayout lastMineContainer;
    public ListView lastMineList;
    public MapListAdapter observationAdapter;
    /**
     * Set to true by buildListView only after the list or its empty view has been shown without an
     * exception.
     */
    public boolean lastMineLoaded;
    public RelativeLayout lastMineEmptyView;
    public long observationId;

    /**
     * Raw observation rows behind the list panel. afterElementDeleted removes entries from this
     * list and from the adapter's items by the same index, so the two must stay index-aligned.
     */
    public List lastObservations;
    /**
     * Filled together with layerIds from the MapLayers table in one loop, so index i of each list
     * describes the same layer.
     */
    public ArrayList layerNames;
    public ArrayList layerIds;
    /**
     * Default map id from preferences, handed to the page through getLayerToDisplay.
     */
    public int layerType;
    public boolean googleLayersEnabled;
    public boolean recordTrace = false;
    /**
     * String key of the form, used in buildListView's query. It stays "" unless the fragment
     * opened an existing form with trace recording enabled.
     */
    public String idForm;
    /**
     * Numeric form key from the FORM_ID extra; 0 means no existing form and makes isExistingForm
     * false.
     */
    public long formId;
    public boolean isExistingForm;
    public ProgressDialog progressDialog;

    /**
     * True when the first field protocol's JSON has a non-empty "playback" node; onPageFinished
     * then draws the saved playback locations.
     */
    public boolean hasPlayback;
    /**
     * Only when this is true does addToPlayBackQueue accept entries.
     */
    public boolean recordPlayback;
    public ShortcutManager protocolSelector;
    public SharedPreferences preferences;
    /**
     * Shortcut group used to look up species shortcuts. It starts at "1" and is replaced by the
     * last used group in onCreateView and by the detail panel's current group in loadSpeciesOnMap.
     */
    public String selectedGroupId;
    public ImageButton layerChangeButton;
    /**
     * Mirrors the "show_obs_form" preference and the form button's colour: canvasdrawer_frame when
     * true, colorAccent when false.
     */
    public boolean formObsButtonShown;
    public PlaybackFragment playbackFragment;
    public boolean clearCacheDebug;

    public Bundle extras;

    public final ErrorReporter errorReporter;

    public final boolean geolocationEnabled;
    /**
     * Sent to the page with each position. It is false after an accepted fix and set back to true
     * in onPause.
     */
    public boolean locationStale;
    /**
     * Type of the protocol's own place, read by loadProtocolGeometry. "subplace" stores a lat/lon
     * pair, any other type stores a geometry string, and "polygone" adds the intersect flag in
     * savePositionAsync.
     */
    public String place_type;
    public boolean is_protocol;
    /**
     * Maps a place's id_universal to its geometry text. getProtocolGeometry serialises it as JSON
     * for the page.
     */
    public HashMap<String, String> geometry;
    public String extra_geometries;

    public String bounding_box_wkt;
    public String place_coord_lat;
    public String place_coord_lon;
    /**
     * Coordinates of the site's other subplaces as "lat;lon" pairs joined by "/", e.g.
     * "46.1;7.2/46.3;7.4".
     */
    public String other_places_coord;

    /**
     * mapReady is derived, never set directly to true here: it is pageFinished && readyToShowMap,
     * recomputed in onPageFinished and onResume.
     */
    public boolean mapReady = false;
    public boolean pageFinished = false;
    public boolean readyToShowMap = false;

    /**
     * Location mode from preferences: "continu" (default, 10 s interval), "continu_fast" (2 s) or
     * "start", where updates stop after one accepted fix and restart after 30 s.
     */
    public String gpsDisplayMode;

    /**
     * Formats accuracy with one decimal, e.g. 12.345 becomes "12.3" and 0.04 becomes "0.0".
     */
    public final DecimalFormat distanceFormat;
    public boolean locationUpdatesActive;

    /**
     * Passed to the page's onGeolocationChange. It is cleared after each send, so only the first
     * call, or the first after a reset or after an accepted fix in "start" mode, carries true.
     */
    public boolean sendStartPosition = true;
    public LocationClient locationClient;
    /**
     * Created in onCreateView. The same instance must be given to removeLocationUpdates as was
     * given to requestLocationUpdates.
     */
    public IndexedValueListener locationCallback;
    public PermissionRequester locationPermission;

    public boolean reDisplaySpeciesOnMap;
    /**
     * Created in the constructor and bound to the looper of the thread that builds the fragment.
     * It carries the 30-second delayed restart used in "start" mode.
     */
    public final Handler handler;
    public LocationRequest locationRequest;
    /**
     * Tells onStop that the handler may hold a delayed runnable that must be cancelled.
     */
    public boolean callbackScheduled;

    public Boolean is_simultaneous_form = false;
    public String siteName;
    /**
     * When true at the next fix while the map is ready, it forces sendStartPosition to true for
     * that fix.
     */
    public boolean pendingLocationReset;
    /**
     * Playback entries waiting for a fix. As savePlaybackQueue reads them, firstId is the start
     * timestamp, secondId the stop timestamp and thirdId the species id.
     */
    public List<IdHolder> playbackQueue = new ArrayList<IdHolder>();

    /**
     * Constructor
     */
    public TwoPanelsMapFragment() {
        // Fragments must keep a public no-argument constructor so the system can re-create them.
        // Preferences stay null here because no Context exists yet; onCreate loads them.
        this.preferences = null;
    	recordTrace = false;
        geolocationEnabled = true;
        locationStale = true;
        place_type = "";
        is_protocol = true;
        geometry = new HashMap<String, String>();
        extra_geometries = "";
        mapReady = false;
        pageFinished = false;
        readyToShowMap = false;
        place_coord_lat = "";
        place_coord_lon = "";
        other_places_coord = "";

        userLongitude = 0;
        userLatitude = 0;
        // Treated as a poor accuracy until a real or cached fix replaces it.
        gpsAccuracy = 1000;
        distanceFormat = new DecimalFormat("#0.0");
        locationUpdatesActive = false;
        pendingLocationReset = false;

        idForm = "";
        selectedGroupId = "1";
        isExistingForm = false;
        callbackScheduled = false;
        handler = new Handler();
        hasPlayback = false;
        siteName = "";
        recordPlayback = false;
        playbackQueue = new ArrayList<IdHolder>();
        clearCacheDebug = false;
        reDisplaySpeciesOnMap = false;
        lastObservations = null;
        is_simultaneous_form = false;
        formObsButtonShown = false;
        errorReporter = ErrorReporter.getInstance();
    }

    public static TwoPanelsMapFragment newInstance() {
        return new TwoPanelsMapFragment();
    }

    /**
     * Switches the page's layer, then re-reads the form-button preference and, if the map is ready
     * and the button is on, redraws the other species. In "update" edit mode only the currently
     * selected species is drawn, otherwise all of the form's observations. A null layerId is
     * written into the script as the text null.
     */
    public void manualChangeLayer(Long layerId) {
        mapWebView.loadUrl("javascript: manualChangeLayer(" + layerId + ");");
        formObsButtonShown = preferences.getBoolean("show_obs_form", true);

            // Ajout des espèces sur la map si elle est prête
        if (mapReady && formObsButtonShown) {
            boolean editMode = activity.editMode.equals("update");
            displaySpeciesOnMap(activity.detailFragment.getCurrentSelectedSpecies(), !editMode);
        }
    }

    /**
     * Clears drawn species before redrawing them with species id 0. Both steps go through
     * runOnUiThread, which runs at once on the UI thread and otherwise queues in call order, so
     * the clear always happens before the redraw.
     */
    public void resetMap() {
        // Nettoyage des espèces de la map
        clearOtherSpeciesOnMap();

            // Ajout des espèces sur la map si elle est prête
        boolean formObsButtonShown = preferences.getBoolean("show_obs_form", true);
        displaySpeciesOnMap(0L, formObsButtonShown);

        showMapFormObsBt();
    }

    public void removeCurrentRelation() {
        mapWebView.loadUrl("javascript: removeCurrentRelation();");
    }

    /**
     * Posts MapActionRunnable with code 0 to the UI thread; onPageFinished posts the same code
     * once the map becomes ready.
     */
    public void centerMap() {
        activity.runOnUiThread(new MapActionRunnable(this, 0));
    }

    /**
     * The mode is inserted between single quotes in the script, so it must not contain a quote
     * character.
     */
    public void setMapMode(String mode) {
        mapWebView.loadUrl("javascript: setMode('" + mode + "');");
    }

    public void setObservationId(Long id) {
        observationId = id;
    }

    /**
     * Queues an entry only while recordPlayback is true. If updates are not running, it requests
     * permission with code 305 and starts them, because entries are written to the database only
     * from locationChanged when a fix arrives. Any exception is logged and recorded, not rethrown.
     */
    public void addToPlayBackQueue(IdHolder playbackId) {
        try {
            if (recordPlayback) {
                playbackQueue.add(playbackId);
                if (!locationUpdatesActive && locationClient != null && locationPermission.checkAndRequest(305)) {
                    startLocationUpdates();
                }
            }
        } catch (Exception e) {
            AppLog.debug("FieldNotes", "Error adding to playback queue:" + e.getMessage());
            errorReporter.recordException(e);
        }
    }

    public void createNewRelation(String relationId) {
        mapWebView.loadUrl("javascript: createNewRelation('" + relationId + "');");
    }

    public void callTileReady(Integer id, String filePath) {
        String url = "file://" + filePath;
        mapWebView.loadUrl("javascript: callTileReady('" + id + "', '" + url + "');");
    }

    /**
     * Does nothing while activity is null, since activity is assigned in onCreateView. The work
     * runs on the UI thread because loadSpeciesOnMap changes the button and calls the WebView.
     */
    public void displaySpeciesOnMap( final Long id_specie, final boolean show_all_shortcut) {
        if (activity != null) {
            activity.runOnUiThread(() -> loadSpeciesOnMap(id_specie, show_all_shortcut));
        }
    }

    public void setPinCircleVisibility(String visibility) {
        mapWebView.loadUrl("javascript: setPinCircleVisibility('" + visibility + "');");
    }

    /**
     * Posts MapActionRunnable with code 1 to the UI thread.
     */
    public void clearOtherSpeciesOnMap() {
        activity.runOnUiThread(new MapActionRunnable(this, 1));
    }

    public void selectObsOnMap(int id_obs) {
        mapWebView.loadUrl("javascript: selectObsOnMap(" + id_obs + ");");
    }

    public void setMapPrecision(String precision) {
        mapWebView.loadUrl("javascript: setMapPrecision('" + precision + "');");
    }

    /**
     * Removes position idx from both lastObservations and the adapter, then refreshes the list. An
     * index outside either list throws IndexOutOfBoundsException, which is not caught here.
     */
    public void afterElementDeleted(int idx) {
        lastObservations.remove(idx);
        observationAdapter.items.remove(idx);
        observationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapReady = false;
        pageFinished = false;
        readyToShowMap = false;
        // Preferences are read here because requireContext() only works once the fragment is
        // attached; every later method that uses them relies on this call.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Reused below to parse the first field protocol's JSON.
    	ObjectMapper mapper = new ObjectMapper();
        mapReady = false;
        pageFinished = false;
        readyToShowMap = false;
        // The host must be a TwoPanelsActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (TwoPanelsActivity) getActivity();
        Log.e("tag", "onCreateView twoPanelsActivity");

        locationPermission = new PermissionRequester(getActivity(), R.string.home_permission_ask_position_title,
                R.string.map_show_permission_ask_position_message, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, "display_permission_dialog_location");


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext());
        gpsDisplayMode = sharedPref.getString("preference_key_gps_display", "continu");
        Long last_localisation_time = sharedPref.getLong("last_localisation_time", Long.parseLong("0"));
        // Age in milliseconds of the saved fix. If none was saved, the time is 0, the age equals
        // the current epoch time and the cached position is ignored.
        Long time_since_last_localisation = new Date().getTime() - last_localisation_time;
        // 300000 ms is five minutes. A fix saved four minutes ago (240000 ms) is reused to seed
        // the position and accuracy; an older one is not.
        if ( time_since_last_localisation < 300000 ) {
            userLongitude = Double.parseDouble(sharedPref.getString("last_longitude", "0"));
            userLatitude = Double.parseDouble(sharedPref.getString("last_latitude", "0"));
            gpsAccuracy = sharedPref.getFloat("last_accuracy", Float.MAX_VALUE);
        }
        // Inflate the layout for this fragment
        currentView = inflater.inflate(R.layout.fragment_two_panels_map, container, false);
        // Taken from the child fragment manager so the playback panel can receive the species list
        // below.
        playbackFragment = (PlaybackFragment) getChildFragmentManager().findFragmentById(R.id.plaback_place_holder);
        layerType = ObservationUtils.getDefaultMapId(sharedPref);
        gpsAccuracyText = (TextView) currentView.findViewById(R.id.distance_textview_gps_accuracy);
        gpsAccuracyText.setTextColor(ContextCompat.getColor(activity, R.color.gray));
        // In "start" mode no updates run yet, so the label says GPS is disabled instead of
        // searching.
        if (gpsDisplayMode.equals("start")) {
            gpsAccuracyText.setText(getText(R.string.distance_gps_disabled));
        } else {
            gpsAccuracyText.setText(getText(R.string.distance_gps_searching));
        }
        layerChangeButton = (ImageButton) currentView.findViewById(R.id.mapLayerChange);
        currentView.findViewById(R.id.map_button_lock_screen).setOnClickListener(new TwoPanelsMapClickListener(this, 0));
        extras = activity.extras;

        if (extras != null) {
            formId = extras.getLong("FORM_ID", 0);

            recordTrace = extras.getBoolean("EXTRA_FORM_RECORD_TRACE", false);
            recordPlayback = extras.getBoolean("EXTRA_FORM_RECORD_PLAYBACK_POSITION", false);
            clearCacheDebug = extras.getBoolean("clear_cache_debug", false);

            // Any non-zero FORM_ID is treated as an existing form, which enables trace recording
            // and the form-scoped queries.
            isExistingForm = (formId != 0);
            is_simultaneous_form = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
            // This block runs only when an observation id was passed. It loads the observation and
            // its form, then prepares protocol geometry, playback species and the shortcut group.
            if (extras.containsKey("OBSERVATION_ID")) {
                try {
                    final DaoSession daoSession = DaoSessionHelper.openSession(activity, true);

                    observationId = extras.getLong("OBSERVATION_ID");

                    AbstractDao obsDao = daoSession.getObservationDao();
                    AbstractDao formDao = daoSession.getFormDao();
                    QueryBuilder<Observation> obsqb = obsDao.queryBuilder();
                    obsqb.where(ObservationDao.Properties.Id.eq(observationId));
                    // limit(1) keeps unique() from throwing when several rows match; it returns
                    // null when none do.
                    obsqb.limit(1);
                    QueryBuilder<Form> qb = formDao.queryBuilder();
                    Observation o = obsqb.unique();

                    if (o != null && o.getId_form() != null) {
                        o.getId_specie();
                        // The form is matched by the observation's string form key, not by formId.
                        qb.where(FormDao.Properties.Id_form.eq(o.getId_form()));
                        Form f = qb.unique();
                        if (f != null) {
                            // Ajout protocol data:
                            String protocol_data = f.getProtocol_data();
                            // Geometry is reset and reloaded only when the form carries non-empty
                            // protocol data; otherwise the defaults from the constructor stay.
                            if (protocol_data != null && !protocol_data.isEmpty()) {
                                is_protocol = true;
                                geometry = new HashMap<String, String>();
                                this.loadProtocolGeometry(f.getProtocol_data());
                            }
                            protocolSelector = new ShortcutManager(1);
                            // The form's taxonomic group and 0 are both passed to
                            // getShortcutGroups.
                            List<Long> taxoGroupList = new ArrayList<Long>();
                            taxoGroupList.add(f.getId_taxo_group());
                            taxoGroupList.add(0L);

                            List<String> siteCodeList = new ArrayList<String>();

                            String form_protocol_code = "";
                            // Field protocols are looked up by formId from the extras, and only
                            // the first one is used.
                            List form_protocol_list = ObservationSaver.listFieldProtocols(activity, formId);
                            if (form_protocol_list.size() > 0) {
                                form_protocol_code = ((FieldProtocol) form_protocol_list.get(0)).getProtocol_name();
                                JsonNode protocol_data_j = mapper.readTree(((FieldProtocol) form_protocol_list.get(0)).getJson_data());
                                JsonNode playback_branch = protocol_data_j.get("playback");
                                // For a JSON object or array, size() counts its entries, so an
                                // empty "playback" node leaves hasPlayback false.
                                if (playback_branch != null && playback_branch.size() > 0) {
                                        hasPlayback = true;
                                        playbackFragment.loadSpecies(playback_branch, daoSession);
                                   }
                            }
                            // The site code list stays empty when no field protocol was found.
                            if (!form_protocol_code.equals("")) {
                                siteCodeList.add(form_protocol_code);
                            }
                            List<ShortcutGroup> groups = protocolSelector.getShortcutGroups(taxoGroupList, activity, false, siteCodeList);
                            ShortcutGroup selectedGroup = protocolSelector.findLastUsedGroup(sharedPref, (ArrayList) groups, form_protocol_code);
                            // Without a last used group, selectedGroupId keeps its earlier value,
                            // "1" by default.
                            if (selectedGroup != null) {
                                selectedGroupId = selectedGroup.id;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in this block is recorded and leaves the remaining fields at
                    // their defaults; the session is still released.
                    errorReporter.recordException(e);
                } finally {
                    DaoSessionHelper.release();
                }
            }
        } else {
            AppLog.debug("FieldNotes", "TwoPanelsMapFrament onCreate extras is null");
            errorReporter.setCustomKey("TwoPanelsMapFrament onCreate", "extras is null");
            // A missing extras bundle is reported as a bare exception with a custom key, and the
            // fragment goes on with default values.
            errorReporter.recordException(new Exception());
        }

        // The trace service starts only for an existing form with trace recording. It receives a
        // copy of all extras plus the form id as a one-element long array.
        if (isExistingForm && recordTrace) {
            idForm = ObservationUtils.getFormIdStr(activity, formId);
            Intent traceServiceIntent = new Intent(activity.getApplicationContext(), TraceServiceLMTimer.class);
            traceServiceIntent.putExtras(extras);
            traceServiceIntent.putExtra("EXTRA_SERVICE_ID_FORM", new long[]{formId});
            activity.startService(traceServiceIntent);
        }

        locationRequest = LocationRequest.create();
        // Update interval in ms: 10000 by default and 2000 in "continu_fast". The fastest interval
        // is fixed at 2000.
        int loc_updt = 10000;
        if (gpsDisplayMode.equals("continu_fast")) {
            loc_updt = 2000;
        }

        this.locationRequest.setInterval(loc_updt);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.locationRequest.setFastestInterval(2000L);

        // The client is kept when the view is re-created, as long as this fragment instance lives.
        if (this.locationClient == null) {
            this.locationClient = new LocationClient(this.getActivity());
        }
        this.locationCallback = new IndexedValueListener(this, 5);

        // Updates start now in the two continuous modes. If permission is missing, checkAndRequest
        // returns false and the request's result comes back in onRequestPermissionsResult with
        // code 304.
        if (!gpsDisplayMode.equals("start") && locationClient != null && locationPermission.checkAndRequest(304)) {
            startLocationUpdates();
        }
        layerNames = new ArrayList();
        layerIds = new ArrayList();
        // Enabled only when ObservationUtils.isSpecialTaxoGroup accepts layerType; nothing here
        // sets it back to false.
        if (ObservationUtils.isSpecialTaxoGroup(new Long(layerType))) {
            googleLayersEnabled = true;
        }
        try {
            // If loading fails partway, the layer lists keep whatever entries were added before
            // the error.
            DaoSession dsession = DaoSessionHelper.openSession(activity, false);
            List<MapLayers> map_list = dsession.getMapLayersDao().loadAll();
            for (MapLayers m : map_list) {
                layerNames.add(m.getName());
                layerIds.add(m.getId());
            }
        } catch (Exception e) {
            AppLog.debug("FieldNotes", "Error TwoPanelsMapFragment loading map layers:" + e.getMessage());
            errorReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

        layerChangeButton = (ImageButton) currentView.findViewById(R.id.mapLayerChange);
        layerChangeButton.setOnClickListener(new LayerPopupClickListener(this));
        formObsButton = (ImageButton) currentView.findViewById(R.id.map_button_form_obs);
        geolocButton = (ImageButton) currentView.findViewById(R.id.map_button_geoloc);
        geolocButton.setOnClickListener(new TwoPanelsMapClickListener(this, 1));
        formObsButton.setOnClickListener(new TwoPanelsToggleClickListener(this, sharedPref, 0));
        lastMineContainer = (LinearLayout) currentView.findViewById(R.id.last_mine_container);
        lastMineList = (ListView) currentView.findViewById(R.id.last_mine_observations);
        lastMineLoaded = false;
        lastMineEmptyView = (RelativeLayout) currentView.findViewById(R.id.last_mine_observations_empty);
        ImageView ivCloseLastObs = (ImageView) currentView.findViewById(R.id.header_last_obs_close);
        ivCloseLastObs.setOnClickListener(new TwoPanelsMapClickListener(this, 2));

        lastMineList.setOnItemClickListener(new MapItemClickListener(this));
        currentView.findViewById(R.id.map_button_list).setOnClickListener(new TwoPanelsToggleClickListener(this, sharedPref, 1));
        // Called last, so fields that page callbacks use, such as layerChangeButton in
        // updateZoomControlPosition, are already assigned.
        initWebview(currentView, clearCacheDebug);

        return currentView;
    }

    /**
     * Fills the "last observations" panel. greenDAO's queryRaw appends the string after its own
     * SELECT over the observation table, so the condition starts with "where". By default it
     * selects finished observations plus ready ones of this form, newest first.
     */
    public void buildListView() {
        try
        {
            DaoSession session = DaoSessionHelper.openSession(activity, false);
            String form_condition = "";
            ObservationDao dao = session.getObservationDao();
            FormDao formDao = session.getFormDao();
            form_condition = " where finished=1 OR (id_form=\"" + this.idForm + "\" AND form_ready=1) ORDER BY observated_at desc";

            ArrayList<String> idFormList = new ArrayList<>();
            /*  Liste les formulaires à afficher dans la liste des dernières observations */
            if (this.is_simultaneous_form) {
                long siteIdForm;

                Map<String, Long> MapFormObservers = ObservationUtils.getSimultaneousForms(this.formId, activity);

                Iterator siteFormIterator = MapFormObservers.entrySet().iterator();
                while (siteFormIterator.hasNext()) {
                    Map.Entry siteForm = (Map.Entry) siteFormIterator.next();
                    siteIdForm = (Long) siteForm.getValue();
                    Form frm = formDao.load(siteIdForm);
                    idFormList.add(frm.getId_form());
                }

                // Builds a quoted IN list, e.g. keys A and B give: where finished=1 OR (id_form in
                // ("A","B") AND form_ready=1) ORDER BY observated_at desc.
                form_condition = " where finished=1 OR (id_form in (";
                boolean first = true;

                for (String frm : idFormList) {
                    String qteEnCours = new StringBuilder().append(frm).toString();
                    form_condition += (!first ? "," : "") + "\"" + qteEnCours + "\"";
                    first = false;
                }
                form_condition += ") AND form_ready=1) ORDER BY observated_at desc";
            }

            lastObservations = dao.queryRaw(form_condition);
        // Both branches hide the layer button and show the container. The list is shown when rows
        // exist, the empty view when none do.
        if ( lastObservations.size()> 0) {
        ObservationListBuilder listBuilder = new ObservationListBuilder(activity, lastObservations, DrawerSection.MINE, Long.parseLong("0"));
            listBuilder.showDateOnly = true;
            listBuilder.buildItems(session);

            ArrayList items = listBuilder.items;

            // The three item keys fill the quantity, species name and date views, in that order.
            final String[] fromMap = new String[] {"QUANTITY", "SPECIE_NAME", "DATETIME"};
            final int[] toMap = new int[] { R.id.home_textview_quantity, R.id.home_textview_specie_name, R.id.home_textview_datetime };

            // idFormList is empty unless the form is simultaneous.
            observationAdapter = new MapListAdapter(activity, items, fromMap, toMap, String.valueOf(this.formId), idFormList);
            lastMineList.setAdapter(observationAdapter);

            layerChangeButton.setVisibility(View.GONE);

            lastMineContainer.setVisibility(View.VISIBLE);
            lastMineList.setVisibility(View.VISIBLE);
        } else {
            layerChangeButton.setVisibility(View.GONE);
            lastMineContainer.setVisibility(View.VISIBLE);
            lastMineEmptyView.setVisibility(View.VISIBLE);
        }
        this.lastMineLoaded = true;
    } catch (Exception e) {
        errorReporter.recordException(e);
    } finally {
        DaoSessionHelper.release();
    }
 }

    /**
     * Returns 1 or 0 instead of a boolean.
     */
    public int getLoadGoogleLayers() {
        return googleLayersEnabled ? 1 : 0;
    }

    public int getLayerToDisplay() {
        return layerType;
    }

    /**
     * Returns null before initWebview. Before layout the measured width and height are 0.
     */
    public Point getWebviewSize() {
        if (mapWebView == null) {
            return null;
        }
        return new Point(mapWebView.getMeasuredWidth(), mapWebView.getMeasuredHeight());
    }

    /**
     * Get the geometry of the protocol to pass it to the JS part
     * @return string represented the protocol geometry
     */
    public String getProtocolGeometry() {
        String faith_of_geometry = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            faith_of_geometry = mapper.writeValueAsString(this.geometry);
        } catch (Exception e) {
            AppLog.debug("FieldNotes", "TwoPanelActivity fetching protocol geometry from JS ERROR : " + e.getMessage());
        }
        return faith_of_geometry;
    }

    public String getSiteName() {
        return this.siteName;
    }

    /* Récupère la position du protocole pour générer la zone d'affichage de la carte */
    public final void loadProtocolGeometry(String form_protocol_data) {

        ObjectMapper mapper = new ObjectMapper();
        boolean not_first = false;
        try {
            DaoSession dsession = DaoSessionHelper.openSession(activity, false);

            JsonNode form_protocol_data_j = mapper.readTree(form_protocol_data);
            form_protocol_data_j = form_protocol_data_j.get("protocol");
            String id_universal_protocol_site = form_protocol_data_j.get("id_universal_protocol_site").textValue();
            String id_universal_protocol_place = form_protocol_data_j.get("id_universal_protocol_place").textValue();
            this.siteName = form_protocol_data_j.get("site_code").textValue();
            String local_site_code = form_protocol_data_j.get("local_site_code").textValue();
            // A non-empty local code is appended, e.g. "S12" and "A" give "S12 / A".
            if (!local_site_code.equals("")) {
                this.siteName += " / " + local_site_code;
            }

            QueryBuilder<Site> site_query = dsession.getSiteDao().queryBuilder();
            site_query.where(SiteDao.Properties.Id_universal.eq(id_universal_protocol_site));
            site_query.orderAsc(SiteDao.Properties.Square_number);
            List<Site> site_list = site_query.list();
            if (site_list.size() > 0) {
                                       // Load all places
                String site = site_list.get(0).getJson_data();

                JsonNode j = mapper.readTree(site).get("places");
                for (int i = 0; i < j.size(); i++) {
                    if (j.get(i).get("id_universal").textValue().equals(id_universal_protocol_place)) {
                        place_type = j.get(i).get("place_type").textValue();
                        if (place_type.equals("subplace")) {
                                                       //get the position of the place
                            place_coord_lat = j.get(i).get("lat").textValue();
                            place_coord_lon = j.get(i).get("lon").textValue();
                        } else {
                           // if polygone or point or features, store the wkt
                            geometry.put(j.get(i).get("id_universal").textValue(), j.get(i).get("geometry").textValue());
                        }
                    } else {
                        if (j.get(i).get("place_type").textValue().equals("subplace")) {
                            String suffix = "";
                            // The "/" separator goes only between entries, so the first entry has
                            // no leading slash.
                            if (not_first == true) {
                                suffix = "/";
                            }
                            other_places_coord = other_places_coord + suffix + j.get(i).get("lat").textValue() + ";" + j.get(i).get("lon").textValue();
                            not_first = true;
                        }
                    }
                }
                JsonNode bbox = mapper.readTree(site).get("bounding_box");
                // Both keys are optional. The bounding box is kept as text and extra_geometries as
                // the raw JSON of that node.
                if (bbox != null)
                    bounding_box_wkt = bbox.textValue();
                JsonNode extra_geometry = mapper.readTree(site).get("extra_geometries");
                if (extra_geometry != null)
                    extra_geometries = extra_geometry.toString();
            }
        } catch (Exception e) {
            AppLog.debug("FieldNotes", "MapActivity fetching protocol geometry ERROR : " + e.getMessage());
            errorReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * The direction number is passed to the page as a quoted string.
     */
    public void onDirectionChanged(int displayDirection) {
        mapWebView.loadUrl("javascript: drawDirectionArrow('" + displayDirection + "');");
    }

    /**
     * Shows the form button and colours it from the "show_obs_form" preference (default true):
     * canvasdrawer_frame when on, colorAccent when off.
     */
    public void showMapFormObsBt() {
        formObsButton.setVisibility(View.VISIBLE);
        formObsButtonShown = preferences.getBoolean("show_obs_form", true);

        if (formObsButtonShown) {
            formObsButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.canvasdrawer_frame));
            formObsButtonShown = true;
        } else {
            formObsButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
            formObsButtonShown = false;
        }
    }

    /**
     * Resets the button to its off colour and state before hiding it.
     */
    public void hideMapFormObsBt() {
        formObsButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
        formObsButtonShown = false;
        formObsButton.setVisibility(View.GONE);
    }

    /**
     * Finds the WebView, applies the shared setup (optionally clearing the cache from the
     * clear_cache_debug extra), registers the JS bridge and loads the bundled map page.
     */
    public void initWebview(View view, boolean clearCache) {
        AppLog.debug("FieldNotes", "Init two_panels_map webview");
        mapWebView = (WebView) view.findViewById(R.id.map_webview_two_panels);
        mapWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webViewClient = new PageFinishedClient(activity, mapWebView);

        activity.getApplicationContext().getCacheDir().getAbsolutePath();
        ObservationUtils.setupWebView(activity, mapWebView, webViewClient, clearCache);
        mapWebView.addJavascriptInterface(new JsViewInterface(activity, 5), "DRAREREN");
        // addJavascriptInterface takes effect on the next page load, so it must come before
        // loadUrl. The name "DRAREREN" is the object the page calls, as in savePositionAsync.
        activity.runOnUiThread(new MapActionRunnable(this, 5));
        mapWebView.loadUrl("file:///android_asset/www/map_view.html");
    }

    public void savePositionAsync() {
        String additional  = "";
        if (is_protocol == true && place_type.equals("polygone")) {
            additional = "var check_intersect_polygon = 1;";
        }
        // getCurrentPinPosition runs in the page, and its result comes back through
        // DRAREREN.returnPosition, not as the return value of this call. For polygon protocols,
        // check_intersect_polygon is declared first so that the script can see it.
        this.mapWebView.loadUrl("javascript: " + additional + " var res=getCurrentPinPosition(); DRAREREN.returnPosition(res);");
    }

    /**
     * Passes the page's values through unchanged to MapPositionUtils.saveMapPosition, together
     * with the form, extras and current accuracy. In "update" mode the observation id comes from
     * the detail panel's selected relation, e.g. "42" gives 42; text that is not a number throws
     * NumberFormatException.
     */
    public void initSavePosition(double zoom2, double lat, int zoom, double main_zoom, double side_zoom, int precision, String precisionType, String obs_place) {
        boolean editMode = activity.editMode.equals("update");
        long obsId = observationId;
        if (editMode) {
            String currentObsId = activity.detailFragment.getCurrentSelectedObsRelation();
            obsId = Long.parseLong(currentObsId);
        }
        MapPositionUtils.saveMapPosition(this.activity, zoom2, lat, zoom, main_zoom, side_zoom, precision, precisionType, false, gpsDisplayMode, false, editMode, false, this.formId, obsId, this.extras, gpsAccuracy);
    }

    /**
     * Sends every saved "playback_location" module of this observation to the page, keyed by
     * module id, e.g. {"17":{"id_species":"5","lat":"46.2","lon":"7.1"}}. The values are strings
     * because savePlaybackQueue stores them as text. A row that fails to parse is skipped, and
     * nothing is sent when the query returns no rows.
     */
    public void displayPlaybackOnMap() {
        try {
            DaoSession session = DaoSessionHelper.openSession(activity, false);
            QueryBuilder<ch.drareren.naturalist.dao.Module> qb = session.getModuleDao().queryBuilder();
            qb.where(ModuleDao.Properties.Module_name.eq("playback_location"), ModuleDao.Properties.Id_observation.eq(observationId));
            List<ch.drareren.naturalist.dao.Module> moduleList = qb.list();
            if (moduleList.size() > 0) {
                JSONObject listJson = new JSONObject();
                ObjectMapper mapper = new ObjectMapper();
                for (ch.drareren.naturalist.dao.Module playLocation : moduleList) {
                    try {
                        JsonNode playLoc = mapper.readTree(playLocation.getJson());
                        listJson.put(playLocation.getId().toString(), new JSONObject()
                                .put("id_species", playLoc.get("id_species").textValue())
                                .put("lat", playLoc.get("lat").textValue())
                                .put("lon", playLoc.get("lon").textValue())
                        );
                    } catch (Exception e) {
                        AppLog.debug("FieldNotes", "Error displaying playback location:" + e.getMessage());
                        errorReporter.recordException(e);
                    }
                }
                mapWebView.loadUrl("javascript: displayPlaybackLocationOnMap(" + listJson.toString() + ")");
            }
        } catch (Exception e) {
            AppLog.debug("FieldNotes", "Error TwoPanelsMapFragment savePlaybackQueue:" + e.getMessage());
            errorReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

    }

    /**
     * Writes one "playback_location" Module row per queued entry. Each row uses the current
     * position and accuracy, not the position when the entry was queued. Saved entries are removed
     * only after the loop, since removing during a for-each over the same list would throw
     * ConcurrentModificationException. Failed entries stay queued for the next fix; e.g. with
     * three entries where the second fails, only the second is left.
     */
    public void savePlaybackQueue() {
        List<IdHolder> recordedItems = new ArrayList<IdHolder>();
        try {
            DaoSession session = DaoSessionHelper.openSession(activity, false);
            ModuleDao moduleDao = session.getModuleDao();

            for (IdHolder playBack : this.playbackQueue) {
                try {
                    ch.drareren.naturalist.dao.Module mod = new ch.drareren.naturalist.dao.Module();
                    mod.setId_observation(observationId);
                    mod.setModule_name("playback_location");
                    Map<String, String> modJson = new HashMap<String, String>();
                    modJson.put("lon", String.valueOf(userLongitude));
                    modJson.put("lat", String.valueOf(userLatitude));
                    modJson.put("accuracy", String.valueOf(gpsAccuracy));
                    modJson.put("timestamp_start", String.valueOf(playBack.firstId));
                    modJson.put("id_species", String.valueOf(playBack.thirdId));
                    modJson.put("timestamp_stop", String.valueOf(playBack.secondId));
                    ObjectMapper mapper = new ObjectMapper();
                    mod.setJson(mapper.writeValueAsString(modJson));
                    moduleDao.insert(mod);
                    recordedItems.add(playBack);
                } catch (Exception e) {
                    AppLog.debug("FieldNotes", "Error saving playback location:" + e.getMessage());
                    errorReporter.recordException(e);
                }
            }
            for (IdHolder playback : recordedItems) {
                this.playbackQueue.remove(playback);
            }
        } catch (Exception e) {
            AppLog.debug("FieldNotes", "Error TwoPanelsMapFragment savePlaybackQueue:" + e.getMessage());
            errorReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Redraws the other observations of this form. show_all_shortcut selects every ready
     * observation that has a species, while false selects only id_specie. The first result is the
     * template: rows whose longitude and latitude both differ from the template's place are drawn
     * with a legend and colour, and their "relations" and "direction" modules go to the page with
     * them. No rows clears the species from the map. A missing form gives a null row, and the
     * exception is recorded by the catch.
     */
    private void loadSpeciesOnMap(Long id_specie, boolean show_all_shortcut) {
        try {
            final DaoSession daoSession = DaoSessionHelper.openSession(activity, false);

            // Syncs selectedGroupId with the detail panel so the shortcut lookup below uses the
            // same group.
            ShortcutGroup currentGroup = activity.getDetailFragment().getCurrentSelectedGroup();
            if (currentGroup != null) {
                this.selectedGroupId = currentGroup.id;
            }
            if (show_all_shortcut) {
                formObsButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.canvasdrawer_frame));
                formObsButtonShown = true;
            } else {
                formObsButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
                formObsButtonShown = false;
            }
            // Any specific species hides the form button after it was coloured above.
            if (id_specie != 0) {
                hideMapFormObsBt();
            }
            ModuleDao module_dao = daoSession.getModuleDao();

            ObservationDao obs_dao = daoSession.getObservationDao();
            FormDao dao = daoSession.getFormDao();

            QueryBuilder<Form> qb = dao.queryBuilder();
            qb.where(FormDao.Properties.Id.eq(this.formId));
            Form frm = qb.unique();

            List<Observation> obs_template = null;
            if (show_all_shortcut == true) {// prends toutes les obs du terrain
                QueryBuilder<Observation> obs_qb = obs_dao.queryBuilder();
                obs_qb.where(ObservationDao.Properties.Id_form.eq(frm.getId_form()), ObservationDao.Properties.Form_ready.eq(Boolean.TRUE), ObservationDao.Properties.Id_specie.notEq(0));
                obs_template = obs_qb.list();
            } else {
                QueryBuilder<Observation> obs_qb = obs_dao.queryBuilder();
                obs_qb.where(ObservationDao.Properties.Id_form.eq(frm.getId_form()), ObservationDao.Properties.Id_specie.eq(id_specie), ObservationDao.Properties.Form_ready.eq(Boolean.TRUE));
                obs_template = obs_qb.list();
            }
            if (obs_template.size() > 0) {
                JSONObject listModuleRelations = new JSONObject();
                JSONObject listObservations = new JSONObject();
                JSONObject listModuleDirection = new JSONObject();

                // findPlaceJson must return "lon" and "lat" as text; Double.parseDouble throws on
                // null.
                Long id_obs_template = obs_template.get(0).getId();
                JsonNode obs_template_place = MapPositionUtils.findPlaceJson(activity, id_obs_template);
                Double lng_template = Double.parseDouble(obs_template_place.get("lon").textValue());
                Double lat_template = Double.parseDouble(obs_template_place.get("lat").textValue());
                Boolean show_atlas = preferences.getBoolean("preference_key_two_panels_atlas", true);
                List<String> listIdObservations = new ArrayList<>();
                Map<String, Map> listShortcuts = ObservationUtils.getShortcuts(activity, selectedGroupId);
                String shextMe, colorSpecie, quantity;
                for (Observation obs : obs_template) {
                    // Because of &&, sharing either coordinate with the template skips the row.
                    // With template (7.1, 46.2), a row at (7.1, 46.5) is skipped and one at (7.3,
                    // 46.5) is drawn.
                    if (!obs.getLongitude().equals(lng_template) && !obs.getLatitude().equals(lat_template)) {
                        List<ObservationDetail> global_obs_details = obs.getObservationDetail();
                        quantity = "";

                        // Without details, the quantity depends on the estimation code. Exact or
                        // null: 3 gives "3x", 1 gives "", 0 gives the diameter sign. NO_VALUE
                        // gives "x", ESTIMATION gives "~12" and MINIMUM gives "≥12".
                        if (global_obs_details.isEmpty()) {
                            if (obs.getEstimation_code() == null || obs.getEstimation_code().equals("EXACT_VALUE")) {
                                int quantityGlobal = obs.getQuantity();
                                if (quantityGlobal > 1) {
                                    quantity += quantityGlobal + "x";
                                }
                                if (quantityGlobal == 0) {
                                    quantity += "\u2205"; // Diameter sign
                                }
                            } else if (obs.getEstimation_code().equals("NO_VALUE")) {
                                quantity += "" + "x";
                            } else if (obs.getEstimation_code().equals("ESTIMATION")) {
                                quantity += "~" + obs.getQuantity();
                            } else if (obs.getEstimation_code().equals("MINIMUM")) {
                                quantity += "\u2265" + obs.getQuantity();
                            }
                        } else {
                            boolean first2 = true;
                            // Details are joined with "+", each as its count plus a male or female
                            // sign and "p" for PULL age. Two males and one female PULL give
                            // "2♂+1♀p". getGender() or getAge() returning null would throw here.
                            for (ObservationDetail obsDetail : global_obs_details) {
                                String genderSymbol = "";
                                if (obsDetail.getGender().equals("M")) {
                                    genderSymbol = "\u2642";
                                }
                                if (obsDetail.getGender().equals("F") || obsDetail.getGender().equals("FT")) {
                                    genderSymbol = "\u2640";
                                }
                                String ageSymbol = "";
                                if (obsDetail.getAge().equals("PULL")) {
                                    ageSymbol = "p";
                                }
                                quantity += (first2 ? "" : "+") + obsDetail.getQuantity() + genderSymbol + ageSymbol;
                                first2 = false;
                            }
                        }
                        String atlas = "";
                        // The atlas text is added only for a non-null, non-zero code and when the
                        // atlas preference (default true) is on.
                        if (obs.getAtlas_code() != null && obs.getAtlas_code() != 0 && show_atlas) {
                            atlas = " (" + ObservationUtils.getAtlasDefinition(activity, obs.getAtlas_code()) + ")";
                        }
                        long timestamp_obs = obs.getObservated_at();
                        boolean no_time = obs.getNo_time();

                        DateFormat fullFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

                        // No-time rows keep only the leading space; other rows get a short local
                        // time.
                        String date_time = " " + (no_time ? "" : timeFormat.format(new Date(timestamp_obs)));

                        Map<String, String> shortcutSpecie;
                         // listShortcuts serves as a cache keyed by species id, so
                         // getSpecieShortcut runs at most once per species in each call.
                         if (listShortcuts.containsKey(String.valueOf(obs.getId_specie()))) {
                            shortcutSpecie = listShortcuts.get(String.valueOf(obs.getId_specie()));
                        } else {
                            shortcutSpecie = ObservationUtils.getSpecieShortcut(activity, obs.getId_specie());
                            listShortcuts.put(String.valueOf(obs.getId_specie()), shortcutSpecie);
                        }

                        shextMe = "";
                        if (show_all_shortcut) {
                            shextMe = shortcutSpecie.get("shortcut") + " ";
                        }
                        colorSpecie = shortcutSpecie.get("color");

                        // The two legends differ only by the time. Shortcut "ab", "3x", " (X)" and
                        // " 08:15" give "ab 3x (X) 08:15" and "ab 3x (X)".
                        String long_legend = shextMe + quantity + atlas + date_time;
                        String short_legend = shextMe + quantity + atlas;
                        listObservations.put(obs.getId().toString(), new JSONObject().put("id_species", obs.getId_specie()).put("lat", obs.getLatitude()).put("lon", obs.getLongitude()).put("legend", long_legend).put("short_legend", short_legend).put("color", colorSpecie));
                        listIdObservations.add(obs.getId().toString());
                    }
                }
                    // Get all relations and directions of the listed observations
                String listStringIdObservations = TextUtils.join(", ", listIdObservations);
                QueryBuilder<ch.drareren.naturalist.dao.Module> mod_qb = module_dao.queryBuilder();
                mod_qb.where(new WhereCondition.StringCondition("MODULE_NAME IN ('direction', 'relations') AND id_observation IN (" + listStringIdObservations + ")"));

                List<ch.drareren.naturalist.dao.Module> modules = mod_qb.list();
                if (modules.size() > 0) {
                    for (int i = 0; i < modules.size(); i++) {
                        ch.drareren.naturalist.dao.Module mod = modules.get(i);
                        if (mod.getModule_name().equals("relations")) {
                            // Module JSON is stored as a string value under the observation id, so
                            // the page receives text to parse. A later module for the same id
                            // replaces an earlier one.
                            listModuleRelations.put(String.valueOf(mod.getId_observation()), mod.getJson());
                        }
                        if (mod.getModule_name().equals("direction")) {
                            listModuleDirection.put(String.valueOf(mod.getId_observation()), mod.getJson());
                        }
                    }
                }
                mapWebView.loadUrl("javascript: addOtherSpeciesToMap(" + listObservations + ", " + listModuleRelations + ", " + listModuleDirection + ");");
            } else {
                clearOtherSpeciesOnMap();
            }
        } catch (Exception e) {
            AppLog.debug("FieldNotes", "Error display Species on Map TwoPanel:" + e.getMessage());
            this.errorReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Skipped while activity is null. Otherwise it posts MapActionRunnable with code 2 to the UI
     * thread.
     */
    public void onMapReady() {
        if (activity != null) {
            activity.runOnUiThread(new MapActionRunnable(this, 2));
        }
    }

    /**
     * Updates the position of the zoom plus minus buttons of the map
     */
    public final void updateZoomControlPosition() {
        if (!activity.slidingPanel.isSlideable()) {
            // Déplace les commandes de zoom à droite de l'écran
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layerChangeButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layerChangeButton.setLayoutParams(params);

            this.mapWebView.loadUrl("javascript: putZoomOnRight();");
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layerChangeButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layerChangeButton.setLayoutParams(params);
        }
    }

    /**
     * Runs once the page has loaded. If readyToShowMap is not yet true, nothing else happens here,
     * and onResume recomputes mapReady later. When ready, it places the zoom controls, posts the
     * same code-0 runnable as centerMap, puts the page into insert mode and draws playback
     * locations if the protocol has any.
     */
    public void onPageFinished() {
        AppLog.info("FieldNotes", "TwoPanelsMapFragment onPageFinished");
        pageFinished = true;
        mapReady = pageFinished && readyToShowMap;
        if (mapReady) {
            updateZoomControlPosition();
            activity.runOnUiThread(new MapActionRunnable(this, 0));
            this.mapWebView.loadUrl("javascript: setMode('insert');");
            if (hasPlayback)
                this.displayPlaybackOnMap();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        AppLog.info("FieldNotes", "TwoPanelMapFragment onActivityResult");
        // Only a successful result rebuilds the last-observations list; other result codes are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            buildListView();
        }
    }

    /**
     * Does nothing if updates are already active, there is no client or permission is not granted,
     * so repeated calls from onCreateView, onStart and permission results register only once.
     * Updates are delivered on the main looper.
     */
    public final void startLocationUpdates() {
        if (this.locationUpdatesActive || this.locationClient == null || !this.locationPermission.isGranted()) {
            return;
        }
        try {
            this.locationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, Looper.getMainLooper());
            this.locationUpdatesActive = true;
        } catch (SecurityException e) {
            AppLog.debug("FieldNotes", "locationRequestUpdates SecurityException e: " + e.getMessage());
            return;
        }
    }

    public void locationChanged(Location location) {
        float last_accuracy = preferences.getFloat("last_accuracy", Float.MAX_VALUE);
        Long last_localisation_time = preferences.getLong("last_localisation_time", Long.parseLong("0"));
        Long time_since_last_localisation = new Date().getTime() - last_localisation_time;
        // Rejects a fix when the last saved fix is under 60 s old and the new accuracy is more
        // than three times worse. A fix of 10 m saved 30 s ago rejects 35 m but accepts 25 m. With
        // no saved accuracy, MAX_VALUE * 3 overflows to infinity and nothing is rejected by this
        // test.
        boolean accuracy_degraded = time_since_last_localisation < 60000 && location.getAccuracy() > (last_accuracy * 3);
        // Once any accuracy has been saved, a fix worse than 100 m is always rejected; only the
        // very first fix can be worse.
        boolean accuracy_worse = last_accuracy != Float.MAX_VALUE && (location.getAccuracy() > 100);
        if (!accuracy_degraded && !accuracy_worse) {
            userLongitude = location.getLongitude();
            userLatitude = location.getLatitude();
            gpsAccuracy = location.getAccuracy();
            locationStale = false;

            gpsAccuracyText.setText(String.format(activity.getString(R.string.distance_gps_accuracy), distanceFormat.format(gpsAccuracy)));
            // Under 30 m is shown in green, anything else in red.
            if (gpsAccuracy < 30.0f) {
                gpsAccuracyText.setTextColor(ContextCompat.getColor(activity, R.color.holo_green_dark));
            } else {
                gpsAccuracyText.setTextColor(ContextCompat.getColor(activity, R.color.holo_red_dark));
            }
            // These are the keys onCreateView reads to seed the position when the fragment is next
            // created within five minutes.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("last_accuracy", gpsAccuracy);
            editor.putString("last_latitude", String.valueOf(userLatitude));
            editor.putString("last_longitude", String.valueOf(userLongitude));
            editor.putLong("last_localisation_time", new Date().getTime());
            editor.apply();
            // In "start" mode every accepted fix is sent to the page as a start position.
            if (gpsDisplayMode.equals("start")) {
                sendStartPosition = true;
            }

            if (mapReady) {
                if (pendingLocationReset) {
                    pendingLocationReset = false;
                    sendStartPosition = true;
                }
                this.mapWebView.loadUrl("javascript: onGeolocationChange(" + this.userLongitude + ", " + this.userLatitude + ", " + this.gpsAccuracy + ", " + this.sendStartPosition + ", " + (this.geolocationEnabled ? "true" : "false") + ", " + (this.locationStale == true ? "true" : "false") + ");");
                this.sendStartPosition = false;
            }

            // The queue is flushed only here, on an accepted fix, so saved entries carry this
            // fix's position.
            if (this.playbackQueue.size() > 0) {
                this.savePlaybackQueue();
                this.displayPlaybackOnMap();
            }
            // In "start" mode updates stop after one accepted fix. The code-3 runnable is posted
            // for 30000 ms later, and onStop cancels it.
            if ( gpsDisplayMode.equals("start") && this.locationClient != null && locationUpdatesActive) {
                this.locationClient.removeLocationUpdates(locationCallback);
                this.locationUpdatesActive = false;
                callbackScheduled = true;
                handler.postDelayed(new MapActionRunnable(this, 3), 30000);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.info("FieldNotes", "TwoPanels onStart");
        // Restarts updates stopped in onStop. The guard in startLocationUpdates keeps this from
        // registering twice after onCreateView.
        if (!gpsDisplayMode.equals("start") && locationClient != null && locationPermission.checkAndRequest(304)) {
            startLocationUpdates();
        }
    }

    @Override
    public void onStop() {
        if (callbackScheduled) {
            // A null token removes every pending callback and message on this handler.
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.locationClient != null && this.locationUpdatesActive) {
            this.locationClient.removeLocationUpdates(this.locationCallback);
            this.locationUpdatesActive = false;
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        AppLog.info("FieldNotes", "MapActivity onDestroy");
        // Clearing the flags stops later callbacks from sending scripts to the page. activity must
        // already be set by onCreateView here.
        readyToShowMap = false;
        mapReady = false;
        activity.runOnUiThread(new MapActionRunnable(this, 4));
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AppLog.info("FieldNotes", "TwoPanelsFragment onPause");

        // Marks the position as stale so the page is told it is no longer live.
        locationStale = true;

        // Fallback order for the position sent to the page: last_longitude/last_latitude, then
        // user_longitude/user_latitude, then 7.0/46.0. The values are inserted unquoted, so the
        // stored strings must be numbers.
        String last_longitude = String.valueOf(preferences.getString("user_longitude", "7.0"));
        String last_latitude = String.valueOf(preferences.getString("user_latitude", "46.0"));
        last_longitude = String.valueOf(preferences.getString("last_longitude", last_longitude));
        last_latitude = String.valueOf(preferences.getString("last_latitude", last_latitude));

        if (mapReady) {
            // Sent with accuracy 0 and start position false.
            mapWebView.loadUrl("javascript: onGeolocationChange(" + last_longitude + ", " + last_latitude + ", 0, false, " + (this.geolocationEnabled ? "true" : "false") + ", " + (this.locationStale == true ? "true" : "false") + ");");
        }

        // The mode is re-read in case the preference changed while the fragment was visible.
        gpsDisplayMode = preferences.getString("preference_key_gps_display", "continu");
        if (gpsDisplayMode.equals("start")) {
           gpsAccuracyText = (TextView) activity.findViewById(R.id.distance_textview_gps_accuracy);
           gpsAccuracyText.setTextColor(ContextCompat.getColor(activity, R.color.gray));
           gpsAccuracyText.setText(getText(R.string.distance_gps_disabled));
        }
        // The progress dialog is dismissed so it does not stay on screen after the fragment is
        // paused.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the label to searching in the continuous modes and recomputes mapReady. When
        // activity.enabled is false, this resume only sets it to true and skips centring; when it
        // is true and the map is ready, the map is centred.
        MapPositionUtils.checkPlayServices(getActivity());

        gpsDisplayMode = preferences.getString("preference_key_gps_display", "continu");
        if (!gpsDisplayMode.equals("start")) {
          gpsAccuracyText = (TextView) currentView.findViewById(R.id.distance_textview_gps_accuracy);
          gpsAccuracyText.setTextColor(ContextCompat.getColor(activity, R.color.gray));
          gpsAccuracyText.setText(getText(R.string.distance_gps_searching));
        }

        mapReady = pageFinished && readyToShowMap;
        if (activity.enabled) {
            if (mapReady) {
                centerMap();
            }
        } else {
            activity.enabled = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;

        // granted is true only if every entry is PERMISSION_GRANTED. An empty array, which Android
        // passes for a cancelled request, leaves it true.
        for (int i=0; i<grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }
        // Request codes 304, 305 and 306 all start location updates once granted.
        if (requestCode == 304 && granted) {
            startLocationUpdates();
        }

        if (requestCode == 306 && granted) {
            startLocationUpdates();
        }

        if (requestCode == 305 && granted) {
            startLocationUpdates();
        }

        // Code 43423 shows the notification built from the activity's extras.
        if (requestCode == 43423 && granted) {
            ObservationUtils.showNotification(activity, extras);
        }
        // The geolocation button follows the result of whichever request came back last, whatever
        // its code.
        if (granted) {
            geolocButton.setVisibility(View.VISIBLE);
        } else {
            geolocButton.setVisibility(View.GONE);
        }
    }

}
