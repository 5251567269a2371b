/*
 * Robolectric tests that call the sync client directly against the stub server. One checks the
 * counts and preferences left by a login followed by every load step. Another checks that a sent
 * observation leaves the device and comes back from both listing requests, and the last checks a
 * refused password. setUp takes the test's application context, starts the stub and builds a fresh
 * client.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.LoginException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric lets Android preferences, SQLite and contexts run on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DrarerenSyncTest {

    private Context context;
    private DrarerenSync sync;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        StubSetup.start(context);
        sync = new DrarerenSync(context);
    }

    @Test
    public void loginFillsTheDatabaseFromTheServer() throws Exception {
        // Every later step runs on the login made here.
        assertTrue(sync.login("anna@example.org", "secret"));
        sync.loadWebsites(true);
        sync.syncSpeciesSelection();
        sync.checkTaxoWebsiteUserPreferences();
        // With empty arguments, loadMaps returns 1 for the stub's data.
        assertEquals(1, sync.loadMaps("", ""));
        sync.loadProtocolSites(true);
        sync.loadProjects(true);
        sync.loadConfig(true);
        sync.refreshSpeciesKeywords();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(7, preferences.getInt("user_id", 0));
        assertEquals("1", preferences.getString("taxo_website_1", ""));
        assertEquals(1, preferences.getInt("mobile_use_stats", 0));
        DaoSession session = DaoSessionHelper.openSession(context, false);
        try {
            // Row counts in this order: website, taxo website, taxo group, family, species, field
            // protocol, site, project, map layer. Comparing two lists shows every count at once
            // when one is wrong.
            assertEquals(Arrays.asList(2L, 3L, 2L, 3L, 5L, 4L, 6L, 1L, 2L), Arrays.asList(session.getWebsiteDao().count(),
                    session.getTaxoWebsiteDao().count(), session.getTaxoGroupDao().count(), session.getFamilyDao().count(),
                    session.getSpecieDao().count(), session.getFieldProtocolDao().count(), session.getSiteDao().count(),
                    session.getProjectDao().count(), session.getMapLayersDao().count()));
            // The spotted nutcracker is only listed by the other website.
            assertFalse(session.getSpecieDao().load(4L).getIs_used());
            // refreshSpeciesKeywords must have stored at least one keyword beginning with raven.
            assertTrue(DaoSessionHelper.database.rawQuery("SELECT * FROM mb_keywords WHERE KEYWORD LIKE 'raven%'", null).getCount() > 0);
        } finally {
            DaoSessionHelper.release();
        }
        // The detail config maps a field name to its allowed values, and sex must allow F.
        assertTrue(((List) sync.getDetailConfig(1, 1L, "", "").get("sex")).contains("F"));
        // at takes a JSON Pointer; this reads name from entry 1 under data.
        assertEquals("weather", sync.fetchJson("custom_fields", 1, 1L).at("/data/1/name").asText());
    }

    @Test
    public void sentObservationIsListedInMineAndInVerification() throws Exception {
        assertTrue(sync.login("anna@example.org", "secret"));
        // The rows are written in one write session that is released before sending, so
        // sendObservations opens its own.
        DaoSession session = DaoSessionHelper.openSession(context, true);
        long id;
        try {
            Observation observation = new Observation();
            observation.setObservated_at(System.currentTimeMillis());
            observation.setLatitude(46.23);
            observation.setLongitude(7.36);
            observation.setId_specie(3L);
            observation.setQuantity(2);
            observation.setEstimation_code("EXACT_VALUE");
            observation.setFinished(true);
            id = session.getObservationDao().insert(observation);
            ObservationDetail detail = new ObservationDetail();
            detail.setId_observation(id);
            detail.setQuantity(2);
            detail.setAge("AD");
            detail.setGender("M");
            session.getObservationDetailDao().insert(detail);
        } finally {
            DaoSessionHelper.release();
        }

        // Takes a batch name and a changeable list of ids, and returns OK for a batch the stub
        // accepts.
        assertEquals("OK", sync.sendObservations("7_batch_1", new ArrayList<>(Arrays.asList(id))));

        session = DaoSessionHelper.openSession(context, false);
        try {
            // A sent observation is removed locally.
            assertNull(session.getObservationDao().load(id));
        } finally {
            DaoSessionHelper.release();
        }
        // Both listings must end with the observation just sent. It comes back marked as from the
        // server, with its detail and an observer name filled by the stub.
        for (List<Observation> list : Arrays.asList(sync.fetchMyObservations(), sync.fetchMyObservationsToVerify())) {
            Observation mine = list.get(list.size() - 1);
            assertEquals(Arrays.asList(3L, 2, "AD", "Anna Muster", true), Arrays.asList(mine.getId_specie(), mine.getQuantity(),
                    mine.getObjectObservationDetail().get(0).getAge(), mine.getObserver_name(), mine.getIs_server()));
        }
    }

    /**
     * The test passes only if this method throws LoginException.
     */
    @Test(expected = LoginException.class)
    public void wrongPasswordIsRefused() throws Exception {
        // If login throws LoginException the test passes at this line; otherwise login must return
        // false.
        assertFalse(sync.login("anna@example.org", "wrong"));
        // A client built from an agent, the login and the prefixed key of a wrong password must
        // throw on its first request.
        new DrarerenSync("agent", "anna@example.org", ServerRequester.prefixedKey("wrong")).fetchMyObservations();
    }
}
