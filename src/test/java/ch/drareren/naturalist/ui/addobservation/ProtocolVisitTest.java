/*
 * Drives the protocol entry screens end to end under Robolectric: each test seeds an in-memory
 * catalogue with raw SQL, walks from one screen to the next, plays the map page's side by calling
 * the DRAREREN bridge directly, then reads the saved rows back through a fresh DAO session. setUp
 * writes species, two sites and a search keyword before any test runs; the helpers add a protocol
 * row, a form row or a started screen on top of that. Every session a test opens is released right
 * after its queries, and tearDown releases whatever a failing test left open.
 */
package ch.drareren.naturalist.ui.addobservation;

import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.idle;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.later;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.next;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.plus;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.sql;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.type;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import app.sync.StubSetup;
import app.webview.JsViewInterface;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.ui.addobservation.plus.PlaybackFragment;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationSaver;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Protocol visits (J18), the two-panel entry (J19), the count by type (J20) and the playbacks (J22). */
@RunWith(RobolectricTestRunner.class)
public class ProtocolVisitTest {
  /**
   * Formatted with the same site code three times; for "11" it gives site 1_11 with point places
   * 1_111 (North, 46.23/7.36) and 1_112 (South, 46.22/7.35). It holds no single quote, which
   * matters because it is pasted inside an SQL string literal.
   */
  private static final String PLACES = "{\"id_universal\":\"1_%s\",\"places\":["
      + "{\"id_universal\":\"1_%s1\",\"name\":\"North\",\"place_type\":\"point\",\"step\":\"1\",\"lat\":\"46.23\",\"lon\":\"7.36\",\"geometry\":\"POINT(7.36 46.23)\"},"
      + "{\"id_universal\":\"1_%s2\",\"name\":\"South\",\"place_type\":\"point\",\"step\":\"2\",\"lat\":\"46.22\",\"lon\":\"7.35\",\"geometry\":\"POINT(7.35 46.22)\"}]}";
  private Application app;
  private SharedPreferences preferences;

  @Before
  public void setUp() {
    // Clearing the static instance before the inserts keeps a helper left over from an earlier
    // test from being reused here.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    app = RuntimeEnvironment.getApplication();
    preferences = PreferenceManager.getDefaultSharedPreferences(app);
    // user_id 7 is the value later passed to createObservation in entryScreen.
    preferences.edit().putInt("user_id", 7).putString("taxo_website_1", "1").commit();
    sql("INSERT INTO mb_taxo_group (_id, NAME) VALUES (1, 'Birds')");
    sql("INSERT INTO mb_family (_id, NAME, ID_TAXO_GROUP) VALUES (1, 'Paridae', 1)");
    sql("INSERT INTO mb_species (_id, LATIN_NAME, ENGLISH_NAME, ID_FAMILY, SYS_ORDER, IS_USED, CATEGORY, RARITY, IS_DELETED, ATLAS_START, ATLAS_END)"
        + " VALUES (1, 'Parus major', 'Great Tit', 1, 1, 1, 'A', 'common', 0, 0, 0), (2, 'Cyanistes caeruleus', 'Blue Tit', 1, 2, 1, 'A', 'common', 0, 0, 0)");
    // Builds sites 1_10 and 1_11, with SQUARE_NUMBER "510" and "511".
    for (String site : new String[] {"10", "11"}) {
      sql("INSERT INTO mb_site (ID_UNIVERSAL, ID_WEBSITE, PROTOCOL_NAME, SQUARE_NUMBER, REF_PLACE, LOCAL_SITE_CODE, JSON_DATA) VALUES ('1_" + site
          + "', 1, 'CBBM', '5" + site + "', 'Ref " + site + "', '', '" + String.format(PLACES, site, site, site) + "')");
    }
    DaoSessionHelper.openSession(app, true);
    // Indexes "Great Tit" for species 1, so the later search for "great" can settle on exactly one
    // row.
    ObservationSaver.insertKeywords(DaoSessionHelper.getDatabase(), "1", "en", "Great Tit");
    DaoSessionHelper.release();
  }

