/*
 * Runs the map screen where a position is picked for an observation or for a form of observations.
 * onCreate reads the intent extras and the database (project, forms, protocol geometry and
 * playbacks, map layers), loads a local HTML map into a WebView and attaches MapClickListener
 * kinds to the buttons. Location fixes reach locationChanged through an IndexedValueListener, are
 * stored in preferences, and go to the page as javascript: URLs only while gpsActive holds, which
 * needs both mapLoaded (set by onMapReady) and locationAvailable. onResume may replace the
 * intent's observation and form ids with newer ones kept in preferences, chosen by timestamp. Each
 * database access opens a session through DaoSessionHelper and releases it in a finally block.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.preference.PreferenceManager;

import app.adapters.MapListAdapter;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.MapLayers;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.ProjectDao;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;
import ch.drareren.naturalist.service.TraceServiceLMTimer;
import ch.drareren.naturalist.ui.addobservation.plus.PlaybackFragment;
import ch.drareren.naturalist.util.ChoiceMappings;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.DrawerSection;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.MapPositionUtils;
import ch.drareren.naturalist.util.ObservationListBuilder;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.PermissionRequester;
import ch.drareren.naturalist.util.ProgressCounter;
import ch.drareren.naturalist.util.ShortcutGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.LocationRequest;

import de.greenrobot.dao.query.QueryBuilder;

import dialogs.DialogHelper;
import dialogs.DialogStyle;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.actions.ClickHandler;
import app.actions.IndexedValueListener;
import location.LocationClient;
import logging.AppLog;
import menus.FormMenuBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import reporting.ErrorReporter;
import app.shortcut.ShortcutManager;
import app.mapdownload.CleanupTask;
import app.webview.JsViewInterface;
import app.webview.PageFinishedClient;

/**
 * State lives in public fields that the methods below read and change between lifecycle calls;
 * helper objects such as MapClickListener, MapActivityUiRunnable, ClickHandler and JsViewInterface
 * are built with a reference to this activity.
 */
public class MapActivity extends AppCompatActivity {

  /**
   * Acts as the "absent" value for form ids, timestamps, sources and atlas codes read from extras,
   * preferences and entities; a formId equal to it means the map is open without a form.
   */
  public static final int DEFAULT_ZERO = 0;

  /**
   * Filled in onCreate from every MapLayers row in load order, so index i of layerNames and of
   * layerIds describes the same layer.
   */
  public ArrayList<String> layerNames;
  public ArrayList<Long> layerIds;
  public String sourceName;
  /**
   * projectWebsiteId and projectIdUniversal come from the PROJECT_ID_WEBSITE and EXTRA_PROJECT_ID
   * extras in loadProject, and saveObservationPosition passes them to FormNavigator.runOnUi.
   */
  public int projectWebsiteId = 0;
  public String projectIdUniversal = "";
  /**
   * String form id from ObservationUtils.getFormIdStr, matched against the id_form column in
   * loadLastObservations; it stays empty when no form is set.
   */
  public String formIdentifier = "";
  /**
   * Copied from the matching Project row by loadProject; it stays 0 when no project key or no
   * matching row exists.
   */
  public int projectRadius = 0;
  public int projectRadiusCount = 0;
  /**
   * Used as the action bar subtitle instead of siteCode when the form is simultaneous and has
   * protocol data.
   */
  public String simultaneousProtocolName = "";

  public long observationId;
  public long formId;
  /**
   * Timestamp carried by the intent. onResume adopts the ids stored in preferences only when
   * last_timestamp is strictly greater, and then copies that timestamp here.
   */
  public long verifTimestamp;
  public LinearLayout lastMineContainer;

  public TextView gpsAccuracyText;
  public TextView squareName;
  public ImageButton mapLayerButton;
  public ImageButton geolocButton;
  public ImageButton showObsButton;

  public RelativeLayout emptyLayout;
  public List<Observation> observations = null;
  public ListView lastMineList;
  /**
   * Last known position. onCreate seeds it from preferences only when the stored fix is under five
   * minutes old; otherwise it stays 0, 0 until locationChanged runs.
   */
  public double lastLongitude = 0, lastLatitude = 0;
  /**
   * Accuracy in metres. It is 1000 until a fix arrives or a recent stored value replaces it, and
   * saveObservationPosition writes it onto the observation.
   */
  public float lastAccuracy = 1000;
  /**
   * Shows accuracy with one decimal, so 7.86 appears as 7.9 and 0 as 0.0.
   */
  public final DecimalFormat distanceFormat = new DecimalFormat("#0.0");
  public AlertDialog confirmDialog;
  /**
   * Computed as locationAvailable && mapLoaded in onResume, and from locationAvailable in
   * onMapReady once mapLoaded is set. It gates every position pushed to the page.
   */
  public boolean gpsActive = false;
  public boolean delayedFormUpdate;
  /**
   * Together with a form, this makes onCreate start TraceServiceLMTimer with the ids of the form
   * or of all simultaneous forms.
   */
  public boolean recordTrace = false;

  /**
   * True while the last-observations panel is open; onBackPressed then only closes the panel.
   */
  public boolean listShown;
  /**
   * When set and no form is open, the home button returns to the current observation instead of
   * leaving the screen.
   */
  public boolean lastMineWasShown = false;
  public boolean paused = true;
  /**
   * onCreate resets this to false; onResume and onMapReady read it to derive gpsActive.
   */
  public boolean locationAvailable = false;
  public boolean mapLoaded = false;
  /**
   * When true, onStart requests no location updates, onPause pushes no stored position, and the
   * map menu with search is offered.
   */
  public boolean previousObservation;
  public boolean isUpdate = false;
  /**
   * Always recomputed as formId != 0. It drives menu choice, home and back handling, button
   * visibility and the form-observation layer.
   */
  public boolean hasForm = false;
  /**
   * With a form, a true value skips the form menu in onCreateOptionsMenu. onResume derives it from
   * the form's time_stop or sets it for delayed form sources.
   */
  public boolean hasTimeStop = false;
  public boolean squareActive = false;
  public boolean hasProtocolData = false;
  /**
   * When set, the form id expands into the set returned by ObservationUtils.getSimultaneousForms.
   * That set is used for protocol data, trace ids, the observation query and the form switch in
   * onSaveLocation.
   */
  public boolean isSimultaneousForm = false;
  /**
   * Set just before location updates are requested and cleared when they are removed.
   * startLocationUpdates uses it to avoid a second registration, and onStop and start-mode fixes
   * use it to remove updates only once.
   */
  public boolean locationUpdating = false;
  public boolean defaultGeolocationActive = true;
  public boolean showObsForm = false;
  public boolean formOnPreviousObs = false;
  public boolean atlasActive = false;
  public boolean searchActive = false;
  /**
   * Sent with the next position as onGeolocationChange's centring flag, then cleared: set for the
   * page's first centring, in "start" mode, after a layer reload and after the recentre button
   * (pendingResume).
   */
  public boolean atlasEnabled = true;
  /**
   * locationChanged clears this on the next fix, after copying it into atlasEnabled.
   */
  public boolean pendingResume = false;

  /**
   * Default map id from preferences. atlasActive is set when ObservationUtils.isSpecialTaxoGroup
   * accepts it.
   */
  public int atlasSetting;
  /**
   * Taken from the project, then replaced by a positive protocol time_notification. When positive,
   * onCreate runs a ProgressCounter of minutes × 60000 ms, e.g. 20 gives 1200000.
   */
  public int timeNotificationMinutes = 0;

  /**
   * Preference preference_key_gps_display, default "continu". "continu_fast" shortens the update
   * interval to 2 s and "start" keeps only one fix. onPause, onResume and onNewIntent read it
   * again, so a changed setting takes effect without recreating the activity.
   */
  public String gpsDisplayMode;
  /**
   * Id of the last used shortcut group, "1" when none is found. pushObservationsToMap passes it to
   * ObservationUtils.getShortcuts.
   */
  public String defaultProtocolIdText = "1";
  /**
   * The protocol's radius_json node serialized to text; it stays empty when the node is absent.
   */
  public String radiusJson = "";
  /**
   * subplaceLat and subplaceLon hold the protocol's own place when it is a subplace.
   * subplaceCoords collects every other subplace as lat;lon pairs joined by "/", e.g.
   * 46.1;7.2/46.3;7.4.
   */
  public String subplaceLat = "";
  public String subplaceLon = "";
  public String subplaceCoords = "";
  /**
   * place_type of the place matching the protocol, set in loadProtocolGeometry.
   */
  public String placeType = "";

  public SharedPreferences preferences;
  public LocationClient locationClient;
  public LocationRequest locationRequest;
  public IndexedValueListener locationCallback;
  public Intent intent;

  /**
   * Maps a site's universal id to the geometry text of the protocol place when that place is not a
   * subplace. onCreate replaces it with an empty map before scanning forms.
   */
  public HashMap placeGeometriesMap = new HashMap<>();

