/*
 * Robolectric tests that drive the home screen's sync button from end to end against the stub
 * server started by StubSetup. setUp logs in and loads websites and the species selection, so a
 * sync has a user and reference data. Each test inserts rows through short write sessions, taps
 * sync, then checks what the stub received, the text of the last dialog and the database. tearDown
 * restores the stub's minimum version and releases leftover sessions, because the session helper
 * keeps its state in static fields.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.sync.DrarerenSync;
import app.sync.StubSetup;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.stub.StubServer;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J9: the home sync button sends what was recorded, within the server's rules. */
@RunWith(RobolectricTestRunner.class)
public class SynchronisationTaskTest {
  private Application app;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    // Clears the cached open helper, so the helper is built again for this test's application
    // instead of reusing the one from an earlier test.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    StubSetup.start(app);
    // Stores a network-check time one hour in the future with a false result, and marks first
    // start as done, before any activity is built. commit writes at once, so the screen reads
    // these values.
    prefs.edit().putLong("last_network_check_time", System.currentTimeMillis() + 3600000)
        .putBoolean("last_network_check_result", false).putBoolean("first_start", false).commit();
    // Granted ahead of time, since a test cannot answer a permission prompt.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    DrarerenSync sync = new DrarerenSync(app);
    // The login must succeed before anything else. The two loads after it fill the websites and
    // the species selection that the inserted observations point to.
    assertTrue(sync.login("anna@example.org", "secret"));
    sync.loadWebsites(true);
    sync.syncSpeciesSelection();
  }

  @After
  public void tearDown() {
    ((ObjectNode) StubServer.data().get("version")).put("min_version", 171);
    // openCount counts sessions not yet released. A failed assertion, or a test that opens a
    // session only to read, leaves some open, and this loop closes them one at a time.
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  /**
   * Each insert opens and releases its own write session, so none stays open. The entity comes
   * back with the id the insert gave it.
   */
  private static <T> T insert(T entity) {
    DaoSessionHelper.openSession(RuntimeEnvironment.getApplication(), true).insert(entity);
    DaoSessionHelper.release();
    return entity;
  }

  /**
   * A finished observation of species 3 with quantity 1 at the given time; a null idForm means it
   * belongs to no form.
   */
  private static Observation observation(long at, String idForm) {
    Observation observation = new Observation();
    observation.setId_specie(3L);
    observation.setQuantity(1);
    observation.setObservated_at(at);
    // Far from the places of the other tests, which list what the stub keeps "around" them.
    observation.setLatitude(64.1);
    observation.setLongitude(-21.9);
    observation.setId_form(idForm);
    observation.setFinished(true);
    observation.setForm_ready(false);
    return insert(observation);
  }

  /**
   * ShadowDialog remembers the dialog shown last, so after a sync this is the result dialog.
   */
  private static AlertDialog latestDialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String message(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  /** Taps the sync button, confirms and waits for the run's result. */
  private static void synchronise(HomeFragmentActivity home) throws InterruptedException {
    home.syncButton.performClick();
    // The sync button first opens a confirmation dialog; pressing its positive button is what
    // starts the task.
    latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The task runs off the main thread. The loop idles the main looper, so work the task posts
    // gets handled, and waits up to 3000 times 10 ms, 30 s in all, for FINISHED.
    for (int i = 0; i < 3000 && home.syncTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // Moves the main looper's clock forward 2.1 s, so messages posted with a delay up to that long
    // after the run are handled before the assertions.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
  }

  /** A place's SENT and PICTURE_SENT columns, as the client marks them. */
  private static String placeSent(long id) {
    // A read session opened here only to reach the raw database for plain SQL; it is released even
    // if the query throws.
    DaoSessionHelper.openSession(RuntimeEnvironment.getApplication(), false);
    try {
      // The two flags are joined with a space, so a place sent together with its picture reads "1
      // 1".
      return DatabaseUtils.stringForQuery(DaoSessionHelper.database,
          "SELECT SENT || ' ' || PICTURE_SENT FROM mb_place WHERE _id = ?", new String[]{String.valueOf(id)});
    } finally {
      DaoSessionHelper.release();
    }
  }

  @Test
  public void recordedDataReachesTheServerInBatchesAndIsMarkedSent() throws Exception {
    // The three bytes {1, 2, 3} encode in Base64 as AQID, the value checked below in the media
    // request.
    File photo = new File(app.getFilesDir(), "owl.jpg");
    Files.write(photo.toPath(), new byte[]{1, 2, 3});
    Form form = new Form();
    form.setId_form("7_1700000000000_1");
    form.setTime_start(System.currentTimeMillis() - 60000);
    form.setTime_stop(System.currentTimeMillis());
    // The trace must reach the server exactly as written here, as the trace assertion checks.
    form.setTrace("7.36 46.23 1700000000 5 0;");
    insert(form);
    Media media = new Media();
    media.setId_observation(observation(System.currentTimeMillis(), form.getId_form()).getId());
    media.setImage_url(photo.getPath());
    media.setSent(false);
    insert(media);
    // Together with the form's own observation this makes 17, which the client sends as a batch of
    // 16 followed by a batch of 1.
    for (int i = 0; i < 16; i++) {
      observation(System.currentTimeMillis(), null);
    }
    Place place = new Place("0__7_1", "Owl nest", 46.2, 7.3, 1, 1, 0, "{}", true, false, false);
    place.setPicture_url(photo.getPath());
    long placeId = insert(place).getId();
    // Counted first, so the assertions below look only at requests made by this sync.
    int batches = StubServer.received("observations").size();
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // The notification must be present once the home screen has started and gone after a
    // successful sync.
    assertNotNull(shadowOf(notifications).getNotification(35216));

    synchronise(home);

    assertEquals(app.getString(R.string.home_dialog_successful_message), message(latestDialog()));
    List<JsonNode> received = StubServer.received("observations");
    // Exactly two new observation requests, the first with 16 observations and the second with 1,
    // sharing a single batch value.
    assertEquals(batches + 2, received.size());
    assertEquals(16, received.get(batches).get("observations").size());
    assertEquals(1, received.get(batches + 1).get("observations").size());
    assertEquals(received.get(batches).get("batch"), received.get(batches + 1).get("batch"));
    // The batch value is 7, then a date and time, then _17, the total number of observations sent.
    assertTrue(received.get(batches).get("batch").asText().matches("7_\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d_17"));
    List<JsonNode> traces = StubServer.received("trace");
    // Only the latest request of each kind is checked, because requests from earlier tests can
    // still be in the stub.
    assertEquals("7.36 46.23 1700000000 5 0;", traces.get(traces.size() - 1).get("trace").asText());
    List<JsonNode> photos = StubServer.received("media");
    assertEquals("AQID", photos.get(photos.size() - 1).get("image").asText());
    List<JsonNode> places = StubServer.received("place");
    assertEquals("Owl nest", places.get(places.size() - 1).get("name").asText());
    assertEquals("1 1", placeSent(placeId));
    // Sent observations are deleted from the device. The session opened here is released in
    // tearDown.
    assertEquals(0, DaoSessionHelper.openSession(app, false).getObservationDao().count());
    assertNull(shadowOf(notifications).getNotification(35216));
  }

  @Test
  public void serverVersionAndTimeHoldTheSyncBack() throws Exception {
    // The id is kept so the test can check later that this observation was deleted by the warned
    // sync.
    long now = observation(System.currentTimeMillis(), null).getId();
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    int batches = StubServer.received("observations").size();

    // Two versions ahead of the app (versionCode 171): blocked before anything is sent.
    ((ObjectNode) StubServer.data().get("version")).put("min_version", 173);
    synchronise(home);
    assertEquals(app.getString(R.string.home_dialog_update_application_message), message(latestDialog()));
    // No observation request reached the stub while the sync was blocked.
    assertEquals(batches, StubServer.received("observations").size());

    // One version ahead: sent, with a warning.
    ((ObjectNode) StubServer.data().get("version")).put("min_version", 172);
    synchronise(home);
    assertEquals(app.getString(R.string.home_dialog_warning_update_application_message), message(latestDialog()));
    // The observation is gone, so the warning did not stop the upload.
    assertNull(DaoSessionHelper.openSession(app, false).getObservationDao().load(now));
    DaoSessionHelper.release();

    // Dated more than 180 s after the server's time: kept on the device.
    long future = observation(System.currentTimeMillis() + 3600000, null).getId();
    synchronise(home);
    assertEquals(app.getString(R.string.home_dialog_observation_in_futur_message), message(latestDialog()));
    // The future-dated observation is still stored. The session opened here is released in
    // tearDown.
    assertNotNull(DaoSessionHelper.openSession(app, false).getObservationDao().load(future));
  }

  @Test
  public void refusedPasswordIsAskedAgainAndKeepsTheLogin() throws Exception {
    observation(System.currentTimeMillis(), null);
    // A stored password that the stub refuses, in the same underscore-prefixed form the final
    // assertion expects.
    prefs.edit().putString("user_password", "_stale").commit();
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    int batches = StubServer.received("observations").size();

    synchronise(home);

    AlertDialog ask = latestDialog();
    assertEquals(app.getString(R.string.home_dialog_ask_password_message), message(ask));
    // The refusal happens before any observation is sent.
    assertEquals(batches, StubServer.received("observations").size());
    // Only the password is typed; the e-mail field shows the login as a hint.
    ((EditText) ask.findViewById(R.id.password)).setText("secret");
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The login is kept as it was, even though only the password was typed again.
    assertEquals("anna@example.org", prefs.getString("user_login", ""));
    // The stored value is an underscore followed by the md5 of the fixed prefix string joined to
    // the md5 of the typed password.
    assertEquals("_" + ObservationUtils.md5("SALT_PLACEHOLDER" + ObservationUtils.md5("secret")), prefs.getString("user_password", ""));
  }
}
