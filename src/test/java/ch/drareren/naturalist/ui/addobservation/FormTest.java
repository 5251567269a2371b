/*
 * Robolectric tests drive direct forms from Home's "+" chooser to the end screen: one made now,
 * one made earlier, stopped and empty forms, and refusals. setUp seeds one group, one family, two
 * species and their search keywords with plain SQL, and stores a logged-in user with website 1
 * chosen. form and observations each open a session, read, and release at once, so openCount is
 * unchanged after every check. pin plays the map page's part: load finished, map ready, a GPS fix,
 * then the position the page would send back. observe chains map, species, number and Plus through
 * ScreenSteps.next. stopped returns the end screen of a form halted through FormNavigator.
 */
package ch.drareren.naturalist.ui.addobservation;

import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.idle;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.later;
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
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.webview.JsViewInterface;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.plus.AtlasActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationSaver;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Forms (jobs J16, J17): one made now and one made earlier, from the start screen to the end screen. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {
  private Application app;
  private SharedPreferences preferences;

  @Before
  public void setUp() {
    // Nulling the singleton gives each test a fresh database, into which the SQL below inserts.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    app = RuntimeEnvironment.getApplication();
    preferences = PreferenceManager.getDefaultSharedPreferences(app);
    // User id 7 and website "1" are the preferences a login leaves; the species screens read them
    // to choose what they list.
    preferences.edit().putInt("user_id", 7).putString("taxo_website_1", "1").commit();
    sql("INSERT INTO mb_taxo_group (_id, NAME) VALUES (1, 'Birds')");
    sql("INSERT INTO mb_family (_id, NAME, ID_TAXO_GROUP) VALUES (1, 'Paridae', 1)");
    // Great Tit's atlas period runs from day 1 to 366, which covers every day of the year; Coal
    // Tit's is 0 to 0. Only Great Tit opens an atlas screen in the earlier-form test.
    sql("INSERT INTO mb_species (_id, LATIN_NAME, ENGLISH_NAME, ID_FAMILY, SYS_ORDER, IS_USED, CATEGORY, RARITY, IS_DELETED, ATLAS_START, ATLAS_END)"
        + " VALUES (1, 'Parus major', 'Great Tit', 1, 1, 1, 'A', 'common', 0, 1, 366), (2, 'Parus ater', 'Coal Tit', 1, 2, 1, 'A', 'common', 0, 0, 0)");
    DaoSessionHelper.openSession(app, true);
    // Keywords make each species findable by its English name in the search field.
    ObservationSaver.insertKeywords(DaoSessionHelper.getDatabase(), "1", "en", "Great Tit");
    ObservationSaver.insertKeywords(DaoSessionHelper.getDatabase(), "2", "en", "Coal Tit");
    // Released so that each test starts with no session held.
    DaoSessionHelper.release();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        "android.permission.POST_NOTIFICATIONS");
  }

  @After
  public void tearDown() {
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  private Form form(long id) {
    Form form = DaoSessionHelper.openSession(app, false).getFormDao().load(id);
    DaoSessionHelper.release();
    return form;
  }

  private List<Observation> observations(Form form) {
    // Observations are matched on the form's Id_form value, not on its row id.
    List<Observation> list = DaoSessionHelper.openSession(app, false).getObservationDao().queryBuilder()
        .where(ch.drareren.naturalist.dao.ObservationDao.Properties.Id_form.eq(form.getId_form())).list();
    DaoSessionHelper.release();
    return list;
  }

  /** Home's "+" chooser: a direct form made now or earlier, and the screen Home opens for it. */
  private Intent newForm(boolean earlier) {
    // Home is built without setup, so none of its start-up screens run. The preferences field is
    // filled by hand before addDirectForm is called.
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).get();
    home.preferences = preferences;
    home.addDirectForm(earlier);
    return shadowOf(home).getNextStartedActivity();
  }

  private static void ok() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  private static void pickListRow(ListView list, int position) {
    // A row view from getView is passed, so the item click handler receives a real view.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
  }

  private boolean notified() {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Looks for the notification posted under id 43423, which shows while a form is running.
    return shadowOf(manager).getNotification(43423) != null;
  }

  /** The pin confirmed on the map after a GPS fix, as map_view.html reports it. */
  private void pin(MapActivity map, double lat) {
    // Robolectric loads no page, so the test reports the end of the load and calls map ready
    // through the bridge. It then sends a fresh GPS fix at accuracy 5 and taps next. Finally it
    // answers with the JSON position the page would return for that pin.
    shadowOf(map.webView).getWebViewClient().onPageFinished(map.webView, "file:///android_asset/www/map_view.html");
    JsViewInterface bridge = (JsViewInterface) shadowOf(map.webView).getJavascriptInterface("DRAREREN");
    bridge.callMapReady();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(7.36);
    fix.setAccuracy(5f);
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    idle();
    map.findViewById(R.id.map_button_next).performClick();
    bridge.returnPosition("{\"lon\":7.36,\"lat\":" + lat + ",\"zoom\":15,\"screen_lat\":" + lat
        + ",\"screen_lon\":7.36,\"tile_on_pin\":1,\"error\":\"\",\"place\":\"\"}");
  }

  /** One observation of a running form: position on the map, species from the search, count, Plus. */
  private PlusActivity observe(MapActivity map, String search, double lat) throws Exception {
    pin(map, lat);
    SpecieFragmentActivity species = next(map, SpecieFragmentActivity.class);
    ((EditText) species.findViewById(R.id.specie_edittext_search)).setText(search);
    SpecieListFragment page = (SpecieListFragment) species.mSpeciesPagerAdapter.fragments.get(0);
    // The search filters off the main thread, so the test waits until exactly one species row is
    // left.
    waitFor(() -> page.getListAdapter() != null && page.getListAdapter().getCount() == 1);
    pickListRow(page.getListView(), 0);
    NumberActivity number = next(species, NumberActivity.class);
    // The count is written straight into the field and confirmed with "=".
    number.numberEditText.setText("3");
    number.findViewById(R.id.number_button_equal).performClick();
    return next(number, PlusActivity.class);
  }

  @Test
  public void aFormMadeNowRunsFromItsStartScreenThroughObservationsToItsEnd() throws Exception {
    FormCommentActivity start = Robolectric.buildActivity(FormCommentActivity.class, newForm(false)).setup().get();
    // Opening the start screen already stored a form, whose id it keeps in formId.
    long formId = start.formId;
    start.remarkEdit.setText("Morning round");
    ((CheckBox) start.findViewById(R.id.plus_comment_ck_hide_all)).setChecked(true);
    start.findViewById(R.id.plus_comment_button_next).performClick();
    Form running = form(formId);
    assertEquals("Morning round", running.getComment());
    assertTrue(System.currentTimeMillis() - running.getTime_start() < 60000);
    // The "hide all" checkbox stores this form's id in pref_form_hide_all_str; ending the form
    // empties that preference again.
    assertEquals(String.valueOf(formId), preferences.getString("pref_form_hide_all_str", ""));

    MapActivity map = next(start, MapActivity.class);
    // The notification appears once the form runs and is gone after it ends.
    assertTrue(notified());
    PlusActivity plus = observe(map, "great", 46.2);
    plus.findViewById(R.id.plus_button_save).performClick();
    // Saving on Plus returns to the map for the next observation. The two observations sit at
    // latitudes 46.2 and 46.4.
    plus = observe(next(plus, MapActivity.class), "coal", 46.4);
    RoboMenu menu = new RoboMenu(plus);
    plus.onCreateOptionsMenu(menu);
    // The last options item is the end-form action, and its dialog is confirmed with ok.
    MenuItem stop = menu.getItem(menu.size() - 1);
    assertEquals(app.getString(R.string.end_form_title), stop.getTitle().toString());
    ((org.robolectric.fakes.RoboMenuItem) stop).click();
    idle();
    ok();

    FormEndActivity end = next(plus, FormEndActivity.class);
    assertFalse(notified());
    // The end screen counts the two saved observations and carries the start screen's comment.
    assertEquals("2 observations", ((TextView) end.findViewById(R.id.form_end_number_observations)).getText().toString());
    assertEquals("Morning round", end.commentEdit.getText().toString());
    // The start is moved 20 minutes back, because a start and stop too close together are refused,
    // as the later test shows with a 1 second gap.
    end.startCalendar.add(Calendar.MINUTE, -20);
    end.findViewById(R.id.end_form_button_next_full).performClick();
    idle();
    Form ended = form(formId);
    assertTrue(ended.getIs_full());
    // 46.3 is the mean of the two observation latitudes: (46.2 + 46.4) / 2.
    assertEquals(46.3, ended.getLatitude(), 1e-9);
    // The edited start time, not the original one, is what the form keeps.
    assertEquals(end.startCalendar.getTimeInMillis(), (long) ended.getTime_start());
    for (Observation observation : observations(ended)) {
      assertTrue(observation.getFinished());
      assertTrue(observation.getHidden());
    }
    // Ending clears the hide-all preference and sends the user back to Home.
    assertEquals("", preferences.getString("pref_form_hide_all_str", ""));
    assertEquals(HomeFragmentActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
  }

  /** The end screen of a stopped form: partial, and for a protocol with an extended list, restricted. */
  private FormEndActivity stopped(String protocolData) {
    FormCommentActivity start = Robolectric.buildActivity(FormCommentActivity.class, newForm(false)).setup().get();
    start.findViewById(R.id.plus_comment_button_next).performClick();
    // formId and observationId are read after next is tapped, once the start screen has filled
    // them.
    long formId = start.formId;
    long observationId = start.observationId;
    long now = System.currentTimeMillis();
    // The form is given group 1 and the protocol data passed in, or NULL for a form with no
    // protocol.
    sql("UPDATE mb_form_data SET ID_TAXO_GROUP = 1, PROTOCOL_DATA = " + (protocolData == null ? "NULL" : "'" + protocolData + "'")
        + " WHERE _id = " + formId);
    // The observation is linked by the form's Id_form string and is one minute old, with
    // FORM_READY 1, FINISHED 0 and source MOBILE_FORM_LIVE.
    sql("INSERT INTO mb_observation (ID_SPECIE, QUANTITY, FORM_READY, FINISHED, OBSERVATED_AT, LATITUDE, LONGITUDE, SOURCE, ID_FORM)"
        + " VALUES (1, 2, 1, 0, " + (now - 60000) + ", 46.2, 7.3, 'MOBILE_FORM_LIVE', '" + form(formId).getId_form() + "')");
    // A progress counter preference is stored, so the test can check that a partial end removes
    // it.
    preferences.edit().putString("pref_progress_bar_counter_max_" + form(formId).getId_form(), "30").commit();
    Activity map = Robolectric.buildActivity(MapActivity.class).get();
    // The stop is asked for from a map screen that was never set up; ok confirms the dialog before
    // the end screen is taken.
    FormNavigator.runOnUi(0, observationId, map, false, "");
    idle();
    ok();
    FormEndActivity end = next(map, FormEndActivity.class);
    // The start is moved 20 minutes back, so the stop is not refused as too close.
    end.startCalendar.add(Calendar.MINUTE, -20);
    return end;
  }

  @Test
  public void aStoppedFormEndsPartialOrRestrictedAndAnEmptyOneAsksForItsGroup() {
    FormEndActivity partial = stopped(null);
    partial.findViewById(R.id.end_form_button_next_partial).performClick();
    idle();
    Form partialForm = form(partial.formId);
    assertFalse(partialForm.getIs_full());
    // A partial end leaves is_full false and removes the form's progress counter preference.
    assertFalse(preferences.contains("pref_progress_bar_counter_max_" + partialForm.getId_form()));

    // Protocol ALPS has an extended species list and save_button_type "both". Site S1 with place
    // P1 matches the protocol data given to the second stopped form.
    sql("INSERT INTO mb_field_protocol (_id, ID_WEBSITE, PROTOCOL_NAME, JSON_DATA) VALUES (1, 1, 'ALPS',"
        + " '{\"save_button_type\":\"both\",\"extended_species_list\":\"1\",\"filter_strict\":\"0\",\"nbre_passage\":\"1\"}')");
    sql("INSERT INTO mb_site (_id, ID_UNIVERSAL, SQUARE_NUMBER, LOCAL_SITE_CODE, JSON_DATA) VALUES (1, 'S1', '12', '', '{\"places\":[{\"id_universal\":\"P1\"}]}')");
    FormEndActivity restricted = stopped("{\"comments\":{},\"protocol\":{\"id_website\":\"1\",\"protocol_name\":\"ALPS\",\"place_type\":\"subplace\","
        + "\"id_universal_protocol_site\":\"S1\",\"id_universal_protocol_place\":\"P1\",\"visit_number\":\"1\",\"list_type\":\"-\"}}");
    TextView restrictedButton = restricted.findViewById(R.id.end_form_button_next_partial_restricted);
    assertEquals(app.getString(R.string.restricted_list), restrictedButton.getText().toString());
    restrictedButton.performClick();
    idle();
    Form restrictedForm = form(restricted.formId);
    assertFalse(restrictedForm.getIs_full());
    // The restricted end keeps the form partial and rewrites list_type from "-" to "basic".
    assertTrue(restrictedForm.getProtocol_data().contains("\"list_type\":\"basic\""));

    // A form stopped before any observation ends as a null count, for a species group chosen first.
    FormCommentActivity start = Robolectric.buildActivity(FormCommentActivity.class, newForm(false)).setup().get();
    start.findViewById(R.id.plus_comment_button_next).performClick();
    Activity map = Robolectric.buildActivity(MapActivity.class).get();
    FormNavigator.runOnUi(0, start.observationId, map, false, "");
    idle();
    ok();
    FormEndActivity empty = next(map, FormEndActivity.class);
    empty.startCalendar.add(Calendar.MINUTE, -5);
    empty.findViewById(R.id.end_form_button_next_full).performClick();
    // The first full tap is refused with a toast, and is_full stays null, until a species group is
    // chosen.
    assertEquals(app.getString(R.string.form_end_choose_taxo), ShadowToast.getTextOfLatestToast());
    assertNull(form(empty.formId).getIs_full());
    ((Spinner) empty.findViewById(R.id.end_form_taxo_spinner)).setSelection(1);
    later();
    empty.findViewById(R.id.end_form_button_next_full).performClick();
    idle();
    Observation nullCount = observations(form(empty.formId)).get(0);
    // The empty form ends with one observation of species id 10000 and quantity 0.
    assertEquals(10000L, nullCount.getId_specie());
    assertEquals(Integer.valueOf(0), nullCount.getQuantity());
  }

  @Test
  public void startAndStopTooCloseAndAnEmptyProtocolFieldAreRefused() {
    FormEndActivity end = stopped(null);
    // A stop only 1 second after the start is refused with the wrong-time dialog, and the form is
    // not ended.
    end.stopCalendar.setTimeInMillis(end.startCalendar.getTimeInMillis() + 1000);
    end.findViewById(R.id.end_form_button_next_full).performClick();
    assertEquals(app.getString(R.string.datetime_wrong_time),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    assertNull(form(end.formId).getIs_full());

    // The WIND field is shown at the form start. It is not mandatory in general but is for points,
    // and the test expects it to be reported as missing for this subplace form.
    sql("INSERT INTO mb_field_protocol (_id, ID_WEBSITE, PROTOCOL_NAME, JSON_DATA) VALUES (2, 1, 'ALPS',"
        + " '{\"field_list\":{\"1\":{\"name\":\"WIND\",\"display_type\":\"form_start\",\"display_point\":\"1\",\"display_transect\":\"1\","
        + "\"display_polygone\":\"1\",\"mandatory\":\"0\",\"mandatory_point\":\"1\",\"mandatory_transect\":\"0\",\"mandatory_polygone\":\"0\","
        + "\"empty_choice\":\"1\",\"default\":\"\",\"type\":\"string\",\"field_order\":\"1\",\"TEXT_ENGLISH\":\"Wind\"}},\"nbre_passage\":\"1\"}')");
    Intent intent = newForm(false).putExtra("SITE_ID", "S1").putExtra("PLACE_ID", "P1").putExtra("PROTOCOL_NAME", "ALPS")
        .putExtra("PROTOCOL_ID_WEBSITE", 1).putExtra("PROTOCOL_SITE_CODE", "12").putExtra("PROTOCOL_LOCAL_SITE_CODE", "")
        .putExtra("PROTOCOL_PLACE_TYPE", "subplace");
    FormCommentActivity start = Robolectric.buildActivity(FormCommentActivity.class, intent).setup().get();
    // Drains the Intents queued before this screen, so the check at the end sees only what the
    // next tap starts.
    while (shadowOf(start).getNextStartedActivity() != null) {
      // the screens opened before this one
    }
    start.findViewById(R.id.plus_comment_button_next).performClick();
    assertEquals(app.getString(R.string.missing_fields) + "\n-Wind\n", ShadowToast.getTextOfLatestToast());
    // A missing mandatory field lists its English label in the toast, stores no protocol data and
    // opens no next screen.
    assertNull(form(start.formId).getProtocol_data());
    assertNull(shadowOf(start).getNextStartedActivity());
  }

  @Test
  public void aFormMadeEarlierIsFilledFromTheSpeciesListAndEnded() throws Exception {
    DateTimeFormIsPreviousActivity dateTime = Robolectric.buildActivity(DateTimeFormIsPreviousActivity.class, newForm(true)).setup().get();
    long formId = dateTime.formId;
    dateTime.findViewById(R.id.datetime_select_date).performClick();
    idle();
    // The date picker and later the time picker are both found under the tag "Datepickerdialog".
    // Their listeners are called directly, then the dialogs are dismissed.
    DatePickerDialog datePicker = (DatePickerDialog) dateTime.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
    datePicker.getOnDateSetListener().onDateSet(datePicker, 2024, Calendar.MAY, 12);
    datePicker.dismiss();
    dateTime.findViewById(R.id.datetime_select_time).performClick();
    idle();
    TimePickerDialog timePicker = (TimePickerDialog) dateTime.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
    timePicker.getOnTimeSetListener().onTimeSet(timePicker, 8, 0, 0);
    timePicker.dismiss();
    dateTime.remarkEdit.setText("Garden");
    dateTime.findViewById(R.id.datetime_button_next).performClick();
    Calendar start = Calendar.getInstance();
    start.set(2024, Calendar.MAY, 12, 8, 0, 0);
    // Compared in whole seconds, since the Calendar built here keeps its current milliseconds.
    assertEquals(start.getTimeInMillis() / 1000, form(formId).getTime_start() / 1000);
    assertEquals("Garden", form(formId).getComment());

    MapActivity map = next(dateTime, MapActivity.class);
    pin(map, 46.1);
    SpecieIsPreviousFragmentActivity list = next(map, SpecieIsPreviousFragmentActivity.class);
    for (String search : new String[] {"great", "coal"}) {
      // Typed: the first letter shows the pager, the next ones search its page.
      ((EditText) list.findViewById(R.id.specie_edittext_search)).setText(search.substring(0, 1));
      idle();
      ((EditText) list.findViewById(R.id.specie_edittext_search)).setText(search);
      SpecieIsPreviousFragment page = list.pagerAdapter.getFragment(0);
      waitFor(() -> page.getListAdapter() != null && page.getListAdapter().getCount() == 1);
      pickListRow(page.getListView(), 0);
      idle();
    }
    // Great Tit is in its atlas period: its atlas screen opens with its count screen.
    Intent atlas;
    // Skips the Intents started with each pick until it reaches the atlas screen opened for Great
    // Tit.
    do {
      atlas = shadowOf(list).getNextStartedActivity();
    } while (!atlas.getComponent().getClassName().equals(AtlasActivity.class.getName()));
    AtlasActivity atlasScreen = Robolectric.buildActivity(AtlasActivity.class, atlas).setup().get();
    // The id of the atlas list's third row is the atlas code that the observation must keep.
    long atlasCode = atlasScreen.getListView().getAdapter().getItemId(2);
    pickListRow(atlasScreen.getListView(), 2);
    ListView saved = list.findViewById(R.id.specie_is_previous_already_saved);
    // Two species are saved. Row 1 then gets two additions and one subtraction, ending at the
    // count 2 asserted below, and row 0 is deleted after confirmation.
    assertEquals(2, saved.getAdapter().getCount());
    saved.getAdapter().getView(1, null, saved).findViewById(R.id.list_item_species_is_previous_count_add).performClick();
    saved.getAdapter().getView(1, null, saved).findViewById(R.id.list_item_species_is_previous_count_add).performClick();
    saved.getAdapter().getView(1, null, saved).findViewById(R.id.list_item_species_is_previous_count_substract).performClick();
    saved.getAdapter().getView(0, null, saved).findViewById(R.id.list_item_species_is_previous_delete).performClick();
    ok();
    assertEquals(1, saved.getAdapter().getCount());
    Observation greatTit = observations(form(formId)).get(0);
    assertEquals(1L, greatTit.getId_specie());
    assertEquals(Integer.valueOf(2), greatTit.getQuantity());
    assertEquals(Integer.valueOf((int) atlasCode), greatTit.getAtlas_code());
    // An observation of a form made earlier is stored with no_time set.
    assertTrue(greatTit.getNo_time());

    // Ending from the list's menu asks for confirmation before the end screen opens.
    list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_specie_form_is_previous_end));
    ok();
    FormEndActivity end = next(list, FormEndActivity.class);
    end.findViewById(R.id.datetime_end_select_stop_time).performClick();
    idle();
    TimePickerDialog stopPicker = (TimePickerDialog) end.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
    stopPicker.getOnTimeSetListener().onTimeSet(stopPicker, 10, 30, 0);
    end.findViewById(R.id.end_form_button_next_full).performClick();
    idle();
    Form ended = form(formId);
    assertTrue(ended.getIs_full());
    // Start 8:00 and stop 10:30 give 150 minutes, that is 9000 seconds between the stored times.
    assertEquals(150 * 60, (ended.getTime_stop() - ended.getTime_start()) / 1000);
  }
}