  public WebView webView;
  public ImageButton deleteButton;
  public ProgressDialog progressDialog;
  public PermissionRequester permissionHelper;
  public Toolbar toolbar;
  public Menu menu;
  public MapListAdapter observationAdapter;
  /**
   * Built in onCreate only when timeNotificationMinutes is positive, so it is null otherwise;
   * onPause checks for that.
   */
  public ProgressCounter progressTracker;

  public final ErrorReporter logger = ErrorReporter.getInstance();
  public Bundle extras;
  public PlaybackFragment playbackFragment;
  public ShortcutManager formObservationHelper;
  /**
   * Positive mobile_display_extended_data value from the protocol; it stays 0 when the value is
   * absent or not positive.
   */
  public int extendedDataLevel = 0;

  /**
   * Attached to the SearchView only when onCreateOptionsMenu inflates the map menu.
   */
  public final MapQueryListener searchListener = new MapQueryListener(this);


  /**
   * Switches the screen back from another observation to the current one: the id saved under
   * ORIGINAL_OBSERVATION_ID becomes OBSERVATION_ID again and that key is removed. For a
   * simultaneous form, the observation's form may differ from formId, so it is looked up and, when
   * different, written to formId, last_id_form and FORM_ID. Kind 6 is posted to the UI thread at
   * the end either way.
   */
  public final void unselectOtherObservation(String idSpecies) {
    if (isSimultaneousForm) {
      runOnUiThread(new MapActivityUiRunnable(this, 4));
    }
    isUpdate = false;
    // Bundle.getLong returns 0 for a missing key, so an absent ORIGINAL_OBSERVATION_ID sets the
    // observation id to 0.
    extras.putLong("OBSERVATION_ID", extras.getLong("ORIGINAL_OBSERVATION_ID"));
    extras.remove("ORIGINAL_OBSERVATION_ID");
    extras.putBoolean("IS_UPDATE", false);
    observationId = extras.getLong("OBSERVATION_ID");

    if (isSimultaneousForm) {
      try {
        // The finally block releases the session whether the lookup succeeds or throws.
        DaoSession daoSession = DaoSessionHelper.openSession(this, false);
        Observation observation = daoSession.getObservationDao().load(observationId);
        FormDao formDao = daoSession.getFormDao();
        QueryBuilder formQueryBuilder = formDao.queryBuilder();
        formQueryBuilder.where(FormDao.Properties.Id_form.eq(observation.getId_form()));
        // greenDAO's unique() gives null when no row matches; the next line then throws, and the
        // catch logs and records the exception.
        Form currentForm = (Form) formQueryBuilder.unique();
        // only if form is different we need to set it
        if (formId != currentForm.getId()) {
          formId = currentForm.getId();
          SharedPreferences.Editor editor = preferences.edit();
          editor.putLong("last_id_form", currentForm.getId());
          editor.apply();
          extras.putLong("FORM_ID", currentForm.getId());
        }
      } catch (Exception e) {
        AppLog.error("Drareren", "Error onOtherObservationUnSelected:" + e.getMessage());
        logger.recordException(e);
      } finally {
        DaoSessionHelper.release();
      }

    }
    runOnUiThread(new MapActivityUiRunnable(this, 6));
  }

  /**
   * Sets up the screen in a fixed order. Extras and the database come first, because the home
   * button, trace service and menu depend on hasForm. Then the WebView and its JavaScript bridge,
   * the location request and permission helper, the map layers, and finally the buttons and the
   * panel views.
   */
  @Override
  public final void onCreate(Bundle bundle) {
    // These are reset before super.onCreate, so a new instance starts with no ready map and no
    // fix.
    gpsActive = false;
    locationAvailable = false;
    mapLoaded = false;

    super.onCreate(bundle);
    AppLog.info("Drareren", "MapActivity onCreate");
    setContentView(R.layout.activity_map);
    Toolbar toolbar = findViewById(R.id.tool_bar);
    this.toolbar = toolbar;
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(R.string.map_title);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    gpsDisplayMode = preferences.getString("preference_key_gps_display", "continu");

    playbackFragment =
        (PlaybackFragment)
            getSupportFragmentManager().findFragmentById(R.id.plaback_place_holder);

    long localisationTime = preferences.getLong("last_localisation_time", Long.parseLong("0"));
    Date now = new Date();
    long diff = now.getTime() - localisationTime;
    // A stored position younger than five minutes is reused
    if (diff < 300000L) {
      // E.g. a fix stored 120000 ms ago (under 300000) is restored here. One stored 400000 ms ago
      // leaves 0, 0 and accuracy 1000.
      lastLongitude = Double.parseDouble(preferences.getString("last_longitude", "0"));
      lastLatitude = Double.parseDouble(preferences.getString("last_latitude", "0"));
      // Float.MAX_VALUE is used only when coordinates were stored without an accuracy.
      lastAccuracy = preferences.getFloat("last_accuracy", Float.MAX_VALUE);
    }

    intent = getIntent();
    extras = getIntent().getExtras();
    showObsButton = findViewById(R.id.map_button_show_obs);
    boolean clearWebViewCache = false;
    DaoSession daoSession = null;
    //Remove the home button from the action bar if a form, with real data, was filled in
    boolean displayHome = true;
    // Without extras, every form flag keeps its default, so the screen acts as a form-less map,
    // and only an error report is recorded.
    if (extras != null) {
      observationId = extras.getLong("OBSERVATION_ID");
      isUpdate = extras.getBoolean("IS_UPDATE", false);
      previousObservation = extras.getBoolean("IS_PREVIOUS_OBSERVATION", false);
      delayedFormUpdate = extras.getBoolean("DELAYED_FORM_IS_UPDATE", false);
      clearWebViewCache = extras.getBoolean("clear_cache_debug", false);
      formId = extras.getLong("FORM_ID", Long.valueOf(DEFAULT_ZERO));
      hasTimeStop = extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP", false);
      verifTimestamp = extras.getLong("EXTRA_TIMESTAMP_VERIF", Long.valueOf(DEFAULT_ZERO));
      recordTrace = extras.getBoolean("EXTRA_FORM_RECORD_TRACE", false);
      isSimultaneousForm = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
      simultaneousProtocolName = extras.getString("EXTRA_PROTOCOL_IS_SIMULTANEOUS_NAME", "");
      //Take action only if there is a form
      hasForm = formId != DEFAULT_ZERO;
      formOnPreviousObs = hasForm && previousObservation;
      try {
        daoSession = DaoSessionHelper.openSession(this, false);
        // loadProject runs before the forms loop, so the project's notification time is already
        // set. loadProtocolPlaybacks, called earlier in the same loop iteration than the timer
        // check, can raise it with a positive protocol value.
        loadProject(daoSession);
        FormDao formDao = daoSession.getFormDao();
        ObservationDao observationDao = daoSession.getObservationDao();
        formObservationHelper = new ShortcutManager(1);

        ArrayList formsList = new ArrayList<>();
        ArrayList taxoGroupsList = new ArrayList<>();

        // A simultaneous form expands to the form ids from getSimultaneousForms; otherwise the
        // list holds formId alone.
        if (isSimultaneousForm) {
          formsList.addAll(ObservationUtils.getSimultaneousForms(formId, this).values());
        } else {
          formsList.add(formId);
        }

        placeGeometriesMap = new HashMap<>();

        for (Iterator formsIterator = formsList.iterator(); formsIterator.hasNext(); ) {
          Long idForm = (Long) formsIterator.next();
          Form form = formDao.load(idForm);
          // Only forms with non-empty protocol_data load geometry and playbacks. hasProtocolData
          // turns true as soon as one form in the list has such data.
          if (form != null
              && form.getProtocol_data() != null
              && !form.getProtocol_data().isEmpty()) {
            hasProtocolData = true;
            loadProtocolGeometry(daoSession, form.getProtocol_data());
            loadProtocolPlaybacks(daoSession, form.getProtocol_data());
          }
          if (form != null) {
            taxoGroupsList.add(form.getId_taxo_group());
            // The check runs inside the loop. Once the field is positive, every later form also
            // builds a ProgressCounter, and progressTracker keeps the last one built.
            if (timeNotificationMinutes > 0) {
              long timeNotificationMilli = timeNotificationMinutes * 60000;
              ObservationUtils.runDelayed(this, 300L, true, timeNotificationMilli);
              LinearLayout linearLayout = findViewById(R.id.time_notification_viewer);
              ProgressBar progressBar = findViewById(R.id.progressBar);
              TextView textView = findViewById(R.id.progressBarText);
              TextView goalTextView = findViewById(R.id.progressBarGoalText);
              ImageView counterButton = findViewById(R.id.progressTimePause);
              progressTracker = new ProgressCounter(
                  linearLayout,
                  progressBar,
                  timeNotificationMilli,
                  this,
                  textView,
                  goalTextView,
                  counterButton,
                  form.getId_form());
              progressTracker.restoreCounter();
            }
            if (form != null) {
              QueryBuilder qb = observationDao.queryBuilder();
              qb.where(
                  ObservationDao.Properties.Id_form.eq(form.getId_form()),
                  ObservationDao.Properties.Form_ready.eq(true));
              // One form-ready observation for this form is enough to clear displayHome, which
              // hides the up button set after this block.
              long nFormObservations = qb.count();
              if (nFormObservations > 0) {
                displayHome = false;
              }
            }
          }
        }

        // 0 is appended after the forms' taxo groups before the shortcut groups are fetched.
        taxoGroupsList.add(0L);
        ArrayList groupNames = new ArrayList();
        // Check for default protocol id in user preferences
        String protocolName = "";
        // Only the first field protocol listed for formId names the group. With none, protocolName
        // stays empty and no group name is passed.
        List protocolList = ObservationSaver.listFieldProtocols(this, formId);
        if (!protocolList.isEmpty()) {
          FieldProtocol protocol = (FieldProtocol) protocolList.get(0);
          protocolName = protocol.getProtocol_name();
        }
        if (!protocolName.equals("")) {
          groupNames.add(protocolName);
        }
        ArrayList groups = formObservationHelper.getShortcutGroups(taxoGroupsList, this, false, groupNames);
        // A group found among the fetched ones replaces the default "1" with its id.
        ShortcutGroup group = formObservationHelper.findLastUsedGroup(preferences, groups, protocolName);
        if (group != null) {
          defaultProtocolIdText = group.id;
        }

      } catch (Exception e) {
        AppLog.error("Drareren", "MapActivity onCreate : " + e.getMessage());
      } finally {
        DaoSessionHelper.release();
      }
    } else {
      AppLog.error("Drareren", "MapActivity onCreate extras is null");
      logger.addInfo("MapActivity onCreate", "extras is null");
      logger.recordException(new Exception());
    }

    // The up button shows when there is no form, or when none of the loaded forms has a form-ready
    // observation.
    getSupportActionBar().setDisplayHomeAsUpEnabled(!hasForm || displayHome);
    getSupportActionBar().setDisplayShowHomeEnabled(!hasForm || displayHome);

    // The special-website check runs only for forms on previous observations; squareName is looked
    // up only when the check passes.
    if (formOnPreviousObs) {
      squareActive = ObservationUtils.isSpecialWebsite(this);
    }
    if (squareActive) squareName = findViewById(R.id.square_name);

    if (hasForm) {
      formIdentifier = ObservationUtils.getFormIdStr(this, formId);
    }

    // The trace service receives all extras plus EXTRA_SERVICE_ID_FORM as a primitive long[]. The
    // Long values are unboxed one by one, so forms {12, 15} become new long[]{12, 15}, in the
    // map's value order.
    if (hasForm && recordTrace) {
      Context c = getApplicationContext();
      Intent traceIntent = new Intent(c, TraceServiceLMTimer.class);
      traceIntent.putExtras(extras);
      long[] ids;
      if (isSimultaneousForm) {
        HashMap map = ObservationUtils.getSimultaneousForms(formId, this);

        Long[] tempIds = (Long[]) map.values().toArray(new Long[map.size()]);
        ids = new long[tempIds.length];
        for (int i = 0; i < tempIds.length; i++) {
          ids[i] = tempIds[i];
        }
      } else {
        ids = new long[]{formId};
      }
      traceIntent.putExtra("EXTRA_SERVICE_ID_FORM", ids);
      startService(traceIntent);
    }

    webView = findViewById(R.id.map_webview);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    PageFinishedClient pageFinishedClient = new PageFinishedClient(this, webView);
    String cachePath = getApplicationContext().getCacheDir().getAbsolutePath();
    ObservationUtils.setupWebView(this, webView, pageFinishedClient, clearWebViewCache);
    // The bridge is registered under the name DRAREREN before loadUrl; a WebView injects added
    // interfaces only into pages loaded afterwards.
    webView.addJavascriptInterface(new JsViewInterface(this, 1), "DRAREREN");
    runOnUiThread(new MapActivityUiRunnable(this, 12));
    webView.loadUrl("file:///android_asset/www/map_view.html");

    locationCallback = new IndexedValueListener(this, 2);
    locationRequest = LocationRequest.create();
    // Fixes come every 10 s by default and every 2 s in continu_fast mode. The fastest accepted
    // interval is 2 s in both cases.
    int updateInterval = 10000;
    if (gpsDisplayMode.equals("continu_fast")) {
      updateInterval = 2000;
    }
    locationRequest.setInterval(updateInterval);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.setFastestInterval(2000L);
    // An existing locationClient is kept; a new one is built only when the field is null.
    if (null == locationClient) {
      locationClient = new LocationClient(this);
    }
    String[] permissionNeeded = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,};
    // checkAndRequest on this helper takes request codes such as 304, and
    // onRequestPermissionsResult handles them.
    permissionHelper = new PermissionRequester(this, R.string.home_permission_ask_position_title, R.string.map_permission_ask_position_message, permissionNeeded, "display_permission_dialog_location");

