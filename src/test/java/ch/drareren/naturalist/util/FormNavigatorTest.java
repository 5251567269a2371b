/*
 * Checks which screen FormNavigator.startNextFormActivity starts after each step of the form flow.
 * next builds an activity of the step's class without running its lifecycle and asks the navigator
 * for the next screen with observation id 5 and the given extras. It returns the started intent,
 * and assertNext compares that intent's target class. The map mode and species display preferences
 * are written before each group of checks, since the new-observation route follows them. The
 * protocol, update and earlier-form routes follow the extras.
 */
package ch.drareren.naturalist.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.DateTimeActivity;
import ch.drareren.naturalist.ui.addobservation.DistanceActivity;
import ch.drareren.naturalist.ui.addobservation.FormCommentActivity;
import ch.drareren.naturalist.ui.addobservation.FormEndActivity;
import ch.drareren.naturalist.ui.addobservation.FormTimeActivity;
import ch.drareren.naturalist.ui.addobservation.LevelFamilyActivity;
import ch.drareren.naturalist.ui.addobservation.LevelSpecieActivity;
import ch.drareren.naturalist.ui.addobservation.LevelTaxonomicActivity;
import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.addobservation.NumberActivity;
import ch.drareren.naturalist.ui.addobservation.PlusActivity;
import ch.drareren.naturalist.ui.addobservation.ProtocolPlaceActivity;
import ch.drareren.naturalist.ui.addobservation.ProtocolSiteActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieIsPreviousFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.SpeciesWithNumberActivity;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen that FormNavigator.startNextFormActivity opens after each step of the form flow. */
@RunWith(RobolectricTestRunner.class)
public class FormNavigatorTest {

  /**
   * Only the instance is built and no onCreate runs; the route comes from the activity's class and
   * the extras passed here.
   */
  private static Intent next(Class<? extends Activity> from, Bundle extras) {
    Activity activity = Robolectric.buildActivity(from).get();
    FormNavigator.startNextFormActivity(activity, 5L, extras);
    return shadowOf(activity).getNextStartedActivity();
  }

  private static void assertNext(Class<?> expected, Class<? extends Activity> from, Bundle extras) {
    // The starting screen's simple name is the failure message, so a broken step names itself.
    assertEquals(from.getSimpleName(), expected.getName(), next(from, extras).getComponent().getClassName());
  }

