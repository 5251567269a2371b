/*
 * Robolectric tests cover the observation details reached from Home, the species translation list
 * and the statistics screen. setUp logs in through DrarerenSync against the stub server and
 * downloads the websites, the species selection and the config before any screen is built, so
 * every test starts with a filled database and first_start off. detailsFromHome drives Home's
 * local list and its entry dialog only to capture the Intent for the details screen, which the
 * test then builds itself from that Intent. tearDown hands back every DaoSession still held.
 */
package ch.drareren.naturalist.ui;

import static ch.drareren.naturalist.ui.LoginActivityTest.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.HomeFragment;
import app.sync.DrarerenSync;
import app.sync.StubSetup;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.ui.showdetails.ShowAllDetailsFragmentActivity;
import ch.drareren.naturalist.ui.statistics.StatisticsScreenActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.DrawerSection;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J29 to J31: the details of a Home observation, the names of its species, the statistics. */
@RunWith(RobolectricTestRunner.class)
public class SpeciesScreensTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    // Nulling the open-helper singleton makes this test build its own database in the new
    // application.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    app = RuntimeEnvironment.getApplication();
    StubSetup.start(app);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_start", false)
        .putLong("last_network_check_time", System.currentTimeMillis() + 3600000).commit();
    DrarerenSync sync = new DrarerenSync(app);
    // The login is asserted, so a refused login fails here and not later in a confusing assertion.
    assertTrue(sync.login("bruno@example.org", "birds"));
    sync.loadWebsites(true);
    sync.syncSpeciesSelection();
    sync.loadConfig(true);
  }

  @After
  public void tearDown() {
    // Releases until openCount reaches zero, so no session opened by Home or the test is carried
    // into the next test.
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  /**
   * Each row is String.valueOf of the adapter item, so it reads as the item's toString text; the
   * tests compare it with "title: value" strings.
   */
  private static List<String> rows(ListAdapter adapter) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      rows.add(String.valueOf(adapter.getItem(i)));
    }
    return rows;
  }

  /** The Intent Home's "details" entry starts for the first row of its local list. */
  private Intent detailsFromHome() throws Exception {
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    HomeFragment fragment = null;
    // Polls up to 3000 times with 10 ms sleeps until the MINE_LOCAL fragment exists and has its
    // adapter, because Home builds both through the looper.
    for (int i = 0; i < 3000 && (fragment == null || fragment.observationAdapter == null); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
      fragment = (HomeFragment) home.fragments.get(DrawerSection.MINE_LOCAL.index);
    }
    ListView list = fragment.listView.getRefreshableView();
    // Position 1 is tapped as the first observation row of the refreshable list.
    list.performItemClick(null, 1, list.getItemIdAtPosition(1));
    // The first entry of the dialog opened by that tap is the details entry, which starts the
    // Intent returned below.
    latestDialog().getListView().performItemClick(null, 0, 0);
    return shadowOf(home).getNextStartedActivity();
  }

  @Test
  public void detailsShowTheObservationsPlacePhotoAndRows() throws Exception {
    File photo = new File(app.getFilesDir(), "tit.png");
    try (FileOutputStream out = new FileOutputStream(photo)) {
      // A real 4×4 PNG is written, so the Media row points to a file the photo strip can decode.
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Observation observation = new Observation();
    observation.setId_specie(1);
    observation.setQuantity(3);
    observation.setEstimation_code("MINIMUM");
    observation.setObservated_at(System.currentTimeMillis());
    observation.setNo_time(false);
    observation.setLongitude(7.35);
    observation.setLatitude(46.24);
    observation.setPlace_name("Sion");
    observation.setRemark("singing");
    observation.setFinished(true);
    observation.setForm_ready(false);
    observation.setSent(false);
    // The insert gives the observation its id, which the Media row needs as its observation
    // reference. The session is then released before Home opens.
    DaoSessionHelper.openSession(app, true).insert(observation);
    DaoSessionHelper.daoSession.insert(new Media(null, photo.getPath(), observation.getId(), false, false));
    DaoSessionHelper.release();

    Intent intent = detailsFromHome();
    ShowAllDetailsFragmentActivity details = Robolectric.buildActivity(ShowAllDetailsFragmentActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Great Tit", details.getSupportActionBar().getTitle().toString());
    // The species name becomes the title, and the details screen has three tabs.
    assertEquals(3, details.tabLayout.getTabCount());

    // The page has loaded: the pin goes to the observation.
    shadowOf(details.mapFragment.webView).getWebViewClient().onPageFinished(details.mapFragment.webView, "file:///android_asset/www/map_view.html");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("javascript: centerMapAt(7.35, 46.24, 1);", shadowOf(details.mapFragment.webView).getLastLoadedUrl());

    // The photo strip holds the observation's photo; tapping it shows it large.
    RecyclerView strip = (RecyclerView) ((android.view.ViewGroup) details.photoFragment.getView()).getChildAt(1);
    assertEquals(1, strip.getAdapter().getItemCount());
    // Clearing the drawable first means the non-null check below proves that the tap set the large
    // image.
    details.photoFragment.photoView.setImageDrawable(null);
    strip.getChildAt(0).findViewById(R.id.photoImage).performClick();
    assertNotNull(details.photoFragment.photoView.getDrawable());

    List<String> rows = rows(((androidx.fragment.app.ListFragment) ((detailtabs.ShowDetailsPagerAdapter) details.viewPager.getAdapter()).getItem(2)).getListAdapter());
    // Quantity 3 with estimation code MINIMUM is shown as "≥3". The row list is the failure
    // message, to show the actual rows.
    assertTrue(rows.toString(), rows.contains(app.getString(R.string.number_title) + ": \u22653"));
    assertTrue(rows.contains(app.getString(R.string.protocol_place_title) + ": Sion"));
    assertTrue(rows.contains(app.getString(R.string.plus_comment_title) + ": singing"));

    // Opened by a tap on the photo (Home's map list), it turns to the photo tab.
    details = Robolectric.buildActivity(ShowAllDetailsFragmentActivity.class, intent.putExtra("EXTRA_PHOTO_SELECTED", true)).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    assertEquals(1, details.viewPager.getCurrentItem());
  }

  @Test
  public void translationsListTheNamesTheDatabaseHolds() {
    TranslationActivity translations = Robolectric.buildActivity(TranslationActivity.class,
        new Intent(app, TranslationActivity.class).putExtra("SPECIE_ID", 1L)).setup().get();
    // Species 1 lists its Latin name first, then its names in the languages the sync stored.
    assertEquals(List.of("Parus major", "Great Tit", "Mésange charbonnière", "Kohlmeise", "Cinciallegra"),
        rows(translations.getListAdapter()));
  }

  @Test
  public void statisticsOpensFromTheDrawerWithItsTabs() throws Exception {
    HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
    // The drawer action only starts an Intent; the statistics screen is built from it here.
    home.navigationView.getMenu().performIdentifierAction(R.id.nav_statistics, 0);
    StatisticsScreenActivity statistics = Robolectric.buildActivity(StatisticsScreenActivity.class,
        shadowOf(home).getNextStartedActivity()).setup().get();
    // One tab per group whose website is chosen, in the order of their names.
    TabLayout groups = statistics.findViewById(R.id.statistic_tab_species);
    assertEquals(statistics.taxoGroups.size(), groups.getTabCount());
    assertTrue(groups.getTabCount() > 0);
    TabLayout time = statistics.findViewById(R.id.statistic_radio_time);
    time.getTabAt(2).select();
    // The toast joins a literal "Sélection : " prefix with the year label from resources, after
    // the third time tab is selected.
    assertEquals("S\u00e9lection : " + app.getString(R.string.statistic_time_year), ShadowToast.getTextOfLatestToast());
  }
}
