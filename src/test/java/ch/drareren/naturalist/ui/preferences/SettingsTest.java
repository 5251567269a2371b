/*
 * Robolectric tests that drive the settings screens end to end against the stub server. setUp
 * resets the database helper and starts the stub. It then stores network and language preferences,
 * logs in and syncs, so each test begins with websites, species and keywords in place. Each test
 * builds PreferenceScreenActivity, fires a preference listener, follows started intents with next
 * and waits on background work with until. It then checks shared preferences, database rows,
 * dialogs or cache files. Sessions opened by count are released at once, and tearDown releases any
 * still held.
 */
package ch.drareren.naturalist.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.sync.DrarerenSync;
import app.sync.StubSetup;
import app.webview.MapDownloadJsInterface;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.stub.StubServer;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.LoginActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J24 to J28: the settings (species language, websites, group order, offline maps, about, disconnect). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private Application app;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    // Clears the static mInstance of OpenHelperWrapper.OpenHelper so this test does not reuse a
    // helper built for an earlier test's application.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // Started before the sync calls below. It returns the base address that the offline map test
    // gets again by calling it a second time.
    StubSetup.start(app);
    // Reports external storage as mounted for the screens that check it, such as the offline map
    // download screen.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A network check a moment ago found the connection good.
    prefs.edit().putLong("last_network_check_time", System.currentTimeMillis() + 3600000)
        .putBoolean("last_network_check_result", false).putString("preference_key_species_lang_1", "2").commit();
    // The assertTrue stops setUp if login fails, before any sync runs without an account. The
    // loads that follow give the two groups, the species and the keywords that the tests count.
    DrarerenSync sync = new DrarerenSync(app);
    assertTrue(sync.login("anna@example.org", "secret"));
    sync.loadWebsites(true);
    sync.syncSpeciesSelection();
    sync.refreshSpeciesKeywords();
  }

  @After
  public void tearDown() {
    // Sessions are reference counted. Releasing until openCount reaches zero undoes any session a
    // test or screen left open, so the next test starts with none.
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  /**
   * Polls done up to 3000 times and idles the main looper before each 10 ms sleep, so posted
   * callbacks and AsyncTask results get delivered; that caps the wait near 3000 × 10 ms = 30 s. A
   * final idle and assert make the test fail if the condition still does not hold.
   */
  private static void until(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(done.getAsBoolean());
  }

  /**
   * Casts the most recent dialog to the AndroidX AlertDialog, so a dialog of another class throws
   * ClassCastException here.
   */
  private static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * Reads the standard message view of the dialog; a dialog without one gives a null view and a
   * NullPointerException.
   */
  private static String message(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  /** A tap on an entry of the settings screen. */
  private static void click(PreferenceScreenActivity settings, String key) {
    // Calls the click listener directly instead of going through the list, so a preference without
    // a listener throws NullPointerException.
    Preference preference = settings.findPreference(key);
    preference.getOnPreferenceClickListener().onPreferenceClick(preference);
  }

  private static <T extends Activity> T next(Activity from, Class<T> expected) {
    // Takes, and so removes, the oldest queued start from `from` and checks that it targets
    // expected. It then builds that activity from the same intent so its extras reach it.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(expected.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(expected, intent).setup().get();
  }

  private PreferenceScreenActivity settings() {
    return Robolectric.buildActivity(PreferenceScreenActivity.class).setup().get();
  }

  /**
   * Returns the first column of the first row, so it suits COUNT queries. The session is released
   * right away to keep the open count balanced.
   */
  private int count(String sql) {
    Cursor cursor = DaoSessionHelper.openSession(app, false).getDatabase().rawQuery(sql, null);
    cursor.moveToFirst();
    int count = cursor.getInt(0);
    cursor.close();
    DaoSessionHelper.release();
    return count;
  }

  @Test
  public void speciesLanguageOfAGroupReindexesItsKeywords() throws Exception {
    PreferenceScreenActivity settings = settings();
    // The language screen fills its list later, hence the wait for the group-1 entry before it is
    // read.
    click(settings, "preference_key_species_lang");
    PreferenceSpecieLanguageActivity languages = next(settings, PreferenceSpecieLanguageActivity.class);
    until(() -> languages.findPreference("preference_key_species_lang_1") != null);
    ListPreference birds = (ListPreference) languages.findPreference("preference_key_species_lang_1");
    assertEquals("English", birds.getSummary());

    // Calls the change handler directly. Storing the value and rebuilding the keywords finish
    // later, so the test waits on the stored value.
    languages.onPreferenceChange(birds, "3");
    until(() -> "3".equals(birds.getValue()));
    assertEquals("French", birds.getSummary());
    // After the switch, group 1's keywords hold the French word and none of the earlier English
    // one.
    assertEquals(1, count("SELECT COUNT(*) FROM mb_keywords WHERE KEYWORD = 'corbeau' AND LANGU = 'fr'"));
    assertEquals(0, count("SELECT COUNT(*) FROM mb_keywords WHERE KEYWORD = 'raven'"));
    // The other group keeps its language.
    assertEquals(1, count("SELECT COUNT(*) FROM mb_keywords WHERE KEYWORD = 'deer'"));
  }

  @Test
  public void websitesPerGroupAreRefreshedChosenAndDisabled() throws Exception {
    PreferenceScreenActivity settings = settings();
    click(settings, "preference_key_website");
    // Accepting the dialog starts a website refresh that ends by opening the per-group site list
    // for a result, so the test waits for that start.
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    until(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
    PreferenceSpecieSiteActivity sites = next(settings, PreferenceSpecieSiteActivity.class);
    ListView rows = sites.getListView();
    // One row for each of the two groups loaded in setUp.
    assertEquals(2, rows.getAdapter().getCount());

    // Birds: the foreign website is chosen; its species are loaded.
    rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
    PreferenceSpeciesSiteSummaryActivity birds = next(sites, PreferenceSpeciesSiteSummaryActivity.class);
    assertEquals("https://www.local-birds.example/", ((TextView) birds.findViewById(R.id.preference_specie_site_summary_website)).getText().toString());
    // The website reference button shows a list dialog. Choosing entry 0 stores that website for
    // the group, marks its species used and finishes the screen with RESULT_OK.
    birds.findViewById(R.id.preference_specie_site_summary_website_ref).performClick();
    dialog().getListView().performItemClick(null, 0, 0);
    until(birds::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(birds).getResultCode());
    assertEquals("2", prefs.getString("taxo_website_1", ""));
    assertTrue(DaoSessionHelper.openSession(app, false).getSpecieDao().load(4L).getIs_used());
    DaoSessionHelper.release();

    // Mammals: disabled.
    rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
    PreferenceSpeciesSiteSummaryActivity mammals = next(sites, PreferenceSpeciesSiteSummaryActivity.class);
    // The disable button stores "0" as the group-2 website and finishes the screen.
    mammals.findViewById(R.id.preference_specie_site_summary_disable).performClick();
    until(mammals::isFinishing);
    assertEquals("0", prefs.getString("taxo_website_2", ""));
  }

  @Test
  public void groupOrderIsSavedWhenTheScreenIsLeft() throws Exception {
    PreferenceScreenActivity settings = settings();
    click(settings, "preference_key_species_position");
    Intent intent = shadowOf(settings).getNextStartedActivity();
    // The order screen is kept in a controller so the test can pause it later.
    ActivityController<PreferenceSpeciePosition2Activity> controller = Robolectric.buildActivity(PreferenceSpeciePosition2Activity.class, intent).setup();
    ListView list = (ListView) controller.get().speciePositionFragment.getView();
    assertEquals("Birds", list.getAdapter().getItem(0).toString());

    // A click on row 1 moves Mammals ahead of Birds. Afterwards group 2 holds position 0 and group
    // 1 holds position 1.
    list.performItemClick(null, 1, 1);
    // The order reaches the preferences only on pause, so the checks come after it.
    controller.pause();
    assertEquals(0, prefs.getInt("preference_key_species_position_2", -1));
    assertEquals(1, prefs.getInt("preference_key_species_position_1", -1));
    // A fresh screen built from the preferences alone lists Mammals first, which shows the order
    // was stored.
    ListView again = (ListView) Robolectric.buildActivity(PreferenceSpeciePosition2Activity.class).setup().get().speciePositionFragment.getView();
    assertEquals("Mammals", again.getAdapter().getItem(0).toString());
  }

  @Test
  public void offlineMapsDownloadAnAreaIntoTheCacheAndClearIt() throws Exception {
    PreferenceScreenActivity settings = settings();
    // The default map: an old layer is stored as the one that replaced it.
    Preference defaultMap = settings.findPreference("preference_key_map_choose_default");
    defaultMap.getOnPreferenceChangeListener().onPreferenceChange(defaultMap, "5");
    assertEquals("29", prefs.getString("preference_key_map_choose_default", ""));

    click(settings, "preference_key_offline");

    // The offline entry starts the download screen only after its network check passes, hence the
    // wait.
    until(() -> shadowOf(settings).peekNextStartedActivity() != null);
    PreferenceMapDownloadActivity offline = next(settings, PreferenceMapDownloadActivity.class);
    // ready is awaited before the status text and add button are read.
    until(() -> offline.ready);
    assertEquals("0 MB used (0%) of 100 MB", offline.storageStatusView.getText().toString());
    assertTrue(offline.addButton.isEnabled());

    offline.addButton.performClick();
    PreferenceMapDownloadMapActivity area = next(offline, PreferenceMapDownloadMapActivity.class);
    // The page's JavaScript bridge is registered under DRAREREN, and the test calls it the way the
    // page would.
    MapDownloadJsInterface bridge = (MapDownloadJsInterface) shadowOf(area.webView).getJavascriptInterface("DRAREREN");
    // What map_download.html's downloadCurrentArea(1) hands over for the stub layer: its zoom 18 opens the page
    // at zoom 14 (it shows at most 4 levels above the chosen zoom), so zoom 0 and zoom 1 hold one tile each.
    String tiles = StubSetup.start(app) + "tiles/";
    bridge.downloadMapTiles(tiles, "stub", tiles + "," + tiles, "", "png",
        "[{\"zoom\":0,\"grid_x_start\":0,\"grid_y_start\":0,\"nbHorizontalTiles\":1,\"nbVerticalTiles\":1},"
            + "{\"zoom\":1,\"grid_x_start\":1,\"grid_y_start\":0,\"nbHorizontalTiles\":1,\"nbVerticalTiles\":1}]",
        6.985f, 7.015f, 45.981f, 46.019f, "EPSG:3857", "EPSG:4326");
    until(() -> bridge.tileDownloadTask.getStatus() == AsyncTask.Status.FINISHED);
    File cache = new File(bridge.cacheDir);
    // Cache files are named layer_zoom_x_y.png. So zoom 0 at grid (0,0) gives stub_0_0_0.png, and
    // zoom 1 starting at x 1, y 0 gives stub_1_1_0.png.
    assertTrue(new File(cache, "stub_0_0_0.png").length() > 0);
    assertTrue(new File(cache, "stub_1_1_0.png").length() > 0);
    // A tile URL of the form layer/zoom/x/y.png under the base resolves to the cached file with
    // the same zoom, x and y.
    assertEquals(new File(cache, "stub_1_1_0.png").getAbsolutePath(),
        bridge.getTileFromStorage("XYZ", "stub", tiles + "stub/1/1/0.png", tiles, "", "", "7"));
    // Matches the two zoom levels that were handed over.
    assertEquals(2, area.resolutions.size());

    // The place search centres the map on the place found.
    area.searchListener.onQueryTextSubmit("Sierre");
    // The place lookup runs in mapDownloader, and its result reaches the page as a centerMapAt
    // call.
    until(() -> area.mapDownloader.getStatus() == AsyncTask.Status.FINISHED);
    assertEquals("javascript: centerMapAt(7.5356, 46.2919,1);", shadowOf(area.webView).getLastLoadedUrl());

    // ready is reset first so the wait below sees the status refresh that follows clearing, not
    // the earlier one.
    offline.ready = false;
    offline.findViewById(R.id.preference_map_download_button_clear_storage).performClick();
    // The files are deleted before the click returns; only the status refresh is waited for.
    assertEquals(0, cache.list().length);
    until(() -> offline.ready);

  }

  @Test
  public void offlineMapsCheckTheNetworkTheStorageAndTheLimit() throws Exception {
    // No usable connection: the settings say so.
    prefs.edit().putBoolean("last_network_check_result", true).commit();
    PreferenceScreenActivity settings = settings();
    click(settings, "preference_key_offline");
    // The settings screen shows the connection error dialog instead of opening the download
    // screen.
    assertEquals(app.getString(R.string.login_dialog_connection_error_message), message(dialog()));

    // Less than 20 MB free: adding is disabled.
    prefs.edit().putBoolean("last_network_check_result", false).commit();
    PreferenceMapDownloadActivity offline = Robolectric.buildActivity(PreferenceMapDownloadActivity.class).setup().get();
    until(() -> offline.ready);
    // A File subclass that reports 10L << 20 bytes (10 MB) usable replaces the cache directory.
    // That is below the 20 MB named in the message.
    offline.cacheDir = new File(offline.cacheDir.getPath()) {
      @Override
      public long getUsableSpace() {
        return 10L << 20;
      }
    };
    // Reset before refreshing so until waits for this refresh.
    offline.ready = false;
    offline.updateStorageStatus();
    until(() -> offline.ready);
    assertEquals(String.format(app.getString(R.string.preference_map_download_map_not_enaugh_storage_message), 20), message(dialog()));
    assertFalse(offline.addButton.isEnabled());

    // The cache is at the limit: the download stops before the first tile.
    prefs.edit().putInt("limit_storage", 0).commit();
    // 1L << 30 bytes left and 0 used leave free space no obstacle, so only limit_storage 0 can
    // stop the download.
    Intent intent = new Intent(app, PreferenceMapDownloadMapActivity.class).putExtra("id_maplayer", 17L)
        .putExtra("totalSizeLeft", 1L << 30).putExtra("totalSizeUsed", 0L);
    PreferenceMapDownloadMapActivity area = Robolectric.buildActivity(PreferenceMapDownloadMapActivity.class, intent).setup().get();
    MapDownloadJsInterface bridge = (MapDownloadJsInterface) shadowOf(area.webView).getJavascriptInterface("DRAREREN");
    bridge.downloadMapTiles("https://127.0.0.1:1/tiles/", "stub", "", "", "png",
        "[{\"zoom\":0,\"grid_x_start\":0,\"grid_y_start\":0,\"nbHorizontalTiles\":1,\"nbVerticalTiles\":1}]",
        0f, 0f, 0f, 0f, "EPSG:3857", "EPSG:4326");
    until(() -> bridge.tileDownloadTask.getStatus() == AsyncTask.Status.FINISHED);
    assertEquals(app.getString(R.string.preference_map_download_map_local_storage_limit_reached_message), message(dialog()));
    assertFalse(new File(bridge.cacheDir, "stub_0_0_0.png").exists());

    // A place the server does not know.
    area.searchListener.onQueryTextSubmit("Atlantis");
    until(() -> area.mapDownloader.getStatus() == AsyncTask.Status.FINISHED);
    assertEquals(app.getString(R.string.preference_map_download_map_no_data_message), message(dialog()));

  }

  @Test
  public void aboutShowsTheVersionAndSendsTheDatabaseWhenEnabled() throws Exception {
    // Turns on sending the database from the about entry.
    prefs.edit().putInt("debug_file_upload", 1).commit();
    PreferenceScreenActivity settings = settings();
    assertEquals(String.format(app.getString(R.string.preference_about_summary), "1.0"),
        settings.findPreference("preference_key_about").getSummary().toString());

    // Counts earlier uploads so the check proves that exactly one more arrives.
    int sent = StubServer.received("database").size();
    click(settings, "preference_key_about");
    // The toast marks the end of the upload, so its text is the wait condition.
    until(() -> "DB has been sent for debug".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(sent + 1, StubServer.received("database").size());
  }

  @Test
  public void disconnectClearsTheAccountAndReturnsToLoginOnceAllIsSent() throws Exception {
    prefs.edit().putBoolean("first_start", false).commit();
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    // Disconnect depends on the unsent observation count, so the test waits until home has counted
    // none.
    until(() -> home.unfinishedObservationCount == 0);
    home.navigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
    PreferenceScreenActivity settings = next(home, PreferenceScreenActivity.class);
    // The disconnect entry is titled with the logged-in account.
    assertEquals("anna@example.org", settings.findPreference("preference_key_disconnect").getTitle());

    click(settings, "preference_key_disconnect");
    // Confirming clears the login and leaves "1" as the group-1 website. The idle runs what the
    // click posted.
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(prefs.contains("user_login"));
    assertEquals("1", prefs.getString("taxo_website_1", ""));
    // Settings then starts home, which, with no login stored, goes on to LoginActivity.
    HomeFragmentActivity after = next(settings, HomeFragmentActivity.class);
    assertEquals(LoginActivity.class.getName(), shadowOf(after).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void disconnectIsRefusedWhileObservationsAreUnsent() {
    // Two unsent observations, passed as extras, make the screen refuse to disconnect.
    Intent intent = new Intent(app, PreferenceScreenActivity.class).putExtra("NB_OBSERVATION", 2).putExtra("EXTRA_UNFINISHED_FORM", false);
    PreferenceScreenActivity settings = Robolectric.buildActivity(PreferenceScreenActivity.class, intent).setup().get();
    click(settings, "preference_key_disconnect");
    assertEquals(app.getString(R.string.preference_account_unsynchronized_dialog_message), message(dialog()));
    // The login survives the refusal.
    assertNotNull(prefs.getString("user_login", null));
  }
}
