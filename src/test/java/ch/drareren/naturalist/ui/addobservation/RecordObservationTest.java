/*
 * Drives the add-observation screens end to end under Robolectric, checking what each path writes
 * to the observation row. Every test first creates an observation the way Home's chooser does and
 * takes the intent FormNavigator records. It then builds that screen and follows each started
 * intent with ScreenSteps.next. setUp clears the cached open helper and seeds groups, families,
 * species, map layers and search keywords into the database. DaoSessionHelper keeps an open count,
 * so every openSession here is paired with release, and tearDown drains whatever a failing test
 * left open.
 */
package ch.drareren.naturalist.ui.addobservation;

import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.confirmPin;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.idle;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.lastScript;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.mapReady;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.next;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.sql;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.sync.DrarerenSync;
import app.sync.StubSetup;
import app.webview.JsViewInterface;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationSaver;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Recording one observation (jobs J11, J12, J15), screen after screen as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class RecordObservationTest {
  private Application app;
  /**
   * Default shared preferences that the screens read; setUp seeds them and individual tests add
   * display options before building a screen.
   */
  private SharedPreferences preferences;

  @Before
  public void setUp() {
    // Clears the open helper's static singleton so this test's database is opened for this test's
    // application rather than one cached from an earlier test.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    app = RuntimeEnvironment.getApplication();
    preferences = PreferenceManager.getDefaultSharedPreferences(app);
    // commit writes synchronously, so the screens see these values when they start; user 7 matches
    // the user passed to createObservation in newObservation.
    preferences.edit().putInt("user_id", 7).putString("taxo_website_1", "1").putString("taxo_website_2", "1").commit();
    sql("INSERT INTO mb_taxo_group (_id, NAME) VALUES (1, 'Birds'), (2, 'Mammals')");
    sql("INSERT INTO mb_family (_id, NAME, ID_TAXO_GROUP) VALUES (1, 'Paridae', 1), (2, 'Corvidae', 1)");
    // Two usable species in different families of group 1; only Parus major gets search keywords
    // below, so the text search for "great" returns exactly one row.
    sql("INSERT INTO mb_species (_id, LATIN_NAME, ENGLISH_NAME, ID_FAMILY, SYS_ORDER, IS_USED, CATEGORY, RARITY, IS_DELETED)"
        + " VALUES (1, 'Parus major', 'Great Tit', 1, 1, 1, 'A', 'common', 0), (2, 'Corvus corax', 'Common Raven', 2, 2, 1, 'A', 'rare', 0)");
    sql("INSERT INTO mb_map_layers (_id, NAME) VALUES (18, 'Topo'), (29, 'Aerial')");
    DaoSessionHelper.openSession(app, true);
    // Keywords built from "Great Tit" are what lets the species search match this species on
    // "great".
    ObservationSaver.insertKeywords(DaoSessionHelper.getDatabase(), "1", "en", "Great Tit");
    DaoSessionHelper.release();
    // Location permissions are granted up front so MapActivity can take the simulated fixes sent
    // by fix.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  @After
  public void tearDown() {
    // Releases until the count reaches zero, so a test that failed between openSession and release
    // does not hand a live session to the next test.
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  /**
   * Reads the row through a fresh session and returns null when no row has that id, which the
   * delete and refusal tests rely on.
   */
  private Observation load(long id) {
    Observation observation = DaoSessionHelper.openSession(app, false).getObservationDao().load(id);
    DaoSessionHelper.release();
    return observation;
  }

  /** What Home's "+" chooser does: a new observation (live or earlier), then the screen FormNavigator picks. */
  private Intent newObservation(boolean earlier) {
    DaoSession session = DaoSessionHelper.openSession(app, true);
    // Passes 2 as the type for an earlier observation and 1 for one made now; both use user 7 and
    // the current time.
    long id = ObservationSaver.createObservation(preferences, session, session.getObservationDao(), 7,
        earlier ? 2 : 1, false, null, System.currentTimeMillis(), "").getId();
    DaoSessionHelper.release();
    // Home is only built, never set up, because it serves just as the context FormNavigator starts
    // from; the shadow records the intent instead of launching it.
    Activity home = Robolectric.buildActivity(HomeFragmentActivity.class).get();
    Bundle extras = new Bundle();
    // This flag decides the first screen: the map for a live observation, DateTimeActivity for an
    // earlier one, as the tests below expect.
    extras.putBoolean("IS_PREVIOUS_OBSERVATION", earlier);
    FormNavigator.startNextFormActivity(home, id, extras);
    return shadowOf(home).getNextStartedActivity();
  }

  /**
   * Feeds one GPS fix to the shadow LocationManager and idles the main looper so the map's
   * listeners run before the caller asserts.
   */
  private static void fix(double lat, double lon, float accuracy) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAccuracy(accuracy);
    location.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
        .simulateLocation(location);
    idle();
  }

  @Test
  public void anObservationNowIsPlacedNamedCountedAndSavedFromPlus() throws Exception {
    Intent mapIntent = newObservation(false);
    long id = mapIntent.getLongExtra("OBSERVATION_ID", 0);
    ActivityController<MapActivity> mapScreen = Robolectric.buildActivity(MapActivity.class, mapIntent).setup();
    MapActivity map = mapScreen.get();
    JsViewInterface bridge = mapReady(map);
    // The fix lies at lat 46.2300, lon 7.3600 with 12 m accuracy; the page script below receives
    // longitude first, as "7.36, 46.23, 12.0".
    fix(46.2300, 7.3600, 12f);
    assertEquals("GPS accuracy: 12.0 m", map.gpsAccuracyText.getText().toString());
    assertTrue(lastScript(map).startsWith("javascript: onGeolocationChange(7.36, 46.23, 12.0, "));
    // The pin is confirmed at a point other than the GPS fix, so the saved row can show both
    // positions separately.
    confirmPin(map, bridge, 7.3612, 46.2305);

    SpecieFragmentActivity species = next(map, SpecieFragmentActivity.class);
    ((EditText) species.findViewById(R.id.specie_edittext_search)).setText("great");
    // The search runs off the main thread, so waitFor polls until the first pager page's adapter
    // holds exactly the one match.
    SpecieListFragment page = (SpecieListFragment) species.mSpeciesPagerAdapter.fragments.get(0);
    waitFor(() -> page.getListAdapter() != null && page.getListAdapter().getCount() == 1);
    ListView list = page.getListView();
    // Clicks with a real row view and the adapter's id, because the list's click handler may read
    // either.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));

    NumberActivity number = next(species, NumberActivity.class);
    number.findViewById(R.id.number_button_start_counter).performClick();
    CounterActivity counter = next(number, CounterActivity.class);
    // Plus ten, then plus one, gives the 11 checked after the counter returns.
    counter.findViewById(R.id.number_button_plus_10).performClick();
    counter.findViewById(R.id.number_button_plus).performClick();
    counter.findViewById(R.id.counter_end).performClick();
    // Robolectric does not route results between activities, so the counter's result intent is
    // handed to NumberActivity by hand.
    shadowOf(number).receiveResult(new Intent(number, CounterActivity.class), Activity.RESULT_OK, shadowOf(counter).getResultIntent());
    assertEquals("11", number.numberEditText.getText().toString());
    // The estimation button both marks the count as ESTIMATION and moves on to the next screen.
    number.findViewById(R.id.number_button_estimation).performClick();

    PlusActivity plus = next(number, PlusActivity.class);
    plus.findViewById(R.id.plus_button_save).performClick();
    idle();
    Observation saved = load(id);
    assertTrue(saved.getFinished());
    assertEquals(Long.valueOf(1), Long.valueOf(saved.getId_specie()));
    assertEquals(Integer.valueOf(11), saved.getQuantity());
    assertEquals("ESTIMATION", saved.getEstimation_code());
    assertEquals(7.3612, saved.getLongitude(), 1e-9);
    assertEquals(46.2305, saved.getLatitude(), 1e-9);
    // Gps_lat keeps the fix's 46.23 while Latitude and Longitude hold the confirmed pin.
    assertEquals(46.23, saved.getGps_lat(), 1e-9);

    // Back to the map below. Robolectric keeps no task, so Android's rule is applied here: with
    // CLEAR_TOP alone a standard activity is made anew, any other launch mode gets onNewIntent.
    Intent back = shadowOf(plus).getNextStartedActivity();
    assertEquals(MapActivity.class.getName(), back.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    // LAUNCH_MULTIPLE is the standard launch mode, so a new map is built; any other mode reuses
    // the existing one through onNewIntent.
    if (app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
      Robolectric.buildActivity(MapActivity.class, back).setup();
    } else {
      mapScreen.newIntent(back);
    }
    // The "saved" dialog appears on the map after returning, which is why the result is read only
    // after either branch.
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertEquals("Observation saved (1)", message.getText().toString());
  }

  @Test
  public void theSpeciesCanComeFromTheGroupFamilyAndSpeciesLists() {
    // Display option "1" replaces the text search with the group, family and species lists checked
    // below.
    preferences.edit().putString("preference_key_species_display", "1").commit();
    Intent mapIntent = newObservation(false);
    long id = mapIntent.getLongExtra("OBSERVATION_ID", 0);
    MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
    confirmPin(map, mapReady(map), 7.36, 46.23);

    LevelTaxonomicActivity groups = next(map, LevelTaxonomicActivity.class);
    // Each list is clicked on its first row; the expected species 2 means Corvidae is the first
    // family listed, which sorts before Paridae by name.
    groups.getListView().performItemClick(null, 0, 0);
    LevelFamilyActivity families = next(groups, LevelFamilyActivity.class);
    families.getListView().performItemClick(null, 0, 0);
    LevelSpecieActivity speciesList = next(families, LevelSpecieActivity.class);
    speciesList.getListView().performItemClick(null, 0, 0);
    next(speciesList, NumberActivity.class);
    assertEquals(Long.valueOf(2), Long.valueOf(load(id).getId_specie()));
  }

  @Test
  public void anEarlierObservationTakesTheChosenDateAndTimeThenGoesToTheMap() {
    // An earlier observation starts at DateTimeActivity instead of the map.
    Intent intent = newObservation(true);
    long id = intent.getLongExtra("OBSERVATION_ID", 0);
    DateTimeActivity dateTime = Robolectric.buildActivity(DateTimeActivity.class, intent).setup().get();
    dateTime.findViewById(R.id.datetime_select_date).performClick();
    idle();
    // The listener is called directly with the chosen day, because clicking inside the picker
    // dialog is not modelled here.
    DatePickerDialog picker = (DatePickerDialog) dateTime.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
    picker.getOnDateSetListener().onDateSet(picker, 2024, Calendar.MAY, 12);
    // The date picker is dismissed first because the time picker is registered under the same tag,
    // and the next lookup must find it.
    picker.dismiss();
    ((android.widget.CheckBox) dateTime.findViewById(R.id.datetime_checkbox_settime)).setChecked(true);
    dateTime.findViewById(R.id.datetime_select_time).performClick();
    idle();
    com.wdullaer.materialdatetimepicker.time.TimePickerDialog timePicker = (com.wdullaer.materialdatetimepicker.time.TimePickerDialog)
        dateTime.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
    timePicker.getOnTimeSetListener().onTimeSet(timePicker, 6, 30, 0);
    dateTime.findViewById(R.id.datetime_button_next).performClick();

    MapActivity map = next(dateTime, MapActivity.class);
    assertTrue(map.previousObservation);
    Calendar expected = Calendar.getInstance();
    expected.set(2024, Calendar.MAY, 12, 6, 30, 0);
    Observation observation = load(id);
    // Both sides are divided by 1000 because Calendar.set leaves the current milliseconds in
    // place, so only whole seconds are compared.
    assertEquals(expected.getTimeInMillis() / 1000, observation.getObservated_at() / 1000);
    // No_time is false because the time checkbox was set before the time was picked.
    assertFalse(observation.getNo_time());
  }

  @Test
  public void theMapSwitchesLayersSearchesPlacesEditsAndDeletesFromTheListAndTogglesTheFormObservations() throws Exception {
    preferences.edit().putString("preference_key_gps_display", "start").commit();
    // A finished observation with id 40 becomes the other row that the list can edit and delete.
    sql("INSERT INTO mb_observation (_id, ID_SPECIE, QUANTITY, FINISHED, OBSERVATED_AT, LATITUDE, LONGITUDE, FORM_READY, NO_TIME)"
        + " VALUES (40, 1, 2, 1, 1000, 46.2, 7.3, 0, 0)");
    MapActivity map = Robolectric.buildActivity(MapActivity.class, newObservation(false)).setup().get();
    JsViewInterface bridge = mapReady(map);

    map.findViewById(R.id.mapLayerChange).performClick();
    // Menu identifier 29 matches the layer _id seeded for 'Aerial', and the map passes it straight
    // to the page script.
    ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(29, 0);
    assertEquals("javascript: manualChangeLayer(29);", lastScript(map));

    // The place search needs the stub server and a logged-in sync client.
    StubSetup.start(app);
    assertTrue(new DrarerenSync(app).login("anna@example.org", "secret"));
    // Submitting a search first asks the page for the current layer id; returnLayerId continues
    // the search, and its result arrives on another thread, hence waitFor.
    map.searchListener.onQueryTextSubmit("Sion");
    assertTrue(lastScript(map).contains("DRAREREN.returnLayerId(currentLayerId)"));
    bridge.returnLayerId(29);
    waitFor(() -> lastScript(map).equals("javascript: centerMapAt(7.3606, 46.2331,1);"));

    map.findViewById(R.id.map_button_list).performClick();
    // Only finished row 40 is listed, not the unfinished observation being recorded.
    ListView list = map.lastMineList;
    assertEquals(1, list.getAdapter().getCount());
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_edit, 0);
    assertTrue(lastScript(map).startsWith("javascript: addOtherObsToMap("));
    // The observation being recorded is remembered, so the test can show that deleting the other
    // row leaves it as the map's observation.
    long own = map.observationId;
    // Selecting row 40 through the bridge makes it the target of the delete button, which is then
    // confirmed with the dialog's positive button.
    bridge.onOtherObservationSelected("40");
    map.findViewById(R.id.map_button_del).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertNull(load(40));
    assertEquals(own, map.observationId);

    // A form row with _id 3; passing it as FORM_ID opens a map tied to that form, which shows the
    // form's observation toggle.
    sql("INSERT INTO mb_form_data (_id, ID_FORM, ID_TAXO_GROUP, TIME_START) VALUES (3, '7_100', 0, 100)");
    Intent formMapIntent = newObservation(false).putExtra("FORM_ID", 3L);
    MapActivity formMap = Robolectric.buildActivity(MapActivity.class, formMapIntent).setup().get();
    mapReady(formMap);
    formMap.findViewById(R.id.map_button_show_obs).performClick();
    idle();
    // The preference starts out true, so one press turns showing form observations off and sends
    // the hide script.
    assertFalse(preferences.getBoolean("show_obs_form", true));
    assertEquals("javascript: hideFormObservationsOnMap()", lastScript(formMap));
  }

  @Test
  public void withoutAPositionThePinIsRefused() {
    // With no fix ever simulated, the accuracy label shows the GPS-disabled text.
    preferences.edit().putString("preference_key_gps_display", "start").commit();
    Intent mapIntent = newObservation(false);
    MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
    assertEquals(app.getString(R.string.distance_gps_disabled), map.gpsAccuracyText.getText().toString());
    confirmPin(map, mapReady(map), 0.01, 0.02);
    assertEquals(app.getString(R.string.no_location_yet), ShadowToast.getTextOfLatestToast());
    // The refusal starts no screen and leaves the stored latitude at 0.0.
    assertNull(shadowOf(map).getNextStartedActivity());
    assertEquals(0.0, load(mapIntent.getLongExtra("OBSERVATION_ID", 0)).getLatitude(), 0);
  }

  @Test
  public void aQuantityThatIsNoWholeNumberIsRefused() {
    long id = newObservation(false).getLongExtra("OBSERVATION_ID", 0);
    // With a species already set, FormNavigator goes straight to NumberActivity.
    sql("UPDATE mb_observation SET ID_SPECIE = 1 WHERE _id = " + id);
    Activity species = Robolectric.buildActivity(SpecieFragmentActivity.class).get();
    FormNavigator.startNextFormActivity(species, id, new Bundle());
    NumberActivity number = next(species, NumberActivity.class);
    // 1.5 is not a whole number, so the equal button only shows a toast; the quantity stays null
    // and no screen starts.
    number.numberEditText.setText("1.5");
    number.findViewById(R.id.number_button_equal).performClick();
    assertEquals(app.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
    assertNull(load(id).getQuantity());
    assertNull(shadowOf(number).getNextStartedActivity());
  }
}
