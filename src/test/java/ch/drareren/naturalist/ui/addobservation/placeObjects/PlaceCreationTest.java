/*
 * Robolectric tests that drive the object-creation flow from start to finish. A map screen gets a
 * simulated GPS position and a pin answer from its page bridge. The form, orientation, radius and
 * last-choices screens are then filled in and chained through ScreenSteps.next, and the saved
 * Place rows are checked. Each test starts with a cleared open-helper singleton and user id 7.
 * tearDown releases every session that DaoSessionHelper still counts as open, so its static
 * counter is back at zero for the next test.
 */
package ch.drareren.naturalist.ui.addobservation.placeObjects;

import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.idle;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.next;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.plus;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.webview.JsViewInterface;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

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

/** Creating an object (job J23), screen after screen as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaceCreationTest {
  private Application app;

  @Before
  public void setUp() {
    // Clears the open helper's static singleton so that a helper built for an earlier test's
    // application is not reused.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    app = RuntimeEnvironment.getApplication();
    // The user id 7 comes back as the "_7_" part of the id_unique_mobile prefix checked in the
    // first test.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("user_id", 7).commit();
    // Both location permissions are granted up front so the map screen can receive the simulated
    // position.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  @After
  public void tearDown() {
    // Loops because each openSession adds one to openCount. A test that fails between an open and
    // its release would otherwise leave the count above zero.
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  private List<Place> places() {
    // Reads every Place and releases at once so the open count stays balanced. The tests call this
    // before and after a draft exists to count rows.
    List<Place> places = DaoSessionHelper.openSession(app, false).getPlaceDao().loadAll();
    DaoSessionHelper.release();
    return places;
  }

  /** A second tap on the same button counts only after the listener's one-second guard. */
  private static void later() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private static void touch(View view, int action, float x, float y) {
    // Down time and event time are both now, with no meta state. The event goes straight to the
    // view's dispatchTouchEvent, not through a window.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private PlaceCreation placeOnMap(double lon, double lat) {
    // Builds the start intent with an empty extras bundle, the same shape Home sends.
    return placeOnMap(new Intent(app, PlaceLocationMapActivity.class).putExtras(new Bundle()), lon, lat);
  }

  /** Home's "add_object" starts the map with an empty bundle; the page's pin answer leads to the form. */
  private PlaceCreation placeOnMap(Intent start, double lon, double lat) {
    // setup() runs create, start and resume, so the web view and its "DRAREREN" bridge exist
    // before callMapReady marks the page as ready.
    PlaceLocationMapActivity map = Robolectric.buildActivity(PlaceLocationMapActivity.class, start).setup().get();
    JsViewInterface bridge = (JsViewInterface) shadowOf(map.mapWebView).getJavascriptInterface("DRAREREN");
    bridge.callMapReady();
    // A GPS fix is shown and kept as the last position.
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLongitude(lon);
    fix.setLatitude(lat);
    fix.setAccuracy(12);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    // idle delivers the location callback on the main looper. The longitude is then expected in
    // preferences as its String.valueOf form, for example "6.5" in the first test.
    idle();
    assertEquals(String.valueOf(lon), PreferenceManager.getDefaultSharedPreferences(app).getString("last_longitude", ""));
    // The location button saves nothing yet: it makes the page call returnPosition, and the test
    // plays that answer by calling the bridge itself with a JSON string.
    map.findViewById(R.id.create_object_location).performClick();
    assertTrue(shadowOf(map.mapWebView).getLastLoadedUrl().contains("DRAREREN.returnPosition(res)"));
    // The tile under the pin is not loaded: the app asks first, OK goes on.
    bridge.returnPosition("{\"lon\":" + lon + ",\"lat\":" + lat + ",\"zoom\":15,\"screen_lat\":" + lat
        + ",\"screen_lon\":" + lon + ",\"tile_on_pin\":0,\"error\":\"\",\"place\":\"\"}");
    // idle lets the bridge answer reach the UI thread, so the confirmation dialog exists before
    // its OK button is clicked.
    idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Returns the PlaceCreation screen that the map starts once OK is pressed.
    return next(map, PlaceCreation.class);
  }

  @Test
  public void objectIsPlacedDescribedAndSavedFinished() throws Exception {
    PlaceCreation creation = placeOnMap(6.5, 46.25);
    type(creation, R.id.name_object, "Old barn");
    creation.findViewById(R.id.radio_button_choice_yearly).performClick();
    type(creation, R.id.place_height_ground, "4");
    type(creation, R.id.object_description, "Owl nest under the roof");

    // Camera: the picture goes to a file shared through the FileProvider.
    creation.findViewById(R.id.place_creation_take_photo).performClick();
    Intent camera = shadowOf(creation).getNextStartedActivity();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("ch.drareren.naturalist.provider", output.getAuthority());
    // A real JPEG is written to the path the activity chose, so the result handler finds a
    // non-empty image. The result data is null because the camera writes to EXTRA_OUTPUT.
    try (FileOutputStream out = new FileOutputStream(creation.photoUri.getPath())) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    shadowOf(creation).receiveResult(camera, Activity.RESULT_OK, null);
    idle();
    assertEquals(View.VISIBLE, creation.photoView.getVisibility());
    // Next without a marker on the photo is refused.
    creation.findViewById(R.id.next).performClick();
    assertEquals(app.getString(R.string.place_creation_tap_on_image), ShadowToast.getTextOfLatestToast());
    // The marker goes a quarter of the way across and halfway down. The saved marks are expected
    // as 25 and 50, those fractions times 100.
    float x = creation.photoView.getWidth() / 4f;
    float y = creation.photoView.getHeight() / 2f;
    touch(creation.photoView, MotionEvent.ACTION_DOWN, x, y);
    touch(creation.photoView, MotionEvent.ACTION_UP, x, y);
    // Lets the one-second guard run out after the refused Next press above, so this second press
    // counts.
    later();
    creation.findViewById(R.id.next).performClick();

    // Orientation: drag on the compass towards 112.5 degrees (north-north-west).
    PlaceCreationOrientation orientation = next(creation, PlaceCreationOrientation.class);
    View compass = orientation.directionView;
    // A 300 by 300 layout puts the compass centre at 150,150. The touch point is 60 px from it,
    // 22.5 degrees left of straight up, and the stored orientation is expected within 1 of 112.
    compass.layout(0, 0, 300, 300);
    touch(compass, MotionEvent.ACTION_MOVE, 150 - 22.96f, 150 - 55.43f);
    compass.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
    touch(compass, MotionEvent.ACTION_UP, 150 - 22.96f, 150 - 55.43f);
    orientation.findViewById(R.id.next).performClick();

    // Radius on the map, then the natural branch.
    PlaceCreationRadius radius = next(orientation, PlaceCreationRadius.class);
    ((JsViewInterface) shadowOf(radius.mapWebView).getJavascriptInterface("DRAREREN")).callMapReady();
    SeekBar seekBar = radius.findViewById(R.id.radius_seekbar);
    // setProgress makes the screen load displayObjectOnMap with lon, lat, radius 25 and the height
    // 4 typed on the form. Android calls onStopTrackingTouch only for a user drag, so the test
    // calls it itself.
    seekBar.setProgress(25);
    assertTrue(shadowOf(radius.mapWebView).getLastLoadedUrl().contains("displayObjectOnMap(6.5, 46.25, 25, 4)"));
    shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    radius.findViewById(R.id.natural).performClick();

    // Last choices: "Vegetation" in the site grid reveals the vegetation list.
    PlaceCreationLastChoices choices = next(radius, PlaceCreationLastChoices.class);
    // The grid and spinner ids come from the screen's viewIdsByName map, keyed by field name. The
    // grid is given a layout so its child views exist before child 1 is clicked.
    GridView sites = choices.findViewById((Integer) choices.viewIdsByName.get("NATURAL_OBJECT_TYPE_SITE"));
    sites.layout(0, 0, 480, 800);
    idle();
    sites.getChildAt(1).performClick();
    Spinner vegetal = choices.findViewById((Integer) choices.viewIdsByName.get("NATURAL_OBJECT_VEGETAL"));
    assertEquals(View.VISIBLE, ((View) vegetal.getParent()).getVisibility());
    vegetal.setSelection(1);
    choices.findViewById(R.id.save).performClick();
    // Save returns to Home. The single saved row is then checked field by field against what was
    // entered on each screen.
    assertEquals(HomeFragmentActivity.class.getName(), shadowOf(choices).getNextStartedActivity().getComponent().getClassName());

    List<Place> places = places();
    assertEquals(1, places.size());
    Place place = places.get(0);
    assertTrue(place.getId_unique_mobile().startsWith("0__7_"));
    assertEquals("Old barn", place.getName());
    assertEquals(6.5, place.getLon(), 1e-9);
    assertEquals(46.25, place.getLat(), 1e-9);
    // The yearly radio choice is expected as life span 2.
    assertEquals(2, (int) place.getLife_span());
    assertEquals(4, (int) place.getHeight());
    assertEquals("Owl nest under the roof", place.getDescription());
    assertNotNull(place.getPicture_url());
    assertEquals(25, (int) place.getPicture_mark_x());
    assertEquals(50, (int) place.getPicture_mark_y());
    assertEquals(112, place.getOrientation(), 1);
    assertEquals(25, (int) place.getRadius());
    assertTrue(place.getFinished());
    JSONObject fields = new JSONObject(place.getFields_json());
    assertEquals("NATURAL", fields.getString("OBJECT_STRUCTURE"));
    assertEquals("VEGETAL", fields.getString("NATURAL_OBJECT_TYPE_SITE"));
    assertEquals(app.getResources().getStringArray(R.array.natural_object_vegetal_values)[1], fields.getString("NATURAL_OBJECT_VEGETAL"));
    // The orientation is kept twice: as degrees on the row and as a compass label in the fields
    // JSON, "NNO" for about 112.
    assertEquals("NNO", fields.getString("NATURAL_OBJECT_ORIENTATION"));
  }

  @Test
  public void untouchedCompassSavesNoOrientation() throws Exception {
    // Starts from Home's drawer item, so the map gets exactly the intent Home sends instead of one
    // built by placeOnMap.
    HomeFragmentActivity home = plus(app.getString(R.string.menu_navigation_drawer_create_object));
    PlaceCreation creation = placeOnMap(shadowOf(home).getNextStartedActivity(), 7.0, 46.0);
    type(creation, R.id.name_object, "Nest box");
    creation.findViewById(R.id.next).performClick();
    PlaceCreationOrientation orientation = next(creation, PlaceCreationOrientation.class);
    // Next is pressed without touching the compass, and later the ARTIFICIAL branch is expected to
    // have no orientation key.
    orientation.findViewById(R.id.next).performClick();
    PlaceCreationRadius radius = next(orientation, PlaceCreationRadius.class);
    radius.findViewById(R.id.artificial).performClick();
    next(radius, PlaceCreationLastChoices.class).findViewById(R.id.save).performClick();
    JSONObject fields = new JSONObject(places().get(0).getFields_json());
    assertEquals("ARTIFICIAL", fields.getString("OBJECT_STRUCTURE"));
    assertFalse(fields.has("ARTIFICIAL_OBJECT_ORIENTATION"));
  }

  @Test
  public void emptyNameIsRefusedAndLeavingMidwayDeletesTheDraft() {
    PlaceCreation creation = placeOnMap(7.0, 46.0);
    // Next with an empty name shows the missing-name toast, starts no screen and writes no row.
    creation.findViewById(R.id.next).performClick();
    assertEquals(app.getString(R.string.home_textview_missing_name), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(creation).getNextStartedActivity());
    assertEquals(0, places().size());

    type(creation, R.id.name_object, "Rock");
    // Lets the one-second guard run out after the first, refused press.
    later();
    creation.findViewById(R.id.next).performClick();
    PlaceCreationOrientation orientation = next(creation, PlaceCreationOrientation.class);
    // A named form already writes a draft row on Next, before the orientation screen is used.
    assertEquals(1, places().size());
    // The toolbar home item goes back to Home and removes that draft, so the row count drops from
    // 1 to 0.
    shadowOf(orientation).clickMenuItem(android.R.id.home);
    assertEquals(HomeFragmentActivity.class.getName(), shadowOf(orientation).getNextStartedActivity().getComponent().getClassName());
    assertEquals(0, places().size());
  }
}