  @After
  public void tearDown() {
    // Loops until the count reaches zero, so a test that failed between an open and its release
    // does not leave a session open for the next one.
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  /**
   * The JSON is concatenated into the SQL literal, so it must not contain a single quote.
   */
  private void protocol(String json) {
    sql("INSERT INTO mb_field_protocol (ID_WEBSITE, PROTOCOL_NAME, JSON_DATA) VALUES (1, 'CBBM', '" + json + "')");
  }

  /** A mammal protocol's form at place 1_111 with its first observation, entered as the start screen sends it on. */
  private <T extends Activity> T entryScreen(Class<T> expected, String extra, Object value) {
    // Form 3 belongs to taxonomic group 2 and sits at site 1_11, place 1_111, visit 1; the
    // two-panel test checks that group 2 reaches the species list.
    sql("INSERT INTO mb_form_data (_id, ID_FORM, ID_TAXO_GROUP, TIME_START, PROTOCOL_DATA) VALUES (3, '7_100', 2, 100, '{\"protocol\":{"
        + "\"id_universal_protocol_site\":\"1_11\",\"id_universal_protocol_place\":\"1_111\",\"protocol_name\":\"CBBM\",\"id_website\":\"1\","
        + "\"site_code\":\"511\",\"local_site_code\":\"\",\"place_type\":\"point\",\"visit_number\":\"1\"}}')");
    DaoSession session = DaoSessionHelper.openSession(app, true);
    Form form = session.getFormDao().load(3L);
    long id = ObservationSaver.createObservation(preferences, session, session.getObservationDao(), 7, 3, false, form,
        System.currentTimeMillis(), "").getId();
    DaoSessionHelper.release();
    Bundle extras = new Bundle();
    extras.putLong("FORM_ID", 3);
    extras.putString("SITE_ID", "1_11");
    extras.putString("PLACE_ID", "1_111");
    // A Boolean goes in as a boolean extra; anything else is cast to String, so a value of another
    // type throws ClassCastException here.
    if (value instanceof Boolean) {
      extras.putBoolean(extra, (Boolean) value);
    } else {
      extras.putString(extra, (String) value);
    }
    // Only created, not set up: the start screen serves as the context FormNavigator launches the
    // next screen from.
    Activity start = Robolectric.buildActivity(FormCommentActivity.class).get();
    FormNavigator.startNextFormActivity(start, id, extras);
    return next(start, expected);
  }

  private List<Module> relations(long observationId) {
    // The list is read before the session is released and stays usable after it.
    List<Module> modules = DaoSessionHelper.openSession(app, false).getModuleDao().queryRaw("WHERE MODULE_NAME = 'relations' AND ID_OBSERVATION = ?", String.valueOf(observationId));
    DaoSessionHelper.release();
    return modules;
  }

  private static JsViewInterface mapReady(android.webkit.WebView webView) {
    // Delivers both halves of the map handshake, the page-finished callback and callMapReady, so
    // the host's first map step starts whichever half it waits on.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/www/map_view.html");
    JsViewInterface bridge = (JsViewInterface) shadowOf(webView).getJavascriptInterface("DRAREREN");
    bridge.callMapReady();
    // callMapReady posts its work to the UI thread for some hosts; idling runs it before the test
    // goes on.
    idle();
    return bridge;
  }

  /** The pin confirmed where map_view.html finds it nearest to (or inside) the place of the site given. */
  private static void pinAt(MapActivity map, JsViewInterface bridge, double lon, double lat, String site) {
    // Pressing next makes the map ask the page for the pin, and the line after plays the page's
    // answer.
    map.findViewById(R.id.map_button_next).performClick();
    // The screen centre equals the pin, the tile is marked loaded and there is no error; place
    // carries the site key the page would have matched.
    bridge.returnPosition("{\"lon\":" + lon + ",\"lat\":" + lat + ",\"zoom\":15,\"screen_lat\":" + lat + ",\"screen_lon\":" + lon
        + ",\"tile_on_pin\":1,\"error\":\"\",\"place\":\"" + site + "\"}");
    // For MapActivity, returnPosition only posts onSaveLocation to the UI thread, so nothing is
    // saved until this idle.
    idle();
  }

  @Test
  public void aVisitOfTwoSitesAtOnceSavesEachObservationInItsOwnSitesForm() throws Exception {
    // Two sites ticked and the simultaneous button make a single visit cover both.
    ProtocolSiteActivity siteList = next(plus("Several sites at once"), ProtocolSiteActivity.class);
    siteList.siteListView.performItemClick(null, 0, 0);
    siteList.siteListView.performItemClick(null, 1, 0);
    siteList.findViewById(R.id.next_site_simultaneous).performClick();
    FormCommentActivity start = next(next(siteList, ProtocolPlaceActivity.class), FormCommentActivity.class);
    // Both sites' codes appear on the start screen, joined by " / ".
    assertEquals("602 / 603", ((TextView) start.findViewById(R.id.protocol_place)).getText().toString());
    start.findViewById(R.id.plus_comment_button_next).performClick();
    MapActivity map = next(start, MapActivity.class);
    // The pond's point and the riverbank's transect, each keyed by its site.
    for (String site : new String[] {"1_23", "1_22"}) {
      // A new bridge is taken each pass because the map screen has been replaced.
      JsViewInterface bridge = mapReady(map.webView);
      assertTrue(bridge.getProtocolGeometry().contains("\"1_22\":\"POINT(7.3 46.21)\""));
      // 1_22 gets its own POINT (7.3, 46.21); 1_23 gets 7.43, 46.26.
      pinAt(map, bridge, site.equals("1_22") ? 7.3 : 7.43, site.equals("1_22") ? 46.21 : 46.26, site);
      SpecieFragmentActivity species = next(map, SpecieFragmentActivity.class);
      pickSpecies((SpecieListFragment) species.mSpeciesPagerAdapter.fragments.get(0), species.findViewById(R.id.specie_edittext_search), "great");
      NumberActivity number = next(species, NumberActivity.class);
      type(number, R.id.number_edittext_number, "2");
      number.findViewById(R.id.number_button_equal).performClick();
      PlusActivity plus = next(number, PlusActivity.class);
      plus.findViewById(R.id.plus_button_save).performClick();
      map = next(plus, MapActivity.class);
    }
    DaoSession session = DaoSessionHelper.openSession(app, false);
    for (Observation saved : session.getObservationDao().queryRaw("WHERE QUANTITY = 2")) {
      Form form = session.getFormDao().queryBuilder().where(FormDao.Properties.Id_form.eq(saved.getId_form())).unique();
      // Latitude tells the two saves apart: 46.21 is below 46.24 and must sit in 1_22's form,
      // 46.26 in 1_23's.
      assertTrue(form.getProtocol_data().contains(saved.getLatitude() < 46.24 ? "\"1_22\"" : "\"1_23\""));
    }
    // Grouping by form gives 2 rows only if the two counts of 2 went into two different forms.
    assertEquals(2, session.getObservationDao().queryRaw("WHERE QUANTITY = 2 GROUP BY ID_FORM").size());
    DaoSessionHelper.release();
  }

  @Test
  public void theMapOfASubplaceVisitHandsThePageTheSubplaceAndTheProtocolRadii() throws Exception {
    ProtocolSiteActivity siteList = next(plus("Breeding bird count"), ProtocolSiteActivity.class);
    // The list order is not fixed, so the row is found by its id_universal rather than by
    // position.
    for (int i = 0; i < siteList.siteListView.getCount(); i++) {
      if ("1_11".equals(((Map) siteList.siteListView.getItemAtPosition(i)).get("id_universal"))) {
        siteList.siteListView.performItemClick(null, i, i);
      }
    }
    ProtocolPlaceActivity placeMap = next(siteList, ProtocolPlaceActivity.class);
    // Tapping place 1_111 on the map sets the place the next button opens.
    mapReady(placeMap.webView).selectPlace("1_111");
    placeMap.findViewById(R.id.protocol_place_next).performClick();
    FormCommentActivity start = next(placeMap, FormCommentActivity.class);
    start.findViewById(R.id.plus_comment_button_next).performClick();
    String overlay = mapReady(next(start, MapActivity.class).webView).getSiteOverlay();
    // The subplace coordinates arrive as strings, and radius_json is JSON text stored as a string
    // value.
    assertTrue(overlay.contains("\"place_lat\":\"46.241\",\"place_lon\":\"7.381\""));
    assertTrue(overlay.contains("\"radius_json\":\"[50,100]\""));
  }

  @Test
  public void aPlaceAlreadyDoneInThisVisitIsOpenedAgainOnlyAfterConfirmation() {
    // An empty protocol JSON still gives the place screen a protocol row to read.
    protocol("{}");
    // A full form for 1_111 in visit 1 marks that place as already done.
    sql("INSERT INTO mb_form_data (ID_FORM, IS_FULL, PROTOCOL_DATA) VALUES ('7_1', 1, '{\"protocol\":{\"id_universal_protocol_site\":\"1_11\","
        + "\"id_universal_protocol_place\":\"1_111\",\"protocol_name\":\"CBBM\",\"place_type\":\"point\",\"visit_number\":\"1\"}}')");
    Intent intent = new Intent(app, ProtocolPlaceActivity.class).putExtra("SITE_ID", "1_11").putExtra("PROTOCOL_NAME", "CBBM")
        .putExtra("PROTOCOL_ID_WEBSITE", 1).putExtra("FORM_ID", 1L);
    ProtocolPlaceActivity placeMap = Robolectric.buildActivity(ProtocolPlaceActivity.class, intent).setup().get();
    // With 1_111 done, the screen preselects the other place, 1_112.
    assertEquals("1_112", placeMap.nextPlaceId);
    mapReady(placeMap.webView).selectPlace("1_111");
    placeMap.findViewById(R.id.protocol_place_next).performClick();
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.protocol_place_already_done), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    idle();
    // While the question is open, no screen has been started.
    assertEquals(null, shadowOf(placeMap).getNextStartedActivity());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Intent start = shadowOf(placeMap).getNextStartedActivity();
    assertEquals("1_111", start.getStringExtra("PLACE_ID"));
    // The visit number is read back as an int extra.
    assertEquals(1, start.getIntExtra("PROTOCOL_VISIT_NUMBER", 0));
  }

