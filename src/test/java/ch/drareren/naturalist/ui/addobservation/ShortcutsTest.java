/*
 * Drives the species screen under Robolectric to check shortcut groups, which are created, copied,
 * renamed and deleted from the spinner, and single species shortcuts, which are made by
 * long-pressing a species and then shown, picked, hidden and removed in the grid. setUp resets the
 * open-helper singleton, seeds preferences, two species and one observation, then releases its
 * session so the screen opens its own. Each test either inserts its own mb_config rows or creates
 * them through the screen, then reads the stored JSON back through config and group. speciesScreen
 * opens the screen the way the map's next step does. idle advances the main looper so posted work
 * and dialogs have run before each assertion.
 */
package ch.drareren.naturalist.ui.addobservation;

import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.MbConfig;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationSaver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Species shortcuts (J13): groups from the spinner menu, a shortcut from a species, the grid. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
  private Application app;
  private SharedPreferences preferences;
  /**
   * Id of the observation created in setUp, which speciesScreen hands to the form navigator.
   */
  private long observationId;

  @Before
  public void setUp() {
    // Nulling the static instance makes the open helper get built again for this test's
    // application instead of being reused from an earlier test.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    app = RuntimeEnvironment.getApplication();
    preferences = PreferenceManager.getDefaultSharedPreferences(app);
    // User 7 is the same user id later passed to createObservation.
    preferences.edit().putInt("user_id", 7).putString("taxo_website_1", "1").commit();
    // The tests refer to these rows by id: Great Tit is species 1 in family 1, and Common Raven is
    // species 2 in family 2, both in taxonomic group 1.
    sql("INSERT INTO mb_taxo_group (_id, NAME) VALUES (1, 'Birds')");
    sql("INSERT INTO mb_family (_id, NAME, ID_TAXO_GROUP) VALUES (1, 'Paridae', 1), (2, 'Corvidae', 1)");
    sql("INSERT INTO mb_species (_id, LATIN_NAME, ENGLISH_NAME, ID_FAMILY, SYS_ORDER, IS_USED, CATEGORY, RARITY, IS_DELETED)"
        + " VALUES (1, 'Parus major', 'Great Tit', 1, 1, 1, 'A', 'common', 0), (2, 'Corvus corax', 'Common Raven', 2, 2, 1, 'A', 'rare', 0)");
    // The session is opened with true because keywords and an observation are written. It is
    // released at the end of setUp so that the activities open and release their own sessions.
    DaoSession session = DaoSessionHelper.openSession(app, true);
    // Adds search keywords for Great Tit. The second test types "great" and waits for exactly one
    // match.
    ObservationSaver.insertKeywords(DaoSessionHelper.getDatabase(), "1", "en", "Great Tit");
    // Only the new observation's id is kept.
    observationId = ObservationSaver.createObservation(preferences, session, session.getObservationDao(), 7, 1, false, null,
        System.currentTimeMillis(), "").getId();
    DaoSessionHelper.release();
  }

  @After
  public void tearDown() {
    // Releases until the counter is zero, so that a session left open by a failed assertion or by
    // an activity does not carry over into the next test.
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  /**
   * Loads the mb_config row with this code in a short session and parses its JSON value. It
   * returns null when no row exists, which is how the first test checks that a deleted group's
   * shortcut list is gone.
   */
  private JSONObject config(String code) throws Exception {
    List<MbConfig> rows = DaoSessionHelper.openSession(app, false).getMbConfigDao().queryRaw("WHERE code = ?", code);
    DaoSessionHelper.release();
    return rows.isEmpty() ? null : new JSONObject(rows.get(0).getJson_value());
  }

  /**
   * Looks a group up by name in the user's list stored under shortcut_list_group_0. It returns
   * null when no entry has that name, for example the old name after a rename.
   */
  private JSONObject group(String name) throws Exception {
    JSONArray groups = config("shortcut_list_group_0").getJSONArray("shortcut_groups");
    for (int i = 0; i < groups.length(); i++) {
      if (groups.getJSONObject(i).getString("name").equals(name)) {
        return groups.getJSONObject(i);
      }
    }
    return null;
  }

  /** The species screen as the map's "next" opens it. */
  private SpecieFragmentActivity speciesScreen() {
    // The map activity is only built, not set up, and serves as the context from which
    // FormNavigator starts the next form. The intent it started is taken from its shadow and
    // replayed into a fully set up, visible species screen.
    Activity map = Robolectric.buildActivity(MapActivity.class).get();
    FormNavigator.startNextFormActivity(map, observationId, new Bundle());
    Intent intent = shadowOf(map).getNextStartedActivity();
    SpecieFragmentActivity species = Robolectric.buildActivity(SpecieFragmentActivity.class, intent).setup().visible().get();
    // Two seconds of looper time let delayed work such as list loading finish before the screen is
    // returned.
    idle();
    return species;
  }

  private static void idle() {
    // Moves the main looper's clock forward by two seconds, running every task posted or delayed
    // within that window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  private static List<String> spinnerEntries(SpecieFragmentActivity species) {
    List<String> entries = new ArrayList<>();
    // The adapter lists the group names first, followed by the four action entries used by action.
    for (int i = 0; i < species.spinner.getAdapter().getCount(); i++) {
      entries.add((String) species.spinner.getAdapter().getItem(i));
    }
    return entries;
  }

  private static List<String> grid(SpecieFragmentActivity species) {
    List<String> cells = new ArrayList<>();
    // A hidden shortcut panel gives an empty list, so a hidden panel and an empty grid compare the
    // same.
    if (species.shortcutFragment.rootView.getVisibility() == View.VISIBLE) {
      for (int i = 0; i < species.shortcutFragment.adapter.getCount(); i++) {
        cells.add((String) species.shortcutFragment.adapter.getItem(i));
      }
    }
    return cells;
  }

  /** Picks a spinner action (0 new, 1 copy, 2 rename, 3 delete) and returns its dialog. */
  private static Dialog action(SpecieFragmentActivity species, int action) {
    // The action entries follow the groups. With the two groups Atlas and Birds, "New group" (0)
    // is at position 2 and "Delete group" (3) is at position 5.
    species.spinner.setSelection(species.shortcutGroups.size() + action);
    idle();
    return ShadowDialog.getLatestDialog();
  }

  private static void typeAndConfirm(Dialog dialog, String name) {
    ((EditText) dialog.findViewById(R.id.shortcut_txt_grp)).setText(name);
    // Pressing OK and then idling lets the save and the spinner refresh run before the caller
    // asserts.
    dialog.findViewById(R.id.ok_shortcut_group).performClick();
    idle();
  }

  private static void nextSecond() throws InterruptedException {
    // Sleeps in 20 ms steps until currentTimeMillis divided by 1000 changes, for example from 1000
    // to 1001, so that the next steps run in a later whole second.
    long second = System.currentTimeMillis() / 1000;
    while (System.currentTimeMillis() / 1000 == second) {
      Thread.sleep(20);
    }
  }

  @Test
  public void groupsAreCreatedCopiedRenamedAndDeletedFromTheSpinner() throws Exception {
    // Three rows are inserted. The user's list (code shortcut_list_group_0) holds the editable
    // "Birds" with id 0_1. The shortcut list keyed by that id holds Common Raven, species 2, as
    // "CoCo" in red. A second list (shortcut_list_group_1) holds the non-editable "Atlas" with id
    // 1_3.
    sql("INSERT INTO mb_config (CODE, JSON_VALUE, IS_DELETED) VALUES ('shortcut_list_group_0', "
        + "'{\"shortcut_groups\":[{\"name\":\"Birds\",\"protocol_name\":\"\",\"editable\":\"1\",\"id\":\"0_1\",\"is_active\":\"1\"}]}', 0),"
        + " ('shortcut_list_0_1', '{\"shortcuts\":[{\"id_species\":\"2\",\"shortcut\":\"CoCo\",\"is_active\":\"1\",\"color\":\"FF0000\",\"order\":0}]}', 0),"
        + " ('shortcut_list_group_1', '{\"shortcut_groups\":[{\"name\":\"Atlas\",\"protocol_name\":\"\",\"editable\":\"0\",\"id\":\"1_3\",\"is_active\":\"1\"}]}', 0)");
    SpecieFragmentActivity species = speciesScreen();
    // Atlas is listed before Birds and the four actions follow. Birds starts selected, and its
    // grid shows CoCo.
    assertEquals(List.of("Atlas", "Birds", "New group", "Save as a copy", "Rename group", "Delete group"), spinnerEntries(species));
    assertEquals("Birds", species.spinner.getSelectedItem());
    assertEquals(List.of("CoCo"), grid(species));

    Dialog dialog = action(species, 0);
    // A name already in use is refused with a toast and the dialog stays open. The second, new
    // name closes it, selects the new group, stores it as active and shows an empty grid.
    typeAndConfirm(dialog, "Birds");
    assertEquals(app.getString(R.string.shortcut_group_already_exists), ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());
    typeAndConfirm(dialog, "Garden");
    assertFalse(dialog.isShowing());
    assertEquals("Garden", species.spinner.getSelectedItem());
    assertEquals("1", group("Garden").getString("is_active"));
    assertEquals(List.of(), grid(species));

    nextSecond();
    // Atlas comes from the non-editable list, so the delete action below only shows a toast and
    // leaves Atlas selected.
    species.spinner.setSelection(0);
    idle();
    action(species, 3);
    assertEquals(app.getString(R.string.shortcut_to_deleted_is_not_editable), ShadowToast.getTextOfLatestToast());
    assertEquals("Atlas", species.spinner.getSelectedItem());
    species.spinner.setSelection(1);
    idle();
    assertEquals(List.of("CoCo"), grid(species));
    // The copy dialog is pre-filled with the selected group's name. Confirming selects the copy,
    // which shows the same grid and has a stored shortcut list whose JSON equals that of Birds.
    dialog = action(species, 1);
    assertEquals("Birds", ((EditText) dialog.findViewById(R.id.shortcut_txt_grp)).getText().toString());
    typeAndConfirm(dialog, "Birds copy");
    assertEquals("Birds copy", species.spinner.getSelectedItem());
    assertEquals(List.of("CoCo"), grid(species));
    assertEquals(config("shortcut_list_0_1").toString(), config("shortcut_list_" + group("Birds copy").getString("id")).toString());

    // Renaming the selected "Birds copy" puts Forest in its spinner position and removes the old
    // name from the stored list. Forest's id is kept so the deletion can be checked below.
    typeAndConfirm(action(species, 2), "Forest");
    assertEquals(List.of("Atlas", "Birds", "Garden", "Forest"), spinnerEntries(species).subList(0, 4));
    assertEquals("Forest", species.spinner.getSelectedItem());
    String forestId = group("Forest").getString("id");
    assertNull(group("Birds copy"));

    // The negative button cancels the deletion, so Forest stays selected.
    action(species, 3);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals("Forest", species.spinner.getSelectedItem());
    // The positive button removes Forest from the spinner, so "New group" moves up to position 3.
    // The stored group entry stays with is_active "0", its shortcut list row is gone, and
    // preferences_sync is set to 1.
    action(species, 3);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(List.of("Atlas", "Birds", "Garden", "New group"), spinnerEntries(species).subList(0, 4));
    assertEquals("0", group("Forest").getString("is_active"));
    assertNull(config("shortcut_list_" + forestId));
    assertEquals(1, preferences.getInt("preferences_sync", 0));
  }

  @Test
  public void aLongPressedSpeciesBecomesAColouredShortcutThatTheGridShowsPicksHidesAndRemoves() throws Exception {
    SpecieFragmentActivity species = speciesScreen();
    // No spinner exists in this test, which inserts no shortcut groups.
    assertNull(species.spinner);
    ((EditText) species.findViewById(R.id.specie_edittext_search)).setText("great");
    SpecieListFragment page = (SpecieListFragment) species.mSpeciesPagerAdapter.fragments.get(0);
    // The search filters in the background, so this polls up to 300 times, with real sleeps and
    // looper time, until the first page's list holds exactly the one Great Tit row.
    for (int i = 0; i < 300 && (page.getListAdapter() == null || page.getListAdapter().getCount() != 1); i++) {
      Thread.sleep(10);
      idle();
    }
    ListView list = page.getListView();
    // A long press on row 0 (id 1) opens the shortcut dialog. Its pre-filled label is kept as the
    // expected text of the grid cell.
    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 1L);
    idle();
    Dialog shortcutDialog = ShadowDialog.getLatestDialog();
    String text = ((EditText) shortcutDialog.findViewById(R.id.shortcut_txt)).getText().toString();
    ((SeekBar) shortcutDialog.findViewById(R.id.seekBarColor)).setProgress(256);
    shortcutDialog.findViewById(R.id.ok_shortcut).performClick();
    idle();
    // With no group yet, confirming the shortcut opens the group-name dialog. "Mine" creates a
    // group that holds the new shortcut, and both dialogs close.
    typeAndConfirm(ShadowDialog.getLatestDialog(), "Mine");
    assertFalse(shortcutDialog.isShowing());
    JSONObject shortcut = config("shortcut_list_" + group("Mine").getString("id")).getJSONArray("shortcuts").getJSONObject(0);
    assertEquals("1", shortcut.getString("id_species"));
    assertEquals(text, shortcut.getString("shortcut"));
    assertEquals("0000FF", shortcut.getString("color"));
    // Saving the shortcut also picks the species and moves on to the number screen.
    assertEquals(NumberActivity.class.getName(), shadowOf(species).getNextStartedActivity().getComponent().getClassName());

    // Clearing the observation's species lets the grid click below be checked to set it back to 1.
    sql("UPDATE mb_observation SET ID_SPECIE = 0 WHERE _id = " + observationId);
    species = speciesScreen();
    assertEquals("Mine", species.spinner.getSelectedItem());
    assertEquals(List.of(text), grid(species));
    GridView cells = species.shortcutFragment.shortcutGrid;
    // The cell background is the stored color with full alpha, so "0000FF" becomes 0xFF0000FF.
    assertEquals(0xFF0000FF, ((ColorDrawable) cells.getAdapter().getView(0, null, cells).getBackground()).getColor());
    // Clicking the only cell picks species 1 for the observation and opens the number screen.
    cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, 0);
    idle();
    assertEquals(NumberActivity.class.getName(), shadowOf(species).getNextStartedActivity().getComponent().getClassName());
    DaoSession session = DaoSessionHelper.openSession(app, false);
    assertEquals(Long.valueOf(1), Long.valueOf(session.getObservationDao().load(observationId).getId_specie()));
    DaoSessionHelper.release();

    View collapse = species.findViewById(R.id.two_panels_shortcut_collapse);
    // A collapse hides the grid at once and stores "0" under preference_key_shortcuts_visible. The
    // second click shows the grid again.
    collapse.performClick();
    assertEquals(View.GONE, cells.getVisibility());
    assertEquals("0", preferences.getString("preference_key_shortcuts_visible", ""));
    idle();
    collapse.performClick();
    assertEquals(View.VISIBLE, cells.getVisibility());

    // A long press followed by the positive button removes the cell from the grid. The shortcut
    // stays in the stored list with is_active "0".
    cells.getOnItemLongClickListener().onItemLongClick(cells, null, 0, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(List.of(), grid(species));
    assertEquals("0", config("shortcut_list_" + group("Mine").getString("id")).getJSONArray("shortcuts").getJSONObject(0).getString("is_active"));

    // Back leaves the species screen at once.
    species.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(species.isFinishing());
  }
}
