/*
 * Robolectric tests drive the first start, the login with its first download, visitor mode and the
 * website links, all against the stub server that StubSetup starts. Each test clears the
 * open-helper singleton so it gets a fresh database, and tearDown hands back every DaoSession
 * still held. The static helpers await, latestDialog, press and message pump the main looper, so
 * that AsyncTask results and dialog taps arrive before the assertions run. SpeciesScreensTest
 * reuses latestDialog. connect builds the path most tests share: server started, network-check
 * preferences stored, both fields filled, connect tapped, then a wait for the login task.
 */
package ch.drareren.naturalist.ui;

import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.confirmPin;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.idle;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.later;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.mapReady;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.next;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.type;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.actions.HomeFragment;
import app.sync.StubSetup;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.addobservation.NumberActivity;
import ch.drareren.naturalist.ui.addobservation.PlusActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieListFragment;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.DrawerSection;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J1 to J4: the start, the login with its first download, the visitor and the website links. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  private Application app;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    // Nulling mInstance drops the open helper an earlier test left in this JVM, so the database is
    // built again inside this test's new application.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
  }

  @After
  public void tearDown() {
    // Releases until the static openCount reaches zero, so sessions opened by the app or by
    // assertions are not carried into the next test.
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  /** Runs the main looper until the task has ended (its onPostExecute ran). */
  static void await(AsyncTask task) throws InterruptedException {
    // Polls at most 3000 times with 10 ms sleeps, about 30 seconds, and then returns without
    // failing. The looper is idled on each pass because the task's completion is delivered on the
    // main thread.
    for (int i = 0; i < 3000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // One more idle runs whatever onPostExecute itself posted, such as the dialog it opens.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog latestDialog() {
    // The cast only holds for appcompat dialogs; a platform dialog shown last would throw a
    // ClassCastException here.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Taps a button of the latest dialog; the dialog hands the tap on through the main looper. */
  static void press(int button) {
    latestDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String message(AlertDialog dialog) {
    // Reads the standard message view, so it works for any AlertDialog built with setMessage.
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private LoginActivity connect(String email, String password) throws Exception {
    // The stub server must be running before the activity exists, because the connect tap sends
    // its request at once.
    StubSetup.start(app);
    // A network check a moment ago found the connection good.
    prefs.edit().putLong("last_network_check_time", System.currentTimeMillis() + 3600000)
        .putBoolean("last_network_check_result", false).commit();
    // setup runs create, start and resume, so the views and click listeners exist before the
    // fields are filled.
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) login.findViewById(R.id.login_edittext_email)).setText(email);
    ((EditText) login.findViewById(R.id.login_edittext_password)).setText(password);
    login.findViewById(R.id.login_button_connect).performClick();
    // loginTask is only set by the click above, so await must come after performClick.
    await(login.loginTask);
    return login;
  }

  @Test
  public void freshStartSetsTheAppUpAndOpensLogin() {
    // A fresh start on Home redirects to LoginActivity and also sets up the preferences, the sync
    // notification channel and schema version 47 with no observations.
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();

    assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    assertTrue(prefs.getBoolean("first_play_service_error", false));
    assertFalse(prefs.getString("user_agent", "").isEmpty());
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("SYNC_CHANNEL"));
    // This session adds a reference that tearDown releases.
    DaoSession session = DaoSessionHelper.openSession(app, false);
    assertEquals(47, DaoSessionHelper.getDatabase().getVersion());
    assertEquals(0, session.getObservationDao().count());
  }

  @Test
  public void loginFillsTheDatabaseAndOpensHomeOnceTheTermsAreAccepted() throws Exception {
    LoginActivity login = connect("anna@example.org", "secret");
    AlertDialog terms = latestDialog();
    // The terms dialog holds a WebView as the first child of its custom panel, and the test checks
    // the page it was told to load.
    WebView page = (WebView) ((android.view.ViewGroup) terms.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    assertTrue(shadowOf(page).getLastLoadedUrl().contains("m_id=1345&langu="));
    // Only accepting the terms starts Home and leaves the downloaded data in place. The numbers
    // below (user 7, website "1", 5 species, 1 project) are what the stub server serves.
    press(DialogInterface.BUTTON_POSITIVE);

    Intent next = shadowOf(login).getNextStartedActivity();
    assertEquals(HomeFragmentActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(7, prefs.getInt("user_id", 0));
    assertEquals("1", prefs.getString("taxo_website_1", ""));
    assertFalse(prefs.getString("preference_key_species_lang_1", "").isEmpty());
    DaoSession session = DaoSessionHelper.openSession(app, false);
    assertEquals(5, session.getSpecieDao().count());
    assertEquals(1, session.getProjectDao().count());
  }

  @Test
  public void connectWaitsForBothFieldsAndAWrongPasswordIsRefused() throws Exception {
    LoginActivity empty = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) empty.findViewById(R.id.login_edittext_email)).setText("anna@example.org");
    // With only the email filled, connect stays disabled; it needs both fields.
    assertFalse(empty.findViewById(R.id.login_button_connect).isEnabled());

    LoginActivity login = connect("anna@example.org", "wrong");
    assertEquals(app.getString(R.string.login_dialog_incorrect_login_message), message(latestDialog()));
    // A refused login leaves no user id and no stored password behind.
    assertEquals(0, prefs.getInt("user_id", 0));
    assertFalse(prefs.contains("user_password"));

    // The refusal cleared the preferences, not the server address: the right password logs in.
    type(login, R.id.login_edittext_password, "secret");
    later();
    login.findViewById(R.id.login_button_connect).performClick();
    await(login.loginTask);
    // The second, accepted login shows the terms dialog again, which must be accepted before user
    // 7 is stored.
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(7, prefs.getInt("user_id", 0));
  }

  @Test
  public void afterARealLoginHomesPlusLeadsToASavedObservation() throws Exception {
    LoginActivity login = connect("anna@example.org", "secret");
    press(DialogInterface.BUTTON_POSITIVE);
    // Location permissions are granted before Home is built, so the map screen can place its pin.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    // Home is built from the Intent the login started, so it sees the same extras as in the app.
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    home.findViewById(R.id.fab).performClick();
    ListView chooser = latestDialog().findViewById(R.id.fab_list);
    // The chooser's last row is the breeding bird count entry; row 0 is the one tapped.
    assertEquals("Breeding bird count", ((Map) chooser.getAdapter().getItem(chooser.getCount() - 1)).get("listview_title"));
    chooser.performItemClick(null, 0, 0);

    MapActivity map = next(home, MapActivity.class);
    // The pin is confirmed at 7.36, 46.23, the same place the visitor test uses as its last fix.
    confirmPin(map, mapReady(map), 7.36, 46.23);
    SpecieFragmentActivity species = next(map, SpecieFragmentActivity.class);
    type(species, R.id.specie_edittext_search, "great");
    SpecieListFragment page = (SpecieListFragment) species.mSpeciesPagerAdapter.fragments.get(0);
    // The search filters off the main thread, so the test waits until exactly one row is left
    // before tapping it.
    waitFor(() -> page.getListAdapter() != null && page.getListAdapter().getCount() == 1);
    page.getListView().performItemClick(null, 0, page.getListAdapter().getItemId(0));
    NumberActivity number = next(species, NumberActivity.class);
    type(number, R.id.number_edittext_number, "3");
    number.findViewById(R.id.number_button_equal).performClick();

    PlusActivity plus = next(number, PlusActivity.class);
    assertEquals("Great Tit", plus.speciesText.getText().toString());
    // The number text carries a trailing space after the count.
    assertEquals("3 ", plus.numberText.getText().toString());
    plus.findViewById(R.id.plus_button_save).performClick();
    // Saving finishes through the looper, so idle runs before the stored observation is read.
    idle();
    Observation saved = DaoSessionHelper.openSession(app, false).getObservationDao().loadAll().get(0);
    assertTrue(saved.getFinished());
    assertEquals(Integer.valueOf(3), saved.getQuantity());
  }

  @Test
  public void visitorGetsHomeWithoutAccountOrAddButtonAndSeesWhatIsAround() throws Exception {
    StubSetup.start(app);
    // Besides the network check, a location fix (7.36, 46.23, accuracy 10) is stored with the
    // current time, so "Around me" can use it without a GPS answer.
    prefs.edit().putLong("last_network_check_time", System.currentTimeMillis() + 3600000)
        .putBoolean("last_network_check_result", false).putLong("last_localisation_time", System.currentTimeMillis())
        .putString("last_longitude", "7.36").putString("last_latitude", "46.23").putFloat("last_accuracy", 10f).commit();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    login.findViewById(R.id.login_button_observations_not_logged).performClick();
    Intent next = shadowOf(login).getNextStartedActivity();
    // The not-logged-in button marks the Home Intent with IS_VISITOR instead of logging anyone in.
    assertTrue(next.getBooleanExtra("IS_VISITOR", false));

    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, next).setup().get();
    assertFalse(home.isFinishing());
    // A visitor gets no add button and no drawer entry for local observations.
    assertEquals(View.GONE, home.findViewById(R.id.fab).getVisibility());
    assertEquals(null, home.navigationView.getMenu().findItem(R.id.nav_mine_local));
    // Sion and Sierre are near the last fix.
    waitFor(() -> home.fragments.get(DrawerSection.AROUND.index) != null
        && ((HomeFragment) home.fragments.get(DrawerSection.AROUND.index)).expandableAdapter != null);
    assertEquals(2, ((HomeFragment) home.fragments.get(DrawerSection.AROUND.index)).observations.size());

    // Home loads the species for the visitor after ten seconds; "Around me" then lists them without a pull.
    assertEquals(0, ((HomeFragment) home.fragments.get(DrawerSection.AROUND.index)).expandableAdapter.getGroupCount());
    // Advancing the looper clock by ten seconds runs Home's delayed species load, and await then
    // waits for loadTask to finish.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    await(home.loadTask);
    waitFor(() -> ((HomeFragment) home.fragments.get(DrawerSection.AROUND.index)).expandableAdapter.getGroupCount() > 0);
  }

  @Test
  public void signUpAndForgottenPasswordOpenTheSitesPages() {
    // Sign-up and forgotten password each confirm in a dialog before a VIEW Intent opens the site
    // page, which is told apart by its m_id ending.
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    login.findViewById(R.id.login_button_signup).performClick();
    press(DialogInterface.BUTTON_POSITIVE);
    Intent signUp = shadowOf(login).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, signUp.getAction());
    assertTrue(signUp.getDataString().endsWith("m_id=1349"));

    login.findViewById(R.id.login_textview_forget_password).performClick();
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(shadowOf(login).getNextStartedActivity().getDataString().endsWith("m_id=1350"));
  }
}
