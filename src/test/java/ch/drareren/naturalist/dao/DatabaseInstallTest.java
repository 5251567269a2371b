/*
 * Checks that the database opened through DaoSessionHelper ends at version 47, both on a fresh
 * install and when upgraded from a hand-made version 46 file. The first test fills every entity
 * through reflection on its DAO's properties and compares it with the row read back. The second
 * builds the old file, runs the application's start again, and polls until the background upgrade
 * ends. Then it checks the user rows and the reloaded server data. setUp clears the helper
 * singleton and tearDown releases every open session, so each test starts from its own database
 * file.
 */
package ch.drareren.naturalist.dao;

import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import app.sync.DrarerenSync;
import app.sync.StubSetup;

import ch.drareren.naturalist.MyApplication;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.SpecieFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieListFragment;
import ch.drareren.naturalist.util.DaoSessionHelper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** First install and upgrade of the database, opened through DaoSessionHelper as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseInstallTest {
  /**
   * Every entity the round trip covers. Each needs a public no-argument constructor, getId, and a
   * getter and a setter named after each DAO property.
   */
  private static final Class<?>[] ENTITIES = {Project.class, Site.class, FieldProtocol.class,
      Website.class, TaxoWebsite.class, MapLayers.class, TaxoGroup.class, Family.class, Specie.class,
      Observation.class, Form.class, Keywords.class, SpeciesKeywords.class, ObservationDetail.class,
      Media.class, Module.class, MbConfig.class, Place.class, ObservationPlace.class, Polygon.class,
      Stats.class};

  private Activity activity;
  private File dbFile;

  @Before
  public void setUp() {
    // The helper is one per process, while each test has a new app directory.
    ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Only the path is taken here; the file is created later by the helper or by the upgrade test.
    dbFile = activity.getDatabasePath("drareren.db");
  }

  @After
  public void tearDown() {
    // openCount is static, so a session left open by a failed assertion would still be counted in
    // the next test; this loops until the count is zero.
    while (DaoSessionHelper.openCount > 0) {
      DaoSessionHelper.release();
    }
  }

  @Test
  public void freshInstallCopiesTheAssetAndEveryDaoStoresAndReadsBackARow() throws Exception {
    DaoSession session = DaoSessionHelper.openSession(activity, true);

    // The version must match both in the SQLite header and in the db_version preference.
    assertEquals(47, DaoSessionHelper.getDatabase().getVersion());
    assertEquals(47, PreferenceManager.getDefaultSharedPreferences(activity).getInt("db_version", 0));
    for (Class<?> type : ENTITIES) {
      // The unchecked cast lets insert, load and getProperties take Object, so one loop serves all
      // entity types.
      AbstractDao<Object, Object> dao = (AbstractDao<Object, Object>) session.getDao(type);
      Object entity = type.getConstructor().newInstance();
      for (Property property : dao.getProperties()) {
        if (!property.primaryKey) {
          // The setter is looked up with the property's exact boxed type, so every setter must
          // take that boxed type. The primary key is left null for insert to fill.
          type.getMethod(accessor("set", property), property.type).invoke(entity, value(property));
        }
      }
      dao.insert(entity);
      // Clearing the session's identity scope forces load to read the row from the database
      // instead of returning the cached object, which assertNotSame then confirms.
      session.clear();
      Object loaded = dao.load(type.getMethod("getId").invoke(entity));
      assertNotSame(entity, loaded);
      // The primary key is compared too, and a failing column is reported as Type.property.
      for (Property property : dao.getProperties()) {
        assertEquals(type.getSimpleName() + "." + property.name, type.getMethod(accessor("get", property)).invoke(entity),
            type.getMethod(accessor("get", property)).invoke(loaded));
      }
    }
  }

  @Test
  public void upgradeMovesTheUsersRowsIntoANewDatabaseAndReloadsServerData() throws Exception {
    // The stub must be running before login and before the upgrade reloads server data from it.
    StubSetup.start(activity);
    // A recent network check found the connection usable.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putLong("last_network_check_time", System.currentTimeMillis())
        .putBoolean("last_network_check_result", false).putString("taxo_website_1", "1").commit();
    assertTrue(new DrarerenSync(activity).login("anna@example.org", "secret"));
    // The database directory does not exist yet in the test's new app directory, and
    // openOrCreateDatabase needs it.
    dbFile.getParentFile().mkdirs();
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
    // The tables are made with the current schema, so the inserts below use current columns. The
    // columns dropped afterwards are what make the file look older.
    DaoMaster.createAllTables(old, false);
    DaoSession oldSession = new DaoMaster(old, 46).newSession();
    Observation observation = new Observation();
    observation.setRemark("seen at the pond");
    oldSession.insert(observation);
    // insert fills in the generated id, which the detail, media, module and observation-place rows
    // below carry as their link to this observation.
    long id = observation.getId();
    oldSession.insert(new ObservationDetail(null, 2, "A", "M", "U", null, id, "U", "U", "U", "d1"));
    oldSession.insert(new Media(null, "/photo.jpg", id, false, true));
    oldSession.insert(new Form(null, 1L, 2L, true, "c", "1_2_3", 7.0, 46.0, false, 1L, "{}", "7.0,46.0"));
    oldSession.insert(new Module(null, "colony", "{}", id));
    oldSession.insert(new Place(null, "0__1_2", "nest", 46.0, 7.0, "d", 1, 3, 90, "", 0, 0, 10, "{}", 1, true, false, 0));
    oldSession.insert(new ObservationPlace(null, "0__1_2", id));
    oldSession.insert(new Website(null, "https://old.example/", ""));
    // An older schema still without the detail columns that the app adds when it starts.
    for (String column : new String[]{"DISTANCE", "CONTACT", "SECTION"}) {
      old.execSQL("ALTER TABLE mb_observation_detail DROP COLUMN " + column);
    }
    // The file is marked 46 by hand so that opening it through DaoSessionHelper sees an older
    // version and upgrades it.
    old.setVersion(46);
    old.close();
    ((MyApplication) activity.getApplication()).onCreate();

    DaoSession session = DaoSessionHelper.openSession(activity, true);
    // The upgrade runs in the background. Each round idles the main looper and sleeps 10 ms, so
    // 1000 rounds allow about 10 s, and the loop ends as soon as isUpgrading is false.
    for (int i = 0; i < 1000 && OpenHelperWrapper.OpenHelper.isUpgrading(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }

    // The upgrade must report success and leave no database copy with the _47.old suffix behind.
    assertTrue(OpenHelperWrapper.OpenHelper.lastUpgradeSuccess());
    assertFalse(new File(dbFile.getPath() + "_47.old").exists());
    assertEquals(47, DaoSessionHelper.getDatabase().getVersion());
    // Each user table keeps its row and values across the move, including the detail columns that
    // the old file lacked.
    assertEquals("seen at the pond", session.getObservationDao().load(id).getRemark());
    assertEquals("d1", session.getObservationDetailDao().loadAll().get(0).getId_detail());
    assertEquals("U", session.getObservationDetailDao().loadAll().get(0).getContact());
    assertEquals(Boolean.TRUE, session.getMediaDao().loadAll().get(0).getHidden());
    assertEquals("7.0,46.0", session.getFormDao().loadAll().get(0).getTrace());
    assertEquals("colony", session.getModuleDao().loadAll().get(0).getModule_name());
    assertEquals(Integer.valueOf(90), session.getPlaceDao().loadAll().get(0).getOrientation());
    assertEquals(1, session.getObservationPlaceDao().count());
    // Server data is not copied but loaded again.
    assertEquals(0, session.getWebsiteDao().queryBuilder()
        .where(WebsiteDao.Properties.Website_url.eq("https://old.example/")).count());
    // A non-zero count shows that website rows were fetched again from the stub rather than
    // copied.
    assertTrue(session.getWebsiteDao().count() > 0);
    // The species search finds a species by a word of its name.
    SpecieFragmentActivity species = Robolectric.buildActivity(SpecieFragmentActivity.class).setup().get();
    ((EditText) species.findViewById(R.id.specie_edittext_search)).setText("raven");
    // The first pager page lists the species. Its search runs in the background, so waitFor polls
    // until its adapter holds exactly one match.
    SpecieListFragment page = (SpecieListFragment) species.mSpeciesPagerAdapter.fragments.get(0);
    waitFor(() -> page.getListAdapter() != null && page.getListAdapter().getCount() == 1);
    assertEquals("Common Raven", ((Map<?, ?>) page.getListAdapter().getItem(0)).get("NAME"));
  }

  /**
   * Builds a bean accessor name by upper-casing the property name's first letter, so "set" and
   * "remark" give setRemark. An empty name would throw.
   */
  private static String accessor(String prefix, Property property) {
    return prefix + Character.toUpperCase(property.name.charAt(0)) + property.name.substring(1);
  }

  /**
   * Gives each property a non-null value that differs from column to column. Strings get their own
   * name; for ordinal 3 a Double gets 3.5, a Float 3.25 and an Integer 3. Booleans get TRUE, and
   * every other type gets the ordinal as a Long.
   */
  private static Object value(Property property) {
    if (property.type == String.class) return property.name;
    if (property.type == Boolean.class) return Boolean.TRUE;
    if (property.type == Double.class) return property.ordinal + 0.5;
    if (property.type == Float.class) return property.ordinal + 0.25f;
    if (property.type == Integer.class) return property.ordinal;
    return (long) property.ordinal;
  }
}
