/*
 * Robolectric tests that store their input first, through a DaoSession from DaoSessionHelper or as
 * files in the activity's cache dir, and then call ObservationUtils' static methods with the
 * activity as context. Each test releases its session before those calls, which reach the data
 * only through the activity. setUp resets the open helper's static instance and builds a new
 * activity. tearDown releases sessions until DaoSessionHelper.openCount is zero, so a test that
 * fails midway leaves no open session for the next one.
 */
package ch.drareren.naturalist.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.OpenHelperWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The checks ObservationUtils makes when an observation or a protocol form is saved. */
@RunWith(RobolectricTestRunner.class)
public class ObservationUtilsTest {
  private Activity activity;

  @Before
  public void setUp() {
    // Statics can outlive a test in Robolectric's sandbox; clearing mInstance keeps a helper made
    // in an earlier test, against that test's activity, from being picked up again.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    // setup() takes the activity through create, start and resume, giving a live Context for the
    // database and for the views built below.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() {
    // Loops because a session may be opened more than once; it ends only because each release
    // lowers openCount.
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  @Test
  public void theDetailsOfAnObservationMayNotCountMoreThanItsQuantity() {
    DaoSession session = DaoSessionHelper.openSession(activity, true);
    // Observation 7 gets details counting 2 + 3 = 5; the 10 of the detail for observation 8 must
    // not be added to them.
    session.insert(new ObservationDetail(null, 2, "A", "M", "U", "U", 7L, "U", "U", "U", "d1"));
    session.insert(new ObservationDetail(null, 3, "J", "F", "U", "U", 7L, "U", "U", "U", "d2"));
    session.insert(new ObservationDetail(null, 10, "A", "M", "U", "U", 8L, "U", "U", "U", "d3"));
    // Released before the checks, which reach the data only through the activity.
    DaoSessionHelper.release();

    // 5 counted details against a quantity of 4 fail and against 5 pass, so equal is allowed;
    // observation 9 has no detail, so its sum of 0 passes even a quantity of 0.
    assertFalse(ObservationUtils.checkDetailCount(activity, 4, 7L));
    assertTrue(ObservationUtils.checkDetailCount(activity, 5, 7L));
    assertTrue(ObservationUtils.checkDetailCount(activity, 0, 9L));
  }

  private static Observation observation(long specie, double latitude, double longitude, long time) {
    Observation observation = new Observation();
    observation.setId_specie(specie);
    observation.setLatitude(latitude);
    observation.setLongitude(longitude);
    observation.setObservated_at(time);
    return observation;
  }

  @Test
  public void theSameSpeciesAtTheSameSecondAndPointIsADuplicate() {
    // The saved sighting is species 12 at 1_700_000_000_500 ms, that is 500 ms into second
    // 1_700_000_000.
    List<Observation> saved = Collections.singletonList(observation(12L, 46.1234567, 7.1234567, 1_700_000_000_500L));

    // As these asserts show, false marks a duplicate: coordinates off by only 1e-8 and 9e-8 count
    // as the same point, and 900 ms falls in the same second as 500 ms.
    assertFalse(ObservationUtils.isDuplicateObservation(saved, 46.12345671, 7.12345679, 1_700_000_000_900L, 12L, 1L));
    // Only 500 ms later but in the next second, 1_700_000_001, so it is kept (true): the check
    // goes by whole seconds, not by a one-second window.
    assertTrue(ObservationUtils.isDuplicateObservation(saved, 46.1234567, 7.1234567, 1_700_000_001_000L, 12L, 1L));
    assertTrue(ObservationUtils.isDuplicateObservation(saved, 46.1234567, 7.1234567, 1_700_000_000_500L, 13L, 1L));
    // A latitude 0.0001 away makes a different point.
    assertTrue(ObservationUtils.isDuplicateObservation(saved, 46.1235567, 7.1234567, 1_700_000_000_500L, 12L, 1L));
    // In group 14 one sighting of a species per day and place is kept.
    assertFalse(ObservationUtils.isDuplicateObservation(saved, 46.1234567, 7.1234567, 1_700_000_060_000L, 12L, 14L));
  }

  @Test
  public void aProtocolStepGetsItsFlagsCommentsAndTheFieldsShownForItsPlaceTypeInOrder() {
    // Every value, flags and numbers too, is a JSON string, so the loader has to turn "1"/"0" into
    // booleans and digits into ints.
    String field = "\"display_transect\":\"1\",\"display_polygone\":\"1\",\"mandatory\":\"0\",\"mandatory_point\":\"1\","
        + "\"mandatory_transect\":\"0\",\"mandatory_polygone\":\"0\",\"empty_choice\":\"1\",\"default\":\"\",";
    String json = "{\"two_panel_map\":\"1\",\"allow_empty_form\":\"1\",\"count_types\":[\"simple\"],\"auto_hidden\":\"0\","
        + "\"popup_no_value\":\"1\",\"config_protocol_daily\":{\"census_not_done\":\"1\"},\"field_list\":{"
        + "\"1\":{\"name\":\"WEATHER\",\"display_type\":\"form_start\",\"display_point\":\"1\"," + field
        + "\"type\":\"select\",\"field_order\":\"2\",\"TEXT_ENGLISH\":\"Weather\",\"params\":{"
        + "\"a\":{\"param_name\":\"RAIN\",\"value\":\"r\",\"order_id\":\"2\",\"TEXT_ENGLISH\":\"Rain\"},"
        + "\"b\":{\"param_name\":\"SUN\",\"value\":\"s\",\"order_id\":\"1\",\"TEXT_ENGLISH\":\"Sun\"}}},"
        + "\"2\":{\"name\":\"OBSERVERS\",\"display_type\":\"form_both\",\"display_point\":\"1\"," + field
        + "\"type\":\"integer\",\"field_order\":\"1\",\"TEXT_ENGLISH\":\"Observers\"},"
        + "\"3\":{\"name\":\"END\",\"display_type\":\"form_end\",\"display_point\":\"1\"," + field
        + "\"type\":\"string\",\"field_order\":\"3\",\"TEXT_ENGLISH\":\"End\"},"
        + "\"4\":{\"name\":\"AREA\",\"display_type\":\"form_start\",\"display_point\":\"0\"," + field
        + "\"type\":\"string\",\"field_order\":\"4\",\"TEXT_ENGLISH\":\"Area\"}},"
        + "\"comment_list\":{\"c1\":{\"TEXT_ENGLISH\":\"Habitat\"}},\"nbre_passage\":\"2\"}";
    DaoSessionHelper.openSession(activity, true).insert(new FieldProtocol(null, 1, "CBBM", json));
    DaoSessionHelper.release();

    FormLoadResult start = ObservationUtils.getFieldProtocolConfig(activity, 1, "CBBM", "subplace", "form_start");
    assertEquals(Arrays.asList(true, true, true, false, true, true),
        Arrays.asList(start.twoPanels, start.countNull, start.hasPlace, start.hideAll, start.popupNoValue, start.censusNotDone));
    assertEquals("Habitat", start.comments.get("c1"));
    assertEquals(2, start.visitCount);
    List<FormField> fields = start.fields;
    // OBSERVERS comes first because its field_order "1" is below WEATHER's "2", although WEATHER
    // has the lower key in field_list.
    assertEquals(Arrays.asList("OBSERVERS", "WEATHER"), Arrays.asList(fields.get(0).key, fields.get(1).key));
    // name holds the display_type, while key holds the JSON name.
    assertEquals("form_both", fields.get(0).name);
    // The end step also starts with OBSERVERS, a "form_both" field, so END (field_order 3) comes
    // second.
    FormField end = (FormField) ObservationUtils.getFieldProtocolConfig(activity, 1, "CBBM", "subplace", "form_end").fields.get(1);
    assertEquals("END", end.key);

    FormField weather = fields.get(1);
    LinearLayout layout = new LinearLayout(activity);
    weather.addView(layout, activity, activity, "subplace", "RAIN", false);
    // Reads back the param_name "RAIN", not its value "r" or its text "Rain".
    assertEquals("RAIN", weather.readValue(layout));
    // Options follow order_id, so SUN (1) comes before RAIN (2) although RAIN is listed first; the
    // text comes from TEXT_ENGLISH.
    assertEquals("Sun", ((SelectOption) weather.options.get(0)).text);
    // Required for a subplace though mandatory is "0"; of the mandatory flags only mandatory_point
    // is "1".
    assertTrue(weather.isRequired("subplace"));
  }

  @Test
  public void theCacheSizeCountsFoldersWithManySubfolders() throws Exception {
    File root = new File(activity.getCacheDir(), "tiles");
    for (int x = 0; x < 12; x++) {
      File folder = new File(root, "14/" + x);
      folder.mkdirs();
      try (FileOutputStream out = new FileOutputStream(new File(folder, "1.png"))) {
        out.write(new byte[10]);
      }
    }
    // Folder 14 holds 12 subfolders, more than the 10 passed in, yet all 12 files of 10 bytes, 120
    // in all, are counted.
    assertEquals(120L, ObservationUtils.getDirSize(root, 10));
  }
}