    atlasSetting = ObservationUtils.getDefaultMapId(preferences);
    layerNames = new ArrayList();
    layerIds = new ArrayList();

    if (ObservationUtils.isSpecialTaxoGroup((long) atlasSetting)) {
      atlasActive = true;
    }

    // Only IllegalStateException is caught here. The layer lists keep the rows added before it was
    // thrown, and the names and ids stay aligned.
    try {
      daoSession = DaoSessionHelper.openSession(this, false);
      List results = daoSession.getMapLayersDao().loadAll();
      Iterator entries = results.iterator();
      while (entries.hasNext()) {
        MapLayers entry = (MapLayers) entries.next();
        layerNames.add(entry.getName());
        layerIds.add(entry.getId());
      }
    } catch (IllegalStateException e) {
      AppLog.error("Drareren", "Error MapActivity loading map layers:" + e.getMessage());
    } finally {
      DaoSessionHelper.release();
    }

    mapLayerButton = findViewById(R.id.mapLayerChange);
    showObsButton = findViewById(R.id.map_button_show_obs);
    // All map buttons share MapClickListener and are told apart by the kind number given with this
    // activity.
    mapLayerButton.setOnClickListener(new MapClickListener(this, 6));
    geolocButton = findViewById(R.id.map_button_geoloc);
    geolocButton.setOnClickListener(new MapClickListener(this, 0));
    Button vpResizeButton = findViewById(R.id.map_button_next);
    vpResizeButton.setOnClickListener(new MapClickListener(this, 1));
    // Only previous observations warn when offline.
    if (previousObservation && !ObservationUtils.isNetworkConnected(this)) {
      DialogHelper.show(this, getString(R.string.map_network_unavailable), DialogStyle.WARNING);
    }
    gpsAccuracyText = findViewById(R.id.distance_textview_gps_accuracy);
    gpsAccuracyText.setTextColor(ContextCompat.getColor(this, R.color.gray));
    // In "start" mode the accuracy text says GPS is disabled from the outset; other modes show it
    // as searching.
    if (gpsDisplayMode.equals("start")) {
      gpsAccuracyText.setText(getText(R.string.distance_gps_disabled));
    } else {
      gpsAccuracyText.setText(getText(R.string.distance_gps_searching));
    }
    lastMineContainer = findViewById(R.id.last_mine_container);
    lastMineList = findViewById(R.id.last_mine_observations);
    listShown = false;
    emptyLayout = findViewById(R.id.last_mine_observations_empty);
    findViewById(R.id.header_last_obs_close).setOnClickListener(new MapClickListener(this, 2));
    ImageButton lastMineListButton = findViewById(R.id.map_button_list);
    lastMineList.setOnItemClickListener(new ObservationItemClickListener(this, 0));
    // The last-observations button is removed for forms on previous observations and for
    // simultaneous forms; otherwise it gets click kind 3.
    if (formOnPreviousObs || isSimultaneousForm) {
      lastMineListButton.setVisibility(View.GONE);
    } else {
      lastMineListButton.setOnClickListener(new MapClickListener(this, 3));
    }
    // The show-observations button exists only while entering a new form, not for updates or
    // form-less maps.
    if (hasForm && !isUpdate) {
      showObsButton.setOnClickListener(new MapClickListener(this, 4));
    } else {
      showObsButton.setVisibility(View.GONE);
    }
    // The subtitle is the simultaneous protocol name, or siteCode set by loadProtocolPlaybacks.
    // Null or empty values leave no subtitle.
    if (hasProtocolData) {
      String siteDetails = "";
      if (isSimultaneousForm) {
        siteDetails = simultaneousProtocolName;
      } else {
        siteDetails = siteCode;
      }
      if (siteDetails == null) {
        siteDetails = "";
      }
      if (!siteDetails.equals("")) {
        getSupportActionBar().setSubtitle(siteDetails);
      }
    }
    deleteButton = findViewById(R.id.map_button_del);
    deleteButton.setOnClickListener(new MapClickListener(this, 5));
  }

  /**
   * Builds one of two menus: the form menu from FormMenuBuilder when a form without time stop is
   * open, or else the map menu with search for previous observations or "start" mode. In any other
   * case nothing is inflated. The menu is kept in the menu field either way, and true is returned
   * so it is shown.
   */
  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    AppLog.info("Drareren", "MapActivity onCreateOptionsMenu");
    if (hasForm && !hasTimeStop) {
      getMenuInflater().inflate(R.menu.activity_using_form, menu);
      FormMenuBuilder formMenuBuilder = new FormMenuBuilder(formId, this, observationId, isUpdate, isSimultaneousForm);
      formMenuBuilder.build(menu);

    } else if (previousObservation || gpsDisplayMode.equals("start")) {
      getMenuInflater().inflate(R.menu.activity_map, menu);
      SearchView searchView =
          (SearchView) menu.findItem(R.id.action_search).getActionView();
      searchView.setOnQueryTextListener(searchListener);
    }
    this.menu = menu;
    return true;
  }

  /**
   * Posts UI kind 5 and starts a CleanupTask before the superclass tears the activity down.
   */
  @Override
  public final void onDestroy() {
    AppLog.info("Drareren", "MapActivity onDestroy");
    runOnUiThread(new MapActivityUiRunnable(this, 5));
    new CleanupTask(this, 0).execute();
    super.onDestroy();
  }

  /**
   * Handles a new intent on the same instance. It reloads ids and flags from the new extras,
   * recounts observations, and shows a confirmation when IS_OBSERVATION_CREATED is set.
   * isSimultaneousForm, recordTrace and project values keep what onCreate set. setIntent makes
   * later getIntent calls return this intent.
   */
  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    gpsDisplayMode = preferences.getString("preference_key_gps_display", "continu");
    extras = intent.getExtras();
    boolean displayHome = true;
    AppLog.info("Drareren", "MapActivity onNewIntent");
    if (extras != null) {
      AppLog.info("Drareren", "MapActivity onNewIntent, extras: " + extras.toString());
      observationId = extras.getLong("OBSERVATION_ID");
      isUpdate = extras.getBoolean("IS_UPDATE", false);
      previousObservation = extras.getBoolean("IS_PREVIOUS_OBSERVATION", false);
      delayedFormUpdate = extras.getBoolean("DELAYED_FORM_IS_UPDATE", false);
      formId = extras.getLong("FORM_ID", Long.valueOf(DEFAULT_ZERO));
      hasForm = formId != 0;
      hasTimeStop = extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP", false);
      verifTimestamp = extras.getLong("EXTRA_TIMESTAMP_VERIF", Long.valueOf(DEFAULT_ZERO));

      if (hasForm) {
        formIdentifier = ObservationUtils.getFormIdStr(this, formId);
      }
      int formObservationsToBeValidatedCount = 0;
      int globalObservationsCount = 0;
      try {
        DaoSession daoSession = DaoSessionHelper.openSession(this, false);
        ObservationDao observationDao = daoSession.getObservationDao();
        QueryBuilder queryFinishedBuilder = observationDao.queryBuilder();
        queryFinishedBuilder.where(ObservationDao.Properties.Finished.eq(true));
        // Counts every finished observation by loading the full list and taking its size.
        globalObservationsCount = queryFinishedBuilder.list().size();
        if (hasForm) {
          FormDao formDao = daoSession.getFormDao();
          // When the form is not found, the following call throws; the exception is recorded and
          // the form count stays 0.
          Form currentForm = (Form) formDao.load(formId);
          QueryBuilder qb = observationDao.queryBuilder();
          // Form observations count only when they are form-ready and have a species id other than
          // 0.
          qb.where(
              ObservationDao.Properties.Id_form.eq(currentForm.getId_form()),
              ObservationDao.Properties.Form_ready.eq(true),
              ObservationDao.Properties.Id_specie.notEq(0));

          long nFormObservations = qb.count();
          // E.g. 40 finished and 3 form-ready observations give a global count of 43 and a form
          // count of 3. The form dialog then starts with "43 ".
          formObservationsToBeValidatedCount += nFormObservations;
          globalObservationsCount += formObservationsToBeValidatedCount;
          if (nFormObservations > 0) {
            displayHome = false;
          }
        }
      } catch (Exception e) {
        logger.recordException(e);
      } finally {
        DaoSessionHelper.release();
      }
      if (extras.getBoolean("IS_OBSERVATION_CREATED")) {
        if (hasForm) {
          DialogHelper.show(this, "" + globalObservationsCount + " " + String.format(getString(R.string.plus_observation_form_confirmed), formObservationsToBeValidatedCount), DialogStyle.INFO);
        } else {
          DialogHelper.show(this, getString(R.string.plus_observation_confirmed) + " (" + globalObservationsCount + ")", DialogStyle.INFO);
        }
      }

    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(!hasForm || displayHome);
    getSupportActionBar().setDisplayShowHomeEnabled(!hasForm || displayHome);
    setIntent(intent);
  }

  /**
   * Only the home item is handled here. Afterwards every item goes to the superclass, except the
   * branch that deletes a previous-observation form, which returns true at once.
   */
  @Override
  public final boolean onOptionsItemSelected(MenuItem menuItem) {
    if (menuItem.getItemId() == android.R.id.home) {
      if (hasForm) {
        // With a form: an update unselects the observation on the map and shows the form
        // observations again; a new entry asks to confirm leaving; a form on previous observations
        // that is neither an update nor a delayed update is deleted and the user is sent home.
        if (!formOnPreviousObs || isUpdate || delayedFormUpdate) {
          if (isUpdate) {
            webView.loadUrl("javascript: unselectObsOnMap(" + observationId + ");");
            showFormObservations();
            lastMineWasShown = false;
          } else {
            FormNavigator.confirmExitForm(this, observationId, formId, hasForm, isUpdate, previousObservation);
          }
        } else {
          FormNavigator.deleteCurrentForm(this, formId);
          FormNavigator.goToHome(this);
          return true;
        }
      } else if (lastMineWasShown) {
        unselectOtherObservation(String.valueOf(observationId));
        webView.loadUrl("javascript: clearFormObservationsLayer();");
        webView.loadUrl("javascript: setPinCircleVisibility('hidden')");

        lastMineWasShown = false;
      } else if (previousObservation) {
        if (isUpdate) {
          finish();
        } else {
          confirmDialog =
              new AlertDialog.Builder(this)
                  .setTitle(R.string.home_confirmation)
                  .setMessage(R.string.home_areyousure)
                  .setPositiveButton(android.R.string.ok, new ClickHandler(this, 9))
                  .setNegativeButton(R.string.cancel, null)
                  .create();
          confirmDialog.show();
        }
      } else {
        // A live observation without a form is deleted before going home.
        FormNavigator.deleteCurrentObservation(this, observationId);
        FormNavigator.goToHome(this);
      }
    }
    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * For live observations with an active page, pushes the stored position to the page with
   * accuracy 0. The fallback order is last_longitude/last_latitude, then
   * user_longitude/user_latitude, then 7.0/46.0. In "start" mode the accuracy text is reset to the
   * disabled state.
   */
  @Override
  public final void onPause() {
    AppLog.info("Drareren", "MapActivity onPause");
    paused = true;
    if (!previousObservation) {
      String defaultLon = preferences.getString("user_longitude", "7.0");
      String defaultLat = preferences.getString("user_latitude", "46.0");
      String longi = preferences.getString("last_longitude", defaultLon);
      String lati = preferences.getString("last_latitude", defaultLat);
      if (gpsActive) {
        webView.loadUrl("javascript: onGeolocationChange(" + longi + ", " + lati + ", 0, false, true, true);");
      }
      gpsDisplayMode = preferences.getString("preference_key_gps_display", "continu");
      if (gpsDisplayMode.equals("start")) {
        gpsAccuracyText = findViewById(R.id.distance_textview_gps_accuracy);
        gpsAccuracyText.setTextColor(ContextCompat.getColor(this, R.color.gray));
        gpsAccuracyText.setText(getText(R.string.distance_gps_disabled));
      }
    }

    // State 2 of the ProgressCounter stores its total and a finished value of -1 under keys ending
    // in its suffix. commit writes synchronously before the activity pauses.
    if (progressTracker != null && progressTracker.state == 2) {
      SharedPreferences.Editor editor = progressTracker.prefs.edit();
      String suffix = progressTracker.prefKeySuffix;
      editor.putLong("pref_progress_bar_counter_max_" + suffix, progressTracker.totalMillis);
      editor.putLong("pref_progress_bar_counter_finished_" + suffix, -1);
      editor.commit();
    }
    super.onPause();
  }

  /**
   * Treats the request as granted only when every result is PERMISSION_GRANTED; an empty results
   * array leaves granted true because the loop never runs. Codes 304, 305 and 306 start location
   * updates and 43423 shows the notification. The geolocation button then follows the outcome of
   * whichever request returned.
   */
  @Override
  public final void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    boolean granted = true;
    int i = grantResults.length;
    for (int j = 0; j < i; j++) {
      //All permissions must be granted to continue.
      granted &= grantResults[j] == PackageManager.PERMISSION_GRANTED;
    }
    if (requestCode == 304 && granted) {
      startLocationUpdates();
    }

    if (requestCode == 306 && granted) {
      startLocationUpdates();
    }
    if (requestCode == 305 && granted) {
      startLocationUpdates();
    }
    if (requestCode == 43423 && granted) {
      ObservationUtils.showNotification(this, extras);
    }

    if (granted) {
      geolocButton.setVisibility(View.VISIBLE);
    } else {
      geolocButton.setVisibility(View.GONE);
    }
  }

  /**
   * Reconciles the ids from the intent with the newest state in preferences, refreshes the
   * accuracy text, recomputes gpsActive, and then updates the page. The page updates are the
   * form-observation layer and kind 6 posts, and they happen only once gpsActive is true.
   */
  @Override
  public final void onResume() {
    super.onResume();
    AppLog.info("Drareren", "MapActivity onResume");

    // The notification permission is requested only for live form entries without time stop or
    // trace recording.
    if (hasForm && !previousObservation && !hasTimeStop && !recordTrace) {
      ObservationUtils.requestNotificationPermission(this, extras);
    }
    long extra_observationId = observationId;
    long extra_formId = formId;
    if (isUpdate) {
      // It is an update we can not conclude anything from comparing extra and sharedPref values
      AppLog.debug(
          "Drareren",
          "MapActivity checkExtra update - It is an update we can not conclude anything from comparing extra and sharedPref values");
    } else {
      long revised_last_id_observation = preferences.getLong("last_id_observation", Long.valueOf(DEFAULT_ZERO));
      long pref_formId = preferences.getLong("last_id_form", Long.valueOf(DEFAULT_ZERO));
      long pref_last_timestamp = preferences.getLong("last_timestamp", Long.valueOf(DEFAULT_ZERO));
      int pref_last_source = preferences.getInt("last_source", DEFAULT_ZERO);
      AppLog.info(
          "Drareren",
          "MapActivity checkExtra - extra_observationId:"
              + extra_observationId
              + ", extra_formId:"
              + extra_formId
              + ", pref_observationId:"
              + revised_last_id_observation
              + ", pref_formId:"
              + pref_formId
              + ", pref_last_timestamp:"
              + pref_last_timestamp
              + ", extra_timestamp_verif:"
              + verifTimestamp);
      // if preference timestamp is more recent than intent one, take care of it
      // an equal timestamp is interpreted as no recent state, the one in preferences is
      // deprecated
      if (pref_last_timestamp > verifTimestamp) {
        logger.addInfo(
            "MapActivity checkExtra pref_last_timestamp>extra_timestamp_verif REPLACING...",
            "pref_last_timestamp("
                + pref_last_timestamp
                + ") "
                + "is bigger than extra_timestamp_verif("
                + verifTimestamp
                + ")");
        // Looks through ChoiceMappings.prefix(6) for the first value whose zero-based form equals
        // last_source. matchedSource stays 0 when none matches, and the ids are then left
        // unchanged.
        int matchedSource = 0;
        for (int source : ChoiceMappings.prefix(6)) {
          if (pref_last_source == ChoiceMappings.toZeroBased(source)) {
            matchedSource = source;
            break;
          }
        }
        if (matchedSource != 0) {
          switch (ChoiceMappings.toZeroBased(matchedSource)) {
            // Observation sources (cases 0 and 1) need a stored observation id and no stored form.
            // Form sources need a stored form id, and case 2 also needs an observation id. A
            // mismatch is logged and changes nothing.
            case 0:
              {
                // MOBILE_LIVE
                if (pref_formId == 0 && revised_last_id_observation != 0) {
                  observationId = revised_last_id_observation;
                  formId = 0L;
                  previousObservation = false;
                  hasTimeStop = false;
                  verifTimestamp = pref_last_timestamp;
                } else {
                  AppLog.error(
                      "Drareren",
                      "MapActivity checkExtra ERROR MOBILE_LIVE"
                          + " but pref_observationId="
                          + revised_last_id_observation
                          + " and pref_formId="
                          + pref_formId);
                }
                break;
              }
            case 1:
              {
                // MOBILE_DELAYED
                if (pref_formId == 0 && revised_last_id_observation != 0) {
                  observationId = revised_last_id_observation;
                  formId = 0L;
                  previousObservation = true;
                  hasTimeStop = false;
                  verifTimestamp = pref_last_timestamp;
                } else {
                  AppLog.error(
                      "Drareren",
                      "MapActivity checkExtra ERROR MOBILE_DELAYED"
                          + " but pref_observationId="
                          + revised_last_id_observation
                          + " and pref_formId="
                          + pref_formId);
                }
                break;
              }
            case 2:
              {
                // MOBILE_FORM_LIVE
                if (pref_formId != 0 && revised_last_id_observation != 0) {
                  observationId = revised_last_id_observation;
                  formId = pref_formId;
                  previousObservation = false;
                  verifTimestamp = pref_last_timestamp;
                  try {
                    DaoSession daoSession = DaoSessionHelper.openSession(this, false);
                    FormDao formDao = daoSession.getFormDao();
                    Form form = formDao.load(formId);
                    // hasTimeStop is true only when the form's time_stop is set and above 0. If
                    // the form is missing, the exception leaves hasTimeStop as it was.
                    hasTimeStop = form.getTime_stop() != null && form.getTime_stop() > DEFAULT_ZERO;
                  } catch (Exception e) {
                    AppLog.error(
                        "Drareren",
                        "MapActivity checkExtra MOBILE_FORM_LIVE formId(" + formId + ")");
                    logger.recordException(e);
                  } finally {
                    DaoSessionHelper.release();
                  }
                } else {
                  AppLog.error(
                      "Drareren",
                      "MapActivity checkExtra ERROR MOBILE_FORM_LIVE"
                          + " but pref_observationId="
                          + revised_last_id_observation
                          + " and pref_formId="
                          + pref_formId);
                }
                break;
              }
            case 3:
              {
                // MOBILE_FORM_DELAYED
                if (pref_formId != 0) {
                  // The delayed-form source accepts a stored observation id of 0 and sets
                  // hasTimeStop without reading the form.
                  observationId = revised_last_id_observation;
                  formId = pref_formId;
                  previousObservation = true;
                  verifTimestamp = pref_last_timestamp;
                  hasTimeStop = true;
                } else {
                  AppLog.error(
                      "Drareren",
                      "MapActivity checkExtra ERROR MOBILE_FORM_DELAYED"
                          + " but pref_observationId="
                          + revised_last_id_observation
                          + " and pref_formId="
                          + pref_formId);
                }
                break;
              }
          }
          // These are recomputed after any switch case, since cases 0 and 1 force formId to 0 and
          // the form cases may set it.
          hasForm = formId != 0;
          formOnPreviousObs = hasForm && previousObservation;
        } else {
          AppLog.error("Drareren", "MapActivity checkExtra ERROR source is null");
        }
      }
    }
    // The accuracy text is hidden for previous observations only when device location is on and
    // the page is active.
    if (LocationManagerCompat.isLocationEnabled((LocationManager) getSystemService(LOCATION_SERVICE))) {
      boolean displayDistance = !previousObservation;
      if (gpsActive && !displayDistance) {
        gpsAccuracyText.setVisibility(View.GONE);
      }
    }
    gpsDisplayMode = preferences.getString("preference_key_gps_display", "continu");
    // Outside "start" mode the text shows "searching" again until the next fix arrives.
    if (!gpsDisplayMode.equals("start")) {
      gpsAccuracyText = findViewById(R.id.distance_textview_gps_accuracy);
      gpsAccuracyText.setTextColor(ContextCompat.getColor(this, R.color.gray));
      gpsAccuracyText.setText(getText(R.string.distance_gps_searching));
    }
    gpsActive = this.locationAvailable && this.mapLoaded;
    if (gpsActive) {
      runOnUiThread(new MapActivityUiRunnable(this, 3));
    }
    // Form observations are redrawn on resume only for new entries with an active page and
    // show_obs_form enabled (default true). Form-less maps clear the layer instead.
    if (gpsActive && !isUpdate) {
      if (hasForm) {
        showObsForm = preferences.getBoolean("show_obs_form", true);
        if (showObsForm) {
          showFormObservations();
        }
      } else {
        webView.loadUrl("javascript: clearFormObservationsLayer();");
      }
    }

    // Kind 6 is posted only when not returning from another observation (no
    // ORIGINAL_OBSERVATION_ID), not updating, and with an active page.
    if ((extras == null || !extras.containsKey("ORIGINAL_OBSERVATION_ID"))
        && !isUpdate
        && gpsActive) {
      runOnUiThread(new MapActivityUiRunnable(this, 6));
      runOnUiThread(new MapActivityUiRunnable(this, 6));
    }

    // Simultaneous forms hide the delete button except during updates.
    if (isSimultaneousForm && !isUpdate) {
      deleteButton.setVisibility(View.GONE);
    }
  }

  /**
   * Requests updates only outside "start" mode and only for live observations. When
   * checkAndRequest(304) returns false, nothing is requested here; a later grant reaches
   * onRequestPermissionsResult with code 304, which calls startLocationUpdates.
   */
  @Override
  public final void onStart() {
    super.onStart();
    AppLog.info("Drareren", "MapActivity onStart");
    if (!gpsDisplayMode.equals("start")) {
      if (!previousObservation && locationClient != null) {
        if (permissionHelper.checkAndRequest(304)) {
          try {
            locationUpdating = true;
            locationClient.requestLocationUpdates(
                locationRequest, locationCallback, Looper.getMainLooper());
          } catch (SecurityException e) {
            AppLog.error("Drareren", "locationRequestUpdates SecurityException e: " + e.getMessage());
          }
        }
      }
    }
  }

  @Override
  public final void onStop() {
    AppLog.info("Drareren", "MapActivity onStop");
    // Updates requested in onStart or startLocationUpdates are flagged and removed here.
    if (null != locationClient && locationUpdating) {
      locationClient.removeLocationUpdates(locationCallback);
      locationUpdating = false;
    }
    super.onStop();
  }

  /**
   * Fix handler of IndexedValueListener kind 2, as TwoPanelsMapFragment.locationChanged: the fix
   * becomes the last position (fields and prefs last_*), the accuracy is shown, and the page gets
   * it once it is loaded and ready (gpsActive). In "start" mode updates stop after one fix and the
   * "GPS disabled" state follows 30 s later.
   */
  public final void locationChanged(Location location) {
    lastLongitude = location.getLongitude();
    lastLatitude = location.getLatitude();
    lastAccuracy = location.getAccuracy();
    // The accuracy value is formatted with distanceFormat inside the localized template.
    gpsAccuracyText.setText(String.format(getString(R.string.distance_gps_accuracy), distanceFormat.format(lastAccuracy)));
    // Below 30 m shows green; 30 m or more shows red. So 12.0 is green and exactly 30.0 is red.
    gpsAccuracyText.setTextColor(ContextCompat.getColor(this, lastAccuracy < 30.0f ? R.color.holo_green_dark : R.color.holo_red_dark));
    SharedPreferences.Editor editor = preferences.edit();
    editor.putFloat("last_accuracy", lastAccuracy);
    editor.putString("last_latitude", String.valueOf(lastLatitude));
    editor.putString("last_longitude", String.valueOf(lastLongitude));
    // The time stored here lets a later onCreate reuse this fix for five minutes.
    editor.putLong("last_localisation_time", new Date().getTime());
    editor.apply();
    if (gpsDisplayMode.equals("start") || pendingResume) {
      atlasEnabled = true;
      pendingResume = false;
    }
    if (gpsActive) {
      // The position goes into a javascript: URL as plain numbers. atlasEnabled is sent once and
      // then cleared, so only the first fix after it was set carries the centring flag.
      webView.loadUrl("javascript: onGeolocationChange(" + lastLongitude + ", " + lastLatitude + ", " + lastAccuracy + ", " + atlasEnabled + ", true, false);");
      atlasEnabled = false;
    }
    if (gpsDisplayMode.equals("start") && locationUpdating) {
      locationClient.removeLocationUpdates(locationCallback);
      locationUpdating = false;
      new Handler(Looper.getMainLooper()).postDelayed(new MapActivityUiRunnable(this, 10), 30000);
    }
  }

  /**
   * Receives the chosen position. For a simultaneous form, the idForm key picks the matching form
   * from getSimultaneousForms; when that form differs from formId, the observation is moved to it
   * in the database and last_id_form and FORM_ID are updated first. Saving itself is left to
   * MapPositionUtils.saveMapPosition with the current flags, ids, extras and lastAccuracy.
   */
  public final void onSaveLocation(
      double latitude,
      double longitude,
      int accuracy,
      double mapLatitude,
      double mapLongitude,
      int obsAccuracy,
      String assignedPlace,
      String idForm) {
    lastMineWasShown = false;
    if (isSimultaneousForm) {
      Long idNewForm = (Long) ObservationUtils.getSimultaneousForms(formId, this)
          .get(idForm);
      if (formId != idNewForm) {
        formId = idNewForm;

        try {

          // A true flag is passed on the paths here that update rows: this one and
          // saveObservationPosition.
          DaoSession daoSession = DaoSessionHelper.openSession(this, true);
          FormDao formDao = daoSession.getFormDao();
          Form newForm = (Form) formDao.load(formId);
          ObservationDao observationDao = daoSession.getObservationDao();
          Observation observation = observationDao.load(
              observationId);
          observation.setId_form(newForm.getId_form());
          observation.update();

          SharedPreferences.Editor editor = preferences.edit();
          editor.putLong("last_id_form", newForm.getId());
          editor.apply();

          extras.putLong("FORM_ID", newForm.getId());

        } catch (Exception e) {
          logger.recordException(e);
        } finally {
          DaoSessionHelper.release();
        }
      }
    }
    MapPositionUtils.saveMapPosition(this, latitude, longitude, accuracy, mapLatitude, mapLongitude, obsAccuracy, assignedPlace, previousObservation, gpsDisplayMode, formOnPreviousObs, isUpdate, delayedFormUpdate, formId, observationId, extras, lastAccuracy);
  }

  /**
   * Reads the project only when EXTRA_PROJECT_ID is present; it is called from onCreate after
   * extras were checked for null. The row must match both universal id and website id. unique()
   * yields null when none matches, and the notification time, radius and count then stay as they
   * were.
   */
  public final void loadProject(DaoSession daoSession) {

    if (extras.containsKey("EXTRA_PROJECT_ID")) {
      projectIdUniversal = extras.getString("EXTRA_PROJECT_ID");
      projectWebsiteId = extras.getInt("PROJECT_ID_WEBSITE");

      QueryBuilder qbProject = daoSession.getProjectDao().queryBuilder();
      qbProject.where(
          ProjectDao.Properties.Id_universal.eq(projectIdUniversal),
          ProjectDao.Properties.Id_website.eq(projectWebsiteId));
      Project project = (Project) qbProject.unique();
      if (project != null) {
        timeNotificationMinutes = project.getProject_time_notification();
        projectRadius = project.getProject_radius();
        projectRadiusCount = project.getProject_radius_cnt();
      }
    }
  }

  /**
   * Drawing is handed to UI kind 8 on the UI thread, so callers may run off it.
   */
  public final void showFormObservations() {
    runOnUiThread(new MapActivityUiRunnable(this, 8));
  }

  /**
   * Builds one JSON object keyed by observation id and sends it to displayFormObservationsOnMap in
   * a single javascript: call. Each entry carries species, coordinates, a legend (shortcut,
   * quantity, atlas code, time), a short legend without time, the group colour, and is_other_obs =
   * 1 when the observation's form is in nestedFormsIdsList.
   */
  public final void pushObservationsToMap(
      ArrayList formObservationsList, ArrayList nestedFormsIdsList)
      throws JSONException {
    JSONObject obsJSONObject = new JSONObject();
    boolean displayAtlasCode = preferences.getBoolean("preference_key_two_panels_atlas", true);
    HashMap protocolNameFiledProtocolMap = ObservationUtils.getShortcuts(this, defaultProtocolIdText);

    for (Iterator obsIterator = formObservationsList.iterator();
        obsIterator.hasNext();
    ) {
      Observation obs = (Observation) obsIterator.next();
      String legend = "";
      String shortLegend = "";
      String shortcut = "";
      String groupColor = "";
      String quantity = "";
      String atlasCode = "";
      List<ObservationDetail> details = obs.getObservationDetail();
      // Without details, the quantity text depends on the estimation code. An exact or null code
      // gives "" for 1, "5x" for 5 and "∅" for 0. ESTIMATION gives "~5", MINIMUM "≥5", NO_VALUE
      // keeps "x", and any other code gives "".
      if (details.isEmpty()) {
        String estimationCode = obs.getEstimation_code();
        quantity = "x";
        if (estimationCode == null || obs.getEstimation_code().equals("EXACT_VALUE")) {
          int tempQ = obs.getQuantity();
          if (tempQ > 1) {
            quantity = "" + tempQ + quantity;
          } else {
            quantity = "";
          }
          if (tempQ == 0) {
            quantity = quantity + "\u2205";
          }
        } else if (!obs.getEstimation_code().equals("NO_VALUE")) {
          if (obs.getEstimation_code().equals("ESTIMATION")) {
            quantity = "~" + obs.getQuantity();
          } else if (obs.getEstimation_code().equals("MINIMUM")) {
            quantity = "\u2265" + obs.getQuantity();
          } else {
            quantity = "";
          }
        }

      } else {

        // firstDetail is cleared in the loop's update step, so only the first detail gets no "+".
        // E.g. two males then one female give 2♂+1♀.
        boolean firstDetail = true;
        String genderSymbol = "";
        for (Iterator detailsIterator = details.iterator();
            detailsIterator.hasNext();
            firstDetail = false) {
          ObservationDetail detail = (ObservationDetail) detailsIterator.next();

          if (detail.getGender().equals("M")) {
            genderSymbol = "\u2642";
          }
          if (detail.getGender().equals("F") || detail.getGender()
              .equals("FT")) {
            genderSymbol = "\u2640";
          }

          quantity = quantity + (firstDetail ? "" : "+") + detail.getQuantity() + genderSymbol;
        }
      }
      // An atlas code is shown only when it is set, differs from 0, and
      // preference_key_two_panels_atlas is on (default true).
      if (obs.getAtlas_code() != null && obs.getAtlas_code() != DEFAULT_ZERO && displayAtlasCode) {
        atlasCode = " (" + ObservationUtils.getAtlasDefinition(this, obs.getAtlas_code()) + ")";
      }
      long timestamp = obs.getObservated_at();
      boolean no_time = obs.getNo_time();
      DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
          DateFormat.SHORT, Locale.getDefault());
      DateFormat dateTimeFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM,
          Locale.getDefault());
      DateFormat dateTimeFormatTime = DateFormat.getTimeInstance(DateFormat.SHORT,
          Locale.getDefault());
      // Only the short time reaches the legend. With no_time set, the legend ends in a single
      // space.
      String dateTimeText = " " + (no_time ? "" : dateTimeFormatTime.format(new Date(timestamp)));
      Map specieDetails;
      // Shortcut details are cached in the same map by species id string, so getSpecieShortcut
      // runs at most once per species in a call.
      if (protocolNameFiledProtocolMap.containsKey(String.valueOf(obs.getId_specie()))) {
        specieDetails = (Map) protocolNameFiledProtocolMap.get(String.valueOf(obs.getId_specie()));
      } else {
        specieDetails = ObservationUtils.getSpecieShortcut(this, obs.getId_specie());
        protocolNameFiledProtocolMap.put(String.valueOf(obs.getId_specie()), specieDetails);
      }
      shortcut = (String) specieDetails.get("shortcut");
      shortcut = shortcut + " ";
      groupColor = (String) specieDetails.get("color");
      // E.g. shortcut "ABC", quantity "3x" and time "09:30" with no atlas code give "ABC 3x 09:30"
      // and the short legend "ABC 3x".
      legend = shortcut + quantity + atlasCode + dateTimeText;
      shortLegend = shortcut + quantity + atlasCode;
      // Add observations with shortcut
      obsJSONObject.put(
          obs.getId().toString(),
          new JSONObject()
              .put("id_species", obs.getId_specie())
              .put("lat", obs.getLatitude())
              .put("lon", obs.getLongitude())
              .put("legend", legend)
              .put("short_legend", shortLegend)
              .put("color", groupColor)
              .put(
                  "is_other_obs",
                  nestedFormsIdsList.contains(obs.getId_form()) ? 1 : 0));
    }
    webView.loadUrl("javascript: displayFormObservationsOnMap(" + obsJSONObject.toString() + ")");
  }

  /**
   * Loads finished observations plus the form-ready ones of the current form or forms, newest
   * first, into observations. With displayOrUpdate true it also fills the panel through
   * ObservationListBuilder and MapListAdapter, or shows the empty layout, hides the map buttons
   * and sets listShown. With false only the field is refreshed.
   */
  public final void loadLastObservations(boolean displayOrUpdate) {
    try {
      DaoSession daoSession = DaoSessionHelper.openSession(this, false);
      ObservationDao observationDao = daoSession.getObservationDao();
      FormDao formDao = daoSession.getFormDao();
      // This raw WHERE clause goes to queryRaw. Without a form, the id_form test compares against
      // an empty formIdentifier.
      String queryString = " where finished=1 OR (id_form=\"" + formIdentifier + "\" AND form_ready=1) ORDER BY observated_at desc";
      // Stays empty unless the form is simultaneous, and is then handed to the adapter along with
      // formIdentifier.
      ArrayList observationFormIds = new ArrayList();

      if (isSimultaneousForm) {
        HashMap formIdAndFormIdentifier = ObservationUtils.getSimultaneousForms(formId, this);
        Iterator iterator = formIdAndFormIdentifier.values().iterator();

        while (iterator.hasNext()) {

          Long idForm = (Long) iterator.next();
          Form form = formDao.load(idForm);
          observationFormIds.add(form.getId_form());

        }

        // For forms whose id_form values are F1 and F2, the clause becomes where finished=1 OR
        // (id_form in ("F1","F2") AND form_ready=1) ORDER BY observated_at desc.
        queryString = " where finished=1 OR (id_form in (";
        boolean firstDetail = true;
        for (Iterator iterator2 = observationFormIds.iterator();
            iterator2.hasNext();
            firstDetail = false) {
          String idSurvey = (String) iterator2.next();
          queryString = queryString + (firstDetail ? "" : ",") + "\"" + idSurvey + "\"";

        }
        queryString = queryString + ") AND form_ready=1) ORDER BY observated_at desc";
      }

      observations = observationDao.queryRaw(queryString);

      if (displayOrUpdate) {

        if (!observations.isEmpty()) {

          ObservationListBuilder observationListBuilder =
              new ObservationListBuilder(this, observations, DrawerSection.MINE, Long.parseLong("0"));
          observationListBuilder.showDateOnly = true;
          observationListBuilder.buildItems(daoSession);
          ArrayList observationListItems = observationListBuilder.items;

          // Keys and view ids pair by position: QUANTITY, SPECIE_NAME and DATETIME fill the three
          // text views in that order.
          String[] columnKeys =
              new String[]{
                  "QUANTITY",
                  "SPECIE_NAME",
                  "DATETIME"
              };
          int[] columnViews =
              new int[]{
                  R.id.home_textview_quantity,
                  R.id.home_textview_specie_name,
                  R.id.home_textview_datetime
              };
          observationAdapter =
              new MapListAdapter(
                  this, observationListItems, columnKeys, columnViews, formIdentifier, observationFormIds);
          lastMineList.setAdapter(observationAdapter);
          hideMapButtons();
          showObsButton.setVisibility(View.GONE);
          lastMineContainer.setVisibility(View.VISIBLE);
          lastMineList.setVisibility(View.VISIBLE);

        } else {

          hideMapButtons();
          showObsButton.setVisibility(View.GONE);
          lastMineContainer.setVisibility(View.VISIBLE);
          emptyLayout.setVisibility(View.VISIBLE);
        }
        listShown = true;
      }
    } catch (Exception e) {
      logger.recordException(e);
    } finally {
      DaoSessionHelper.release();
    }
  }

  /**
   * Back first closes the last-observations panel and brings the map buttons back. Otherwise, with
   * a form: an update unselects on the map; a new entry asks to confirm leaving; a form on
   * previous observations moves to the next form when it is a delayed update, or else just closes.
   * Without a form, a live observation is deleted before closing.
   */
  @Override
  public final void onBackPressed() {

    if (listShown) {

      lastMineContainer.setVisibility(View.GONE);
      showMapButtons();
      if (hasForm) {
        showObsButton.setVisibility(View.VISIBLE);
      }

      lastMineList.setVisibility(View.GONE);
      emptyLayout.setVisibility(View.GONE);
      listShown = false;

    } else if (hasForm) {

      if (!formOnPreviousObs || isUpdate) {
        if (isUpdate) {
          webView.loadUrl("javascript: unselectObsOnMap(" + observationId + ");");
        } else {
          FormNavigator.confirmExitForm(this, observationId, formId, hasForm, isUpdate, previousObservation);
        }
      } else {
        if (delayedFormUpdate) {
          FormNavigator.startNextFormActivity(this, observationId, extras);
        } else {
          finish();
        }
      }
    } else {
      if (!previousObservation) {
        FormNavigator.deleteCurrentObservation(this, observationId);
      }
      finish();
    }
  }

  /**
   * Marks the page ready and derives gpsActive from locationAvailable. Unlike onResume, form
   * observations are shown for new entries here whether or not a fix is available. Kind 1 is
   * posted for updates with an active page and kind 2 for the square display.
   */
  public final void onMapReady() {
    AppLog.info("Drareren", "MapActivity onMapReady");
    mapLoaded = true;
    this.gpsActive = this.locationAvailable;
    if (this.gpsActive) {
      runOnUiThread(new MapActivityUiRunnable(this, 3));
    }

    if (hasForm && !isUpdate) {
      showObsForm = preferences.getBoolean("show_obs_form", true);
      if (showObsForm) {
        showFormObservations();
      }
    }
    if (isUpdate && gpsActive) {
      runOnUiThread(new MapActivityUiRunnable(this, 1));
    }
    if (squareActive) {
      runOnUiThread(new MapActivityUiRunnable(this, 2));
    }
  }


  /**
   * Does nothing while updates are already running, when there is no client, or when permission is
   * missing. Several permission callbacks in a row therefore register the callback only once.
   */
  public final void startLocationUpdates() {

    if (!locationUpdating && null != locationClient && permissionHelper.isGranted()) {
      try {
        locationUpdating = true;
        locationClient.requestLocationUpdates(
            locationRequest, locationCallback, Looper.getMainLooper());
      } catch (SecurityException e) {
        AppLog.error("Drareren", "locationRequestUpdates SecurityException e: " + e.getMessage());
      }
    }
  }

  /**
   * Any returning activity with RESULT_OK rebuilds and shows the last-observations panel, whatever
   * the request code.
   */
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    AppLog.info("Drareren", "MapActivity onActivityResult");
    if (resultCode == RESULT_OK) {
      loadLastObservations(true);
    }
  }

  /**
   * The playback button is touched only when the fragment has items, and the show-observations
   * button only when a form is open.
   */
  public final void hideMapButtons() {

    mapLayerButton.setVisibility(View.GONE);
    if (hasForm) {
      showObsButton.setVisibility(View.GONE);
    }
    if (playbackFragment.hasItems) {
      playbackFragment.showPlaybackButton.setVisibility(View.GONE);
    }
  }

  public final void showMapButtons() {

    mapLayerButton.setVisibility(View.VISIBLE);
    if (hasForm) {
      showObsButton.setVisibility(View.VISIBLE);
    }
    if (playbackFragment.hasItems) {
      playbackFragment.showPlaybackButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Posts kind 0, then relaunches with the original intent and clear_cache_debug set to true. The
   * new onCreate passes that flag to setupWebView.
   */
  public final void restartActivity() {
    AppLog.info("Drareren", "MapActivity startAgain");
    runOnUiThread(new MapActivityUiRunnable(this, 0));
    intent.putExtra("clear_cache_debug", true);
    finish();
    startActivity(intent);
  }

  /**
   * Writes one position to both the Form and its Observation, then hands off to
   * FormNavigator.runOnUi. A non-empty isGpsOrOpen replaces the given coordinates with
   * last_longitude/last_latitude, then user_longitude/user_latitude, then 7.0/46.0. Outside
   * "start" mode the observation's GPS fields get the stored last position, or 0.0 when none was
   * stored. A failure while saving is logged and runOnUi still runs.
   */
  public final void saveObservationPosition(double defaultLat, double defaultLon, String isGpsOrOpen) {
    if (!isGpsOrOpen.equals("")) {
      String defaultLon0 = preferences.getString("user_longitude", "7.0");
      String defaultLat0 = preferences.getString("user_latitude", "46.0");
      defaultLon = Double.parseDouble(preferences.getString("last_longitude", defaultLon0));
      defaultLat = Double.parseDouble(preferences.getString("last_latitude", defaultLat0));
    }
    try {
      DaoSession daoSession = DaoSessionHelper.openSession(this, true);
      FormDao formDao = daoSession.getFormDao();
      Form form = (Form) formDao.load(formId);
      form.setLongitude(defaultLon);
      form.setLatitude(defaultLat);
      form.update();
      ObservationDao observationDao = daoSession.getObservationDao();
      Observation observation = (Observation) observationDao.load(observationId);
      observation.setLongitude(defaultLon);
      observation.setLatitude(defaultLat);
      if (!gpsDisplayMode.equals("start")) {
        String defaultLon0 = preferences.getString("last_longitude", "0.0");
        String defaultLat0 = preferences.getString("last_latitude", "0.0");
        observation.setGps_lon(Double.parseDouble(defaultLon0));
        observation.setGps_lat(Double.parseDouble(defaultLat0));
      }
      observation.setAccuracy(lastAccuracy);
      observation.update();
    } catch (Exception e) {
      AppLog.error("Drareren", "MapActivity saving obs on empty form error : " + e.getMessage());
    } finally {
      DaoSessionHelper.release();
    }
    long idObservation = this.observationId;
    String idProjectUniversal = this.projectIdUniversal;
    FormNavigator.runOnUi(projectWebsiteId, idObservation, this, isSimultaneousForm, idProjectUniversal);
  }

  /**
   * loadProtocolPlaybacks sets this to site_code, with " / local_site_code" appended when that
   * part is not empty, e.g. "A12 / 3". The initializer runs at construction, before onCreate calls
   * loadProtocolPlaybacks.
   */
  public String siteCode = "";

  /**
   * Parses the form's protocol_data, then finds the site by id_universal_protocol_site, taking the
   * lowest Square_number when several match. It walks that site's places. The place matching
   * id_universal_protocol_place sets placeType and either the subplace coordinates or a geometry
   * entry. Every other subplace is appended to subplaceCoords. A missing node or parse error is
   * only logged.
   */
  public final void loadProtocolGeometry(DaoSession daoSession, String protocolData) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      JsonNode rootNode = mapper.readTree(protocolData);
      JsonNode protocolNode = rootNode.get("protocol");
      String site_id_universal = protocolNode.get("id_universal_protocol_site").textValue();
      String place_id_universal = protocolNode.get("id_universal_protocol_place").textValue();
      SiteDao siteDao = daoSession.getSiteDao();
      QueryBuilder queryBuilder = siteDao.queryBuilder();
      queryBuilder.where(SiteDao.Properties.Id_universal.eq(site_id_universal));
      // Taken from the text accumulated so far, so when several simultaneous forms call this in
      // turn the "/" separator continues across calls.
      boolean firstPlace = subplaceCoords.isEmpty();
      queryBuilder.orderAsc(SiteDao.Properties.Square_number);
      List sites = queryBuilder.list();
      if (!sites.isEmpty()) {
        JsonNode sitesNode = mapper.readTree(((Site) sites.get(0)).getJson_data());

        JsonNode placesArray = sitesNode.get("places");
        for (int i = 0; i < placesArray.size(); i++) {
          if (placesArray.get(i).get("id_universal").textValue().equals(place_id_universal)) {
            placeType = placesArray.get(i).get("place_type").textValue();
            if (placeType.equals("subplace")) {
              subplaceLat = placesArray.get(i).get("lat").textValue();
              subplaceLon = placesArray.get(i).get("lon").textValue();
            } else {
              placeGeometriesMap.put(((Site) sites.get(0)).getId_universal(), placesArray.get(i).get("geometry").textValue());
            }
          } else {
            if (placesArray.get(i).get("place_type").textValue().equals("subplace")) {
              // E.g. after "46.1;7.2", a subplace at 46.3, 7.4 makes "46.1;7.2/46.3;7.4".
              subplaceCoords += (firstPlace ? "" : "/") + placesArray.get(i).get("lat").textValue() + ";" + placesArray.get(i).get("lon").textValue();
              firstPlace = false;
            }
          }
        }
      }
    } catch (Exception e) {
      AppLog.error("Drareren", "MapActivity setting protocol geometry ERROR : " + e.getMessage());
    }
  }

  /**
   * Reads protocol_name, id_website and the site codes from protocol_data, then takes the first
   * FieldProtocol matching website and name. From its json_data it loads the playback species into
   * the fragment, radius_json, and positive time_notification and mobile_display_extended_data
   * values. json_data is parsed again for each key.
   */
  public final void loadProtocolPlaybacks(DaoSession daoSession, String protocolData) {

    ObjectMapper mapper = new ObjectMapper();
    try {
      JsonNode rootNode = mapper.readTree(protocolData);
      JsonNode protocolNode = rootNode.get("protocol");
      String protocolName = protocolNode.get("protocol_name").textValue();
      // id_website is stored as text. A non-numeric value throws here, before siteCode is set, and
      // the catch below only logs it.
      Integer idWebsite = Integer.parseInt(protocolNode.get("id_website").textValue());
      siteCode = protocolNode.get("site_code").textValue();
      String localsiteCode = protocolNode.get("local_site_code").textValue();
      if (!localsiteCode.equals("")) {
        siteCode += " / " + localsiteCode;
      }
      FieldProtocolDao fieldProtocolDao = daoSession.getFieldProtocolDao();
      QueryBuilder queryBuilder = fieldProtocolDao.queryBuilder();
      queryBuilder.where(
          FieldProtocolDao.Properties.Id_website.eq(idWebsite),
          FieldProtocolDao.Properties.Protocol_name.eq(protocolName));
      List protocols = queryBuilder.list();
      if (!protocols.isEmpty()) {
        JsonNode playbackArray = mapper.readTree(((FieldProtocol) protocols.get(0)).getJson_data()).get("playback");
        // Only a non-empty playback array reaches the fragment, which makes hasItems matter for
        // the map buttons.
        if (playbackArray.size() > 0) {
          playbackFragment.loadSpecies(playbackArray, daoSession);
        }
        JsonNode radiusNode = mapper.readTree(((FieldProtocol) protocols.get(0)).getJson_data()).get("radius_json");
        if (radiusNode != null) {
          radiusJson = radiusNode.toString();
        }

        JsonNode timeNotificationNode = mapper.readTree(((FieldProtocol) protocols.get(0)).getJson_data()).get("time_notification");
        if (timeNotificationNode != null) {
          // Values of 0 or less keep the earlier setting: "0" leaves a project value of 15, while
          // "10" replaces it.
          int newTime = Integer.parseInt(timeNotificationNode.textValue());
          if (newTime > 0) {
            timeNotificationMinutes = newTime;
          }
        }


        JsonNode extendedDataNode = mapper.readTree(((FieldProtocol) protocols.get(0)).getJson_data()).get("mobile_display_extended_data");
        if (extendedDataNode != null) {
          // As with the notification time, only a positive level replaces the default of 0.
          int level = Integer.parseInt(extendedDataNode.textValue());
          if (level > 0) {
            extendedDataLevel = level;
          }
        }
      }
    } catch (Exception e) {
      AppLog.error("Drareren", "MapActivity fetching protocol playbacks ERROR : " + e.getMessage());
    }
  }


}
