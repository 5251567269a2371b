/*
 * Helpers the screen tests share for driving activities synchronously. next follows the intent a
 * shadow recorded and builds the target activity, while idle, waitFor and later run the main
 * looper. mapReady and confirmPin play the map page's part by calling the DRAREREN bridge
 * directly, and login and plus walk a login against the stub server into Home. Each helper idles
 * after acting, so work posted to the looper has finished before the caller asserts.
 */
package ch.drareren.naturalist.ui.addobservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import app.sync.StubSetup;
import app.webview.JsViewInterface;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.LoginActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps the screen tests share. */
public final class ScreenSteps {
  /**
   * Only static helpers, so no instances.
   */
  private ScreenSteps() {
  }

  /** Runs the statement on the app's database. */
  public static void sql(String statement) {
    // Each statement gets its own open and release pair, so the count stays balanced around calls
    // that open sessions themselves.
    DaoSessionHelper.openSession(RuntimeEnvironment.getApplication(), true);
    DaoSessionHelper.getDatabase().execSQL(statement);
    DaoSessionHelper.release();
  }

  /** Follows the next activity that from started, which must be expected, and sets it up. */
  public static <T extends Activity> T next(Activity from, Class<T> expected) {
    // Idles first, because a click may post the startActivity call instead of making it at once.
    idle();
    Intent intent = shadowOf(from).getNextStartedActivity();
    // Fails at once when a different screen was started.
    assertEquals(expected.getName(), intent.getComponent().getClassName());
    T activity = Robolectric.buildActivity(expected, intent).setup().get();
    idle();
    return activity;
  }

  /** Runs what waits on the main looper. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits up to five seconds for work on other threads, idling the main looper between tries. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    // 500 tries with a 10 ms sleep gives about five seconds.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    // A condition still false after the last try fails the test here.
    assertTrue(done.getAsBoolean());
  }

  /** Past the buttons' one-second guard against a double tap. */
  public static void later() {
    // idleFor also advances the looper's clock by two seconds, so delayed tasks such as the
    // double-tap guard run out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  /** The page loaded and ready, as the WebView and map_view.html report it. */
  public static JsViewInterface mapReady(MapActivity map) {
    // Reports the page as loaded with the asset URL, as the real WebView client would receive it.
    shadowOf(map.webView).getWebViewClient().onPageFinished(map.webView, "file:///android_asset/www/map_view.html");
    // Takes the object the map registered under the name "DRAREREN", which the page scripts call
    // back.
    JsViewInterface bridge = (JsViewInterface) shadowOf(map.webView).getJavascriptInterface("DRAREREN");
    bridge.callMapReady();
    idle();
    return bridge;
  }

  public static String lastScript(MapActivity map) {
    // The map sends scripts as "javascript:" URLs, so the last loaded URL is the last script sent.
    return shadowOf(map.webView).getLastLoadedUrl();
  }

  public static void confirmPin(MapActivity map, JsViewInterface bridge, double lon, double lat) {
    // The next button asks the page for the pin's position; the reply comes through
    // returnPosition.
    map.findViewById(R.id.map_button_next).performClick();
    assertTrue(lastScript(map).contains("DRAREREN.returnPosition(res)"));
    // The screen position equals the pin and the error is empty, so the map treats this as a
    // normal pin reply.
    bridge.returnPosition("{\"lon\":" + lon + ",\"lat\":" + lat + ",\"zoom\":15,\"screen_lat\":" + lat
        + ",\"screen_lon\":" + lon + ",\"tile_on_pin\":1,\"error\":\"\",\"place\":\"\"}");
    idle();
  }

  /** A real login against the stub (terms accepted), then Home's "+" and the chooser's row with this title. */
  public static HomeFragmentActivity plus(String title) throws Exception {
    HomeFragmentActivity home = login();
    home.findViewById(R.id.fab).performClick();
    // Chooser rows are maps keyed by "listview_title"; when no row matches, nothing is clicked.
    ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.fab_list);
    for (int i = 0; i < chooser.getCount(); i++) {
      if (title.equals(((Map) chooser.getAdapter().getItem(i)).get("listview_title"))) {
        chooser.performItemClick(null, i, i);
      }
    }
    return home;
  }

  /** A real login against the stub (terms accepted), which opens Home. */
  public static HomeFragmentActivity login() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    StubSetup.start(app);
    // A network check a moment ago found the connection good.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_network_check_time", System.currentTimeMillis() + 3600000)
        .putBoolean("last_network_check_result", false).commit();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    type(login, R.id.login_edittext_email, "anna@example.org");
    type(login, R.id.login_edittext_password, "secret");
    login.findViewById(R.id.login_button_connect).performClick();
    // Up to 3000 tries of 10 ms, about thirty seconds, for the login task to finish.
    for (int i = 0; i < 3000 && login.loginTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
      Thread.sleep(10);
      idle();
    }
    idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    return next(login, HomeFragmentActivity.class);
  }

  /** Types text into the activity's EditText with this id. */
  public static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }
}
