/*
 * Exercises the home screen against the stub server. setUp clears the database helper singleton,
 * starts the stub and seeds the network check and last location in preferences. It then logs in
 * and loads websites and the species selection. Each test stores local rows through insert or
 * observation, builds HomeFragmentActivity, switches drawer sections with choose, and waits with
 * shown until the section's list has loaded. Row actions go through pick, and dialogs are read and
 * answered through the latestDialog, message and press helpers. tearDown releases every session
 * still open, because the session count is static.
 */
package ch.drareren.naturalist.ui;

import static ch.drareren.naturalist.ui.LoginActivityTest.latestDialog;
import static ch.drareren.naturalist.ui.LoginActivityTest.message;
import static ch.drareren.naturalist.ui.LoginActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.actions.HomeFragment;
import app.sync.DrarerenSync;
import app.sync.StubSetup;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.showdetails.ShowAllDetailsFragmentActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.DrawerSection;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J5 to J8 and J10: the home lists, the actions on their rows, resuming a form and the terms. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentActivityTest {
  private Application app;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    // The singleton would otherwise keep the previous test's database, while each test gets a new
    // app directory.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    StubSetup.start(app);
    // A network check a moment ago found the connection good; the last fix is in Sion.
    prefs.edit().putLong("last_network_check_time", System.currentTimeMillis() + 3600000)
        .putBoolean("last_network_check_result", false).putBoolean("first_start", false)
        .putInt("mobile_use_object", 1).putLong("last_localisation_time", System.currentTimeMillis())
        .putString("last_longitude", "7.36").putString("last_latitude", "46.23").putFloat("last_accuracy", 10f).commit();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    DrarerenSync sync = new DrarerenSync(app);
    // Login is asserted so that a stub failure shows up here rather than as an empty list in a
    // later check.
    assertTrue(sync.login("bruno@example.org", "birds"));
    sync.loadWebsites(true);
    sync.syncSpeciesSelection();
  }

  @After
  public void tearDown() {
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  /**
   * Opens a writable session only for the insert and releases it. The returned entity has its
   * generated id filled in.
   */
  private static <T> T insert(T entity) {
    DaoSessionHelper.openSession(RuntimeEnvironment.getApplication(), true).insert(entity);
    DaoSessionHelper.release();
    return entity;
  }

  /**
   * Stores one observation of species 1 with quantity 2 and the current time. idForm links it to a
   * form or is null, and finished is stored as given.
   */
  private static Observation observation(String idForm, boolean finished) {
    Observation observation = new Observation();
    observation.setId_specie(1);
    observation.setQuantity(2);
    observation.setObservated_at(System.currentTimeMillis());
    observation.setNo_time(false);
    // Recorded without a position.
    observation.setLongitude(0.0);
    observation.setLatitude(0.0);
    observation.setId_form(idForm);
    observation.setFinished(finished);
    observation.setForm_ready(false);
    observation.setSent(false);
    return insert(observation);
  }

  /** Runs the main looper while the background tasks work, until done holds. */
  private static void until(BooleanSupplier done) throws InterruptedException {
    // At most 3000 rounds of idle plus a 10 ms sleep, about 30 s. The last idle runs whatever the
    // final background task posted, whether done holds or the limit was reached.
    for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The section's fragment once its list has been loaded. */
  private static HomeFragment shown(HomeFragmentActivity home, DrawerSection section) throws InterruptedException {
    // A section counts as loaded once its adapter exists: placeAdapter for object sections, else
    // expandableAdapter for map sections, else observationAdapter.
    until(() -> {
      HomeFragment fragment = (HomeFragment) home.fragments.get(section.index);
      return fragment != null && (section.isObjects ? fragment.placeAdapter : section.showsMap
          ? fragment.expandableAdapter : fragment.observationAdapter) != null;
    });
    return (HomeFragment) home.fragments.get(section.index);
  }

  private static HomeFragment choose(HomeFragmentActivity home, int item, DrawerSection section) throws InterruptedException {
    // performIdentifierAction with flags 0 invokes the drawer item as a tap would.
    home.navigationView.getMenu().performIdentifierAction(item, 0);
    return shown(home, section);
  }

  /** Taps the row (after the list's header) and picks an entry of the dialog it opens. */
  private static void pick(HomeFragment fragment, int row, int entry) {
    ListView list = fragment.listView.getRefreshableView();
    // Position row + 1 skips the list's header, so row 0 is the first observation. The dialog
    // entry index is passed as both position and id.
    list.performItemClick(null, row + 1, list.getItemIdAtPosition(row + 1));
    latestDialog().getListView().performItemClick(null, entry, entry);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void sectionsListTheLocalAndTheServersObservations() throws Exception {
    observation(null, true);
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();

    // One finished local observation; the counts for the server sections come from the stub's data
    // for the logged-in account.
    assertEquals(1, shown(home, DrawerSection.MINE_LOCAL).observationAdapter.getCount());
    assertEquals(3, choose(home, R.id.nav_mine_server, DrawerSection.MINE).observationAdapter.getCount());
    assertEquals(1, choose(home, R.id.nav_in_verification, DrawerSection.MINE_VERIF).observationAdapter.getCount());
    // Sion and Sierre are near the last fix, Zurich is not; the raven of Sierre is rare.
    assertEquals(2, choose(home, R.id.nav_around, DrawerSection.AROUND).observations.size());
    assertEquals(1, choose(home, R.id.nav_rare, DrawerSection.RARE).observations.size());
    // Opening the around section also stores when it was last refreshed.
    assertTrue(prefs.getLong("last_refresh_obs_around", 0) > 0);
  }

  @Test
  public void refusedPasswordIsAskedAgainAndNoConnectionOffersARetry() throws Exception {
    // The stored password differs from the one used in setUp, so the home screen's login is
    // refused and the password dialog appears.
    prefs.edit().putString("user_password", "_stale").putString("preference_key_favorite_observation", "2").commit();
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    until(() -> latestDialog() != null && latestDialog().findViewById(R.id.password) != null);
    AlertDialog ask = latestDialog();
    ((EditText) ask.findViewById(R.id.password)).setText("birds");
    ((EditText) ask.findViewById(R.id.email)).setText("bruno@example.org");
    // Confirming with the right password lets the server section load its 3 observations and
    // stores the login.
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(3, shown(home, DrawerSection.MINE).observationAdapter.getCount());
    assertEquals("bruno@example.org", prefs.getString("user_login", ""));

    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkInfo online = connectivity.getActiveNetworkInfo();
    // The current NetworkInfo is kept so that it can be restored after the offline check.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    home.navigationView.getMenu().performIdentifierAction(R.id.nav_in_verification, 0);
    String noConnection = app.getString(R.string.home_textview_status_noconnection);
    // The three checks run in order, so the fragment and its empty view exist before the text is
    // compared.
    until(() -> home.fragments.get(DrawerSection.MINE_VERIF.index) != null
        && ((HomeFragment) home.fragments.get(DrawerSection.MINE_VERIF.index)).emptyTextView != null
        && ((HomeFragment) home.fragments.get(DrawerSection.MINE_VERIF.index)).emptyTextView.getText().toString().equals(noConnection));
    HomeFragment verif = (HomeFragment) home.fragments.get(DrawerSection.MINE_VERIF.index);
    assertEquals(noConnection, verif.emptyTextView.getText().toString());
    assertTrue(verif.emptyTextView.isShown());
    shadowOf(connectivity).setActiveNetworkInfo(online);
    // With the network back, tapping the empty text reloads the section, which then lists 1
    // observation.
    verif.emptyTextView.performClick();
    assertEquals(1, shown(home, DrawerSection.MINE_VERIF).observationAdapter.getCount());
  }

  @Test
  public void observationRowsOpenTranslationsTheWebsiteAndDelete() throws Exception {
    long local = observation(null, true).getId();
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    // Entry 1 of the row's dialog opens the translations of the row's species, 1 as set in
    // observation.
    pick(shown(home, DrawerSection.MINE_LOCAL), 0, 1);
    Intent translations = shadowOf(home).getNextStartedActivity();
    assertEquals(TranslationActivity.class.getName(), translations.getComponent().getClassName());
    assertEquals(1L, translations.getLongExtra("SPECIE_ID", 0));

    HomeFragment mine = choose(home, R.id.nav_mine_server, DrawerSection.MINE);
    Observation first = (Observation) mine.observations.get(0);
    // Entry 2 opens the observation's web page. The URL id is the second underscore-separated
    // field of id_universal, so "3_812" gives 812.
    pick(mine, 0, 2);
    assertEquals("https://www.local-birds.example/index.php?m_id=54&id=" + first.getId_universal().split("_")[1],
        shadowOf(home).getNextStartedActivity().getDataString());

    home.navigationView.getMenu().performIdentifierAction(R.id.nav_mine_local, 0);
    // Entry 4 asks for confirmation, and the positive button deletes the local row.
    pick((HomeFragment) home.fragments.get(DrawerSection.MINE_LOCAL.index), 0, 4);
    press(DialogInterface.BUTTON_POSITIVE);
    shadowOf(Looper.getMainLooper()).idle();
    // This session is left open for tearDown to release.
    assertNull(DaoSessionHelper.openSession(app, false).getObservationDao().load(local));
  }

  @Test
  public void aroundRowOpensItsActionsAndDetails() throws Exception {
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    HomeFragment around = choose(home, R.id.nav_around, DrawerSection.AROUND);
    // The first day's group is open; its child 0 heads the species, child 1 is the observation.
    ExpandableListView list = around.expandableListView.getRefreshableView();
    // getPackedPositionForChild(0, 1) addresses child 1 of group 0, and getFlatListPosition turns
    // it into the position the click needs.
    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
    latestDialog().getListView().performItemClick(null, 0, 0);
    Intent details = shadowOf(home).getNextStartedActivity();
    assertEquals(ShowAllDetailsFragmentActivity.class.getName(), details.getComponent().getClassName());
    // The row's PLACE value is the place name passed to the details screen, with ", " in front.
    assertEquals(((Map) around.expandableAdapter.getChild(0, 1)).get("PLACE"), ", " + details.getStringExtra("PLACE_NAME"));
  }

  @Test
  public void observationWithoutPlaceHasNoDetails() throws Exception {
    observation(null, true);
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    // Entry 0 on an observation stored at 0,0 only shows the no-geolocation toast.
    pick(shown(home, DrawerSection.MINE_LOCAL), 0, 0);
    assertEquals(app.getString(R.string.home_toast_no_geolocation_information), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void localObjectIsRemoved() throws Exception {
    Place place = new Place();
    place.setName("Owl nest");
    place.setFinished(true);
    long id = insert(place).getId();
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    HomeFragment objects = choose(home, R.id.nav_objects_local, DrawerSection.MINE_OBJECT_LOCAL);
    assertEquals(1, objects.placeAdapter.getCount());

    // Entry 0 on an object row, once confirmed, removes the place from the adapter and the
    // database, and the empty text takes the list's place.
    pick(objects, 0, 0);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, objects.placeAdapter.getCount());
    assertTrue(objects.emptyTextView.isShown());
    assertEquals(app.getString(R.string.home_textview_status_noobject), objects.emptyTextView.getText().toString());
    assertNull(DaoSessionHelper.openSession(app, false).getPlaceDao().load(id));
  }

  @Test
  public void unfinishedFormIsResumedOnItsMap() throws Exception {
    Form form = new Form();
    form.setId_form("9_1700000000000_1");
    form.setTime_start(System.currentTimeMillis());
    form.setId_taxo_group(1L);
    insert(form);
    long observationId = observation(form.getId_form(), false).getId();
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    shown(home, DrawerSection.MINE_LOCAL);

    // The first unfinished-form entry is tapped, and its dialog is confirmed.
    home.unfinishedFormsContainer.getChildAt(0).performClick();
    press(DialogInterface.BUTTON_POSITIVE);
    Intent map = shadowOf(home).getNextStartedActivity();
    assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
    assertEquals(observationId, map.getLongExtra("OBSERVATION_ID", 0));
    assertEquals((long) form.getId(), map.getLongExtra("FORM_ID", 0));
    assertEquals(2, prefs.getInt("last_source", 0));
  }

  @Test
  public void termsAndPrivacyPagesOpenFromTheDrawerAndOfflineOfferARetry() throws Exception {
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    home.navigationView.getMenu().performIdentifierAction(R.id.nav_privacy, 0);
    WebView page = (WebView) ((android.view.ViewGroup) latestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    // The privacy page loads dataUrl with a langu parameter and ends with type=privacy.
    assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(home.dataUrl + "&langu="));
    assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&type=privacy"));

    // Offline, the terms item shows a reload prompt instead of the page. Pressing its negative
    // button brings up another dialog, so latestDialog no longer returns the prompt.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    home.navigationView.getMenu().performIdentifierAction(R.id.nav_terms, 0);
    AlertDialog offline = latestDialog();
    assertEquals(app.getString(R.string.home_dialog_terms_reload), message(offline));
    press(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(latestDialog() != offline);
  }
}