  /** After a real login, the protocol's row of Home's "+", its one site and place, then this button of the start screen. */
  private static <T extends Activity> T entry(String title, int button, Class<T> expected) throws Exception {
    // Each next() is handed the screen and the class expected after it, and the returned screen
    // feeds the following step.
    FormCommentActivity start = next(next(next(plus(title), ProtocolSiteActivity.class), ProtocolPlaceActivity.class), FormCommentActivity.class);
    start.findViewById(button).performClick();
    return next(start, expected);
  }

  private static void pickSpecies(ListFragment species, EditText search, String text) throws Exception {
    search.setText(text);
    // The list fills asynchronously, so the wait ends only when exactly one species matches.
    waitFor(() -> species.getListAdapter() != null && species.getListAdapter().getCount() == 1);
    ListView list = species.getListView();
    // The click passes a freshly built row view and that row's item id, as a real tap would.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
  }

  @Test
  public void theTwoPanelEntrySavesAnObservationWithItsCountItsPairAndARelation() throws Exception {
    TwoPanelsActivity panels = entry("Alpine birds on two panels", R.id.plus_comment_button_next, TwoPanelsActivity.class);
    TwoPanelsDetailFragment detail = panels.detailFragment;
    JsViewInterface bridge = mapReady(panels.mapFragment.mapWebView);
    // The page receives the starting area as WKT.
    assertTrue(bridge.getSiteOverlay().contains("\"bounding_box\":\"POLYGON((7.39 46.245"));
    // An empty place means the pin matched no protocol geometry; the same answer is replayed for
    // every save in this test.
    String position = "{\"lon\":7.401,\"lat\":46.251,\"zoom\":15,\"screen_lat\":46.251,\"screen_lon\":7.401,\"tile_on_pin\":1,\"error\":\"\",\"place\":\"\"}";
    // A first observation with a typed count and no detail, the other end of the relation.
    long other = detail.observationId;
    pickSpecies(detail.speciesFragment, detail.searchEditText, "great");
    type(panels, R.id.two_panels_count, "3");
    detail.rootView.findViewById(R.id.close_edit_mode_button).performClick();
    // In the two-panel host, returnPosition hands the pin to initSavePosition on the UI thread,
    // and that completes the pending save.
    bridge.returnPosition(position);
    idle();
    long id = detail.observationId;
    // A changed id shows the first entry was saved and a new one begun.
    assertNotEquals(other, id);
    assertEquals(Integer.valueOf(3), DaoSessionHelper.openSession(app, false).getObservationDao().load(other).getQuantity());
    DaoSessionHelper.release();

    pickSpecies(detail.speciesFragment, detail.searchEditText, "great");
    // One press of plus raises the count to 4, as asserted at the end.
    detail.rootView.findViewById(R.id.two_panels_number_plus).performClick();
    // Selecting the saved observation on the map makes it the target of the relation chosen next.
    bridge.onOtherObservationSelected(String.valueOf(other));
    idle();
    detail.rootView.findViewById(R.id.relation_same).performClick();
    detail.rootView.findViewWithTag("ic_plus_code4").performClick();
    // The code-4 button asks the page for the pin through a script that calls back
    // DRAREREN.returnPosition, so the test answers in the page's place.
    assertTrue(shadowOf(panels.mapFragment.mapWebView).getLastLoadedUrl().contains("DRAREREN.returnPosition(res)"));
    bridge.returnPosition(position);
    idle();

    DaoSession session = DaoSessionHelper.openSession(app, false);
    Observation saved = session.getObservationDao().load(id);
    List<ObservationDetail> pair = session.getObservationDetailDao().queryRaw("WHERE ID_OBSERVATION = ? ORDER BY GENDER", String.valueOf(id));
    DaoSessionHelper.release();
    assertEquals(Long.valueOf(1), Long.valueOf(saved.getId_specie()));
    assertEquals(Integer.valueOf(4), saved.getQuantity());
    assertEquals(Integer.valueOf(4), saved.getAtlas_code());
    // Ordered by gender, F comes before M; a count of 4 split as a pair gives F2 and M2.
    assertEquals("F2M2", pair.get(0).getGender() + pair.get(0).getQuantity() + pair.get(1).getGender() + pair.get(1).getQuantity());
    assertEquals(46.251, saved.getLatitude(), 1e-9);
    // The relation is written on both observations, each pointing at the other.
    assertTrue(relations(id).get(0).getJson().contains("\"to\":\"" + other + "\""));
    assertTrue(relations(id).get(0).getJson().contains("\"rel\":\"same\""));
    assertTrue(relations(other).get(0).getJson().contains("\"to\":\"" + id + "\""));
    assertNotEquals(id, (long) detail.observationId);
    // After the save, the panel and its activity agree on the fresh observation id.
    assertEquals((long) detail.observationId, panels.observationId);
  }