  /**
   * Reads alternating keys and values. Boolean and Long values are stored as such and anything
   * else is cast to String, so an odd count or any other type throws.
   */
  private static Bundle extras(Object... keysAndValues) {
    Bundle bundle = new Bundle();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      if (value instanceof Boolean) bundle.putBoolean((String) keysAndValues[i], (Boolean) value);
      else if (value instanceof Long) bundle.putLong((String) keysAndValues[i], (Long) value);
      else bundle.putString((String) keysAndValues[i], (String) value);
    }
    return bundle;
  }

  private static void setPreferences(String mapMode, String speciesDisplay) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // The map mode key comes from a string resource, while the species display key is literal.
    preferences.edit()
        .putString(RuntimeEnvironment.getApplication().getString(R.string.preference_key_mapmode), mapMode)
        .putString("preference_key_species_display", speciesDisplay).commit();
  }

  @Test
  public void aNewObservationGoesToThePlaceBySettingThenToTheSpeciesBySettingThenToTheCount() {
    setPreferences("1", "2");
    // Null extras are accepted for the first step from home.
    assertNext(MapActivity.class, HomeFragmentActivity.class, null);
    // From home, a previous observation starts with its date and time.
    assertNext(DateTimeActivity.class, HomeFragmentActivity.class, extras("IS_PREVIOUS_OBSERVATION", true));
    assertNext(MapActivity.class, DateTimeActivity.class, extras());
    assertNext(SpecieFragmentActivity.class, MapActivity.class, extras());
    assertNext(NumberActivity.class, SpecieFragmentActivity.class, extras());
    assertNext(PlusActivity.class, NumberActivity.class, extras());
    // After Plus the flow comes back to the map for the next observation.
    assertNext(MapActivity.class, PlusActivity.class, extras());

    setPreferences("0", "1");
    // With map mode "0" and species display "1", the place step is DistanceActivity. Species are
    // then picked level by level: taxonomic, family, species.
    assertNext(DistanceActivity.class, HomeFragmentActivity.class, null);
    assertNext(LevelTaxonomicActivity.class, DistanceActivity.class, extras());
    assertNext(LevelFamilyActivity.class, LevelTaxonomicActivity.class, extras());
    assertNext(LevelSpecieActivity.class, LevelFamilyActivity.class, extras());
    assertNext(NumberActivity.class, LevelSpecieActivity.class, extras());
  }

  @Test
  public void aProtocolVisitGoesThroughSiteAndPlaceToTheStartScreenAndThenToItsEntryScreen() {
    setPreferences("1", "2");
    // Site, then place, then the comment screen that starts the visit.
    assertNext(ProtocolPlaceActivity.class, ProtocolSiteActivity.class, extras());
    assertNext(FormCommentActivity.class, ProtocolPlaceActivity.class, extras());
    // With no count extras the comment screen opens the map.
    assertNext(MapActivity.class, FormCommentActivity.class, extras());
    assertNext(TwoPanelsActivity.class, FormCommentActivity.class,
        extras("EXTRA_FORM_TWO_PANEL_MAP", true, "EXTRA_COUNT_TYPE", "simple"));
    // The count type alone opens the species list with numbers; with the two-panel flag as well,
    // the two-panel screen is chosen.
    assertNext(SpeciesWithNumberActivity.class, FormCommentActivity.class, extras("EXTRA_COUNT_TYPE", "simple"));
    // A form that counted nothing ends at once.
    assertNext(FormEndActivity.class, FormCommentActivity.class,
        extras("EXTRA_NULL_COUNT", true, "EXTRA_FORM_TWO_PANEL_MAP", true));
    // The trace flag is carried into the next intent.
    assertTrue(next(FormCommentActivity.class, extras("EXTRA_FORM_RECORD_TRACE", true))
        .getBooleanExtra("EXTRA_FORM_RECORD_TRACE", false));
  }

  @Test
  public void earlierFormsAndUpdatesSkipTheStepsTheyDoNotNeedAndKeepTheFormExtras() {
    setPreferences("1", "2");
    Bundle picker = extras("FORM_ID", 3L, "IS_PREVIOUS_OBSERVATION", true);
    // With FORM_ID and IS_PREVIOUS_OBSERVATION set, both Map and Plus go to the earlier-species
    // picker.
    assertNext(SpecieIsPreviousFragmentActivity.class, MapActivity.class, picker);
    assertNext(SpecieIsPreviousFragmentActivity.class, PlusActivity.class, picker);
    // Adding DELAYED_FORM_IS_UPDATE sends Map back to Plus instead.
    assertNext(PlusActivity.class, MapActivity.class,
        extras("FORM_ID", 3L, "IS_PREVIOUS_OBSERVATION", true, "DELAYED_FORM_IS_UPDATE", true));
    // A form with a time stop goes from Plus to FormTimeActivity.
    assertNext(FormTimeActivity.class, PlusActivity.class, extras("FORM_ID", 3L, "EXTRA_FORM_HAS_TIMESTOP", true));
    // An update only walks the taxonomic levels, then returns to the Plus screen.
    assertNext(LevelFamilyActivity.class, LevelTaxonomicActivity.class, extras("IS_UPDATE", true));
    // An update also goes straight from the map back to Plus.
    assertNext(PlusActivity.class, MapActivity.class, extras("IS_UPDATE", true));

    // The intent gets the observation id given to the navigator, 5, and keeps FORM_ID, the project
    // id and the previous flag as they were passed.
    Intent intent = next(MapActivity.class, extras("FORM_ID", 3L, "EXTRA_PROJECT_ID", "p1", "IS_PREVIOUS_OBSERVATION", false));
    assertEquals(5L, intent.getLongExtra("OBSERVATION_ID", 0));
    assertEquals(3L, intent.getLongExtra("FORM_ID", 0));
    assertEquals("p1", intent.getStringExtra("EXTRA_PROJECT_ID"));
    assertFalse(intent.getBooleanExtra("IS_PREVIOUS_OBSERVATION", true));
  }
}