  @Test
  public void theSumButtonOpensTheEntryAtThePlaceForEditAndAPairTapGivesItANewCount() throws Exception {
    TwoPanelsActivity panels = entry("Alpine birds on two panels", R.id.plus_comment_button_next, TwoPanelsActivity.class);
    TwoPanelsDetailFragment detail = panels.detailFragment;
    JsViewInterface bridge = mapReady(panels.mapFragment.mapWebView);
    // A count typed at the place itself (the sum button), saved with no detail button.
    long id = detail.observationId;
    pickSpecies(detail.speciesFragment, detail.searchEditText, "great");
    // The sum button saves the count at the place itself, with no pin from the page.
    detail.sumButton.performClick();
    type(panels, R.id.two_panels_count, "3");
    detail.rootView.findViewById(R.id.close_edit_mode_button).performClick();
    idle();
    // The id moved on, so that first entry is saved.
    assertNotEquals(id, (long) detail.observationId);

    // The same species and the sum button again open that entry for edit; the pair button keeps the count typed.
    pickSpecies(detail.speciesFragment, detail.searchEditText, "great");
    later();
    // Same species plus sum button reopens the saved entry instead of starting another one.
    detail.sumButton.performClick();
    idle();
    // "update" marks that the panel is editing an existing observation.
    assertEquals("update", panels.editMode);
    type(panels, R.id.two_panels_count, "6");
    // This pair button keeps the typed count: 6 is split into 3 females and 3 males rather than
    // doubled.
    detail.rootView.findViewWithTag("ic_plus_code4_without_x2").performClick();
    idle();

    DaoSession session = DaoSessionHelper.openSession(app, false);
    Observation saved = session.getObservationDao().load(id);
    List<ObservationDetail> pair = session.getObservationDetailDao().queryRaw("WHERE ID_OBSERVATION = ? ORDER BY GENDER", String.valueOf(id));
    DaoSessionHelper.release();
    assertEquals(Integer.valueOf(6), saved.getQuantity());
    // The latitude is the place's, not the 46.251 pin used elsewhere.
    assertEquals(46.25, saved.getLatitude(), 1e-9);
    assertEquals("F3M3", pair.get(0).getGender() + pair.get(0).getQuantity() + pair.get(1).getGender() + pair.get(1).getQuantity());
    assertEquals(2, pair.size());
    // Saving the edit returns the panel to "insert" for the next entry.
    assertEquals("insert", panels.editMode);

    // The edit's count, pair and sum do not carry into the next entry.
    long next = detail.observationId;
    pickSpecies(detail.speciesFragment, detail.searchEditText, "blue");
    // The new entry starts from a count of 1, not the 6 of the edit.
    assertEquals("1", ((EditText) panels.findViewById(R.id.two_panels_count)).getText().toString());
    detail.rootView.findViewById(R.id.close_edit_mode_button).performClick();
    bridge.returnPosition("{\"lon\":7.401,\"lat\":46.251,\"zoom\":15,\"screen_lat\":46.251,\"screen_lon\":7.401,\"tile_on_pin\":1,\"error\":\"\",\"place\":\"\"}");
    idle();
    session = DaoSessionHelper.openSession(app, false);
    Observation blue = session.getObservationDao().load(next);
    long details = session.getObservationDetailDao().queryRaw("WHERE ID_OBSERVATION = ?", String.valueOf(next)).size();
    DaoSessionHelper.release();
    assertEquals(Integer.valueOf(1), blue.getQuantity());
    // No pair button was pressed here, so no atlas code, details or relation may be carried over.
    assertNull(blue.getAtlas_code());
    assertEquals(0, details);
    assertTrue(relations(next).isEmpty());
  }

  @Test
  public void withoutAFieldProtocolTheTwoPanelEntryOpensAndRefusesToSaveWithoutASpecies() {
    // A true Boolean extra takes the boolean branch of entryScreen; no protocol row was inserted
    // for this test.
    TwoPanelsActivity panels = entryScreen(TwoPanelsActivity.class, "EXTRA_FORM_TWO_PANEL_MAP", true);
    // Group 2 comes from form 3's ID_TAXO_GROUP.
    assertEquals(2L, panels.detailFragment.speciesFragment.taxonomicType);
    panels.detailFragment.rootView.findViewById(R.id.close_edit_mode_button).performClick();
    // Closing the entry with no species shows this toast.
    assertEquals(app.getString(R.string.select_species), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theCountByTypeRowSavesOneCountPerType() throws Exception {
    // The start screen's simple-count button leads to the count-by-type list.
    SpeciesWithNumberActivity count = entry("Birds by contact type", R.id.start_simple_count_bt, SpeciesWithNumberActivity.class);
    count.searchEdit.setText("great");
    idle();
    pickSpecies(count.pagerAdapter.getFragment(0), count.searchEdit, "great");
    ListView rows = count.speciesListView;
    long id = rows.getAdapter().getItemId(0);
    ViewGroup row = (ViewGroup) rows.getAdapter().getView(0, null, rows);
    ViewGroup heard = (ViewGroup) row.findViewWithTag("listitem_specie_quantity_heard").getParent();
    // Two taps on the heard counter and one on seen give HEARD 2 and SEEN 1.
    heard.getChildAt(0).performClick();
    heard.getChildAt(0).performClick();
    ((ViewGroup) row.findViewWithTag("listitem_specie_quantity_seen").getParent()).getChildAt(0).performClick();

    DaoSession session = DaoSessionHelper.openSession(app, false);
    // Ordered by contact, HEARD sorts before SEEN.
    List<ObservationDetail> details = session.getObservationDetailDao().queryRaw("WHERE ID_OBSERVATION = ? ORDER BY CONTACT", String.valueOf(id));
    Observation observation = session.getObservationDao().load(id);
    DaoSessionHelper.release();
    assertEquals("HEARD", details.get(0).getContact());
    assertEquals(Integer.valueOf(2), details.get(0).getQuantity());
    assertEquals("SEEN", details.get(1).getContact());
    // The observation's quantity is the sum over types: 2 + 1 = 3, recorded as an exact value.
    assertEquals(Integer.valueOf(3), observation.getQuantity());
    assertEquals("EXACT_VALUE", observation.getEstimation_code());
    // A rebuilt row reads the stored count back, so the heard counter shows 2.
    row = (ViewGroup) rows.getAdapter().getView(0, null, rows);
    assertEquals("2", ((TextView) row.findViewWithTag("listitem_specie_quantity_heard")).getText().toString());

    // A recycled row counts for the observation it now shows.
    count.searchEdit.setText("blue");
    idle();
    pickSpecies(count.pagerAdapter.getFragment(0), count.searchEdit, "blue");
    // blue is the position of the Blue Tit: 1 when position 0 still holds the Great Tit, else 0.
    int blue = rows.getAdapter().getItemId(0) == id ? 1 : 0;
    // Builds the Great Tit's row first, then passes it as the view to reuse for the Blue Tit's
    // position.
    row = (ViewGroup) rows.getAdapter().getView(1 - blue, null, rows);
    // The recycled row must now count for the Blue Tit, not for the observation it was built for.
    row = (ViewGroup) rows.getAdapter().getView(blue, row, rows);
    ((ViewGroup) row.findViewWithTag("listitem_specie_quantity_heard").getParent()).getChildAt(0).performClick();
    session = DaoSessionHelper.openSession(app, false);
    int blueCount = session.getObservationDao().load(rows.getAdapter().getItemId(blue)).getQuantity();
    int greatCount = session.getObservationDao().load(id).getQuantity();
    DaoSessionHelper.release();
    // One heard tap gives the Blue Tit 1, while the Great Tit keeps its 3.
    assertEquals(1, blueCount);
    assertEquals(3, greatCount);
  }

  @Test
  public void thePlaybacksOfTheProtocolAreDownloadedFromTheServerAndPlayed() throws Exception {
    // The stub server's address is written into the protocol, so the playback download goes to it.
    String address = StubSetup.start(app);
    protocol("{\"playback\":[{\"id_species\":\"1\",\"url\":\"" + address + "media/great_tit.mp3\"}]}");
    File sound = new File(app.getFilesDir(), "great_tit.mp3");
    TwoPanelsActivity panels = entryScreen(TwoPanelsActivity.class, "EXTRA_FORM_TWO_PANEL_MAP", true);
    // The download runs in the background; the test waits until the file has content.
    waitFor(() -> sound.length() > 0);

    // Next time the screen opens, the sound is there to play.
    Intent again = panels.getIntent();
    // A second screen built from the same intent finds the file already downloaded.
    PlaybackFragment playbacks = Robolectric.buildActivity(TwoPanelsActivity.class, again).setup().get().mapFragment.playbackFragment;
    // Robolectric's player needs media info for this data source; here it is 2000 ms long with no
    // preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(2000, 0));
    playbacks.showPlaybackButton.performClick();
    assertEquals(1, playbacks.playbackList.getAdapter().getCount());
    playbacks.playbackList.performItemClick(null, 0, 0);
    assertTrue(playbacks.mediaPlayer.isPlaying());
    // The played playback is recorded under the species id, "1".
    assertEquals("1", preferences.getString("playback_played", ""));
  }
}
