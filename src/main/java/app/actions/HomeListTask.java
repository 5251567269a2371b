/*
 * Runs one of four background jobs chosen by kind: loading the observation list for a home drawer
 * section (0), searching the local species table (1), measuring a web view's cache directory size
 * and free space (2), or downloading one URL into a directory (3, which takes the default
 * branches). Each constructor sets kind and packs its arguments into the shared untyped fields
 * target, input and value, whose meaning changes with kind. doInBackground dispatches on kind on
 * the worker thread, and onPostExecute applies the outcome on the UI thread. For kind 0,
 * loadObservations returns a status code (1 no connection, 2 error, 3 success, 4 location failure,
 * 7 login failure) that onPostExecute turns into the empty-view text and retry listeners.
 */
package app.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieListFragment;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.DrawerSection;
import ch.drareren.naturalist.util.LoginException;
import ch.drareren.naturalist.util.ObservationListBuilder;
import ch.drareren.naturalist.util.SortComparator2;
import ch.drareren.naturalist.util.StringNormalizer;

import app.sync.DrarerenSync;
import app.adapters.HomeListAdapter;
import app.adapters.HomeExpandableAdapter;
import app.adapters.SpeciesListAdapter;
import app.webview.JsViewInterface;

import logging.AppLog;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.greenrobot.dao.AbstractDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HomeListTask extends AsyncTask {
    /**
     * Selects the job: 0 observation list, 1 species search, 2 cache size check, and any other
     * value (3) file download; doInBackground and onPostExecute both switch on it.
     */
    public int kind;
    /**
     * The object that receives results: a HomeFragment, SpecieListFragment or JsViewInterface, or,
     * for a download, the destination directory path as a String.
     */
    public Object target;
    /**
     * Holds the DrawerSection being loaded (kind 0), the list of result maps (kind 1), the usable
     * space (kind 2) or the URL to download (kind 3).
     */
    public Serializable value;
    /**
     * Holds the Context (kinds 0 and 3), the search filter string (kind 1) or the cache directory
     * size (kind 2).
     */
    public Object input;

    /**
     * The int argument is ignored; this delegates to the two-argument constructor and keeps kind
     * 0.
     */
    public HomeListTask(HomeFragment target, Context context, int gr) {
        this(target, context);
        kind = 0;
    }

    public HomeListTask(HomeFragment target, Context context) {
        kind = 0;
        this.target = target;
        this.input = context;
        // Sets the loading text while the object is being built, so this constructor has to be
        // called on the UI thread.
        target.emptyTextView.setText(R.string.home_textview_loading);
    }

    /**
     * Download setup: url goes into value and dir ends up in target; kind 3 matches no case, so
     * both doInBackground and onPostExecute take their default branch.
     */
    public HomeListTask(Context context, String url, String dir){
        kind = 3;
        this.target = "";
        this.value = url;
        this.target = dir;
        this.input = context;
    }

    /**
     * The int argument is ignored; kind stays 2.
     */
    public HomeListTask(JsViewInterface js, int gr){
        this(js);
        kind = 2;
    }

    public HomeListTask(JsViewInterface js){
        kind = 2;
        this.target = js;
        // Both slots start as boxed zero Longs, so onPostExecute's casts to Long still succeed
        // when doInBackground throws before replacing them.
        Long zero = 0L;
        this.input = zero;
        this.value = zero;
    }


    /**
     * Species search setup; value starts as an empty list that executeTask fills on the worker
     * thread and updateSpeciesList hands to the adapter.
     */
    public HomeListTask(SpecieListFragment target, String filter) {
        kind = 1;
        this.target = target;
        this.input = filter;
        this.value = new ArrayList<Map<String, String>>();
        target.emptyView.setText(R.string.specie_search_loading);
    }

    /**
     * The int argument is ignored; kind stays 1.
     */
    public HomeListTask(SpecieListFragment target, String filter, int gr) {
        this(target, filter);
        kind = 1;
    }

    /**
     * Loads the observations of the given section in the background
     */
    public final Integer loadObservations(DrawerSection... sections) {
        // If building the sync client or reading preferences throws, the section is still stored
        // in value and 2 is returned, because onPostExecute casts value to DrawerSection on every
        // path once the activity is present.
        DrarerenSync drarerenSync = null;

        SharedPreferences preferences = null;
        try {

            drarerenSync = new DrarerenSync((Context) input);
            preferences = PreferenceManager.getDefaultSharedPreferences((Context) input);

        } catch (Exception e) {
            AppLog.d("Drareren", "Error initializing ConnectionManager:"
                            + e.getMessage());
            value = sections[0];
            return 2;
        }

        // These three lists are assigned only inside the try, and every catch returns, so they are
        // always set when the adapter code after the finally runs.
        ArrayList childrenMapped;
        List childrenOriginal;
        ArrayList groupedObservationMapped;
        try {
            value = sections[0];
            DaoSession session = DaoSessionHelper.openSession((Context) input, false);

            // MINE_LOCAL is read from the local database through the open session with no network
            // check; the other sections fetch from the server.
            if (((DrawerSection) (value)).equals(DrawerSection.MINE_LOCAL)) {
                HomeFragment.loadObservations((HomeFragment) target, session);
            } else if (((DrawerSection) (value)).equals(DrawerSection.MINE)) {

                // No connection, or a connection flagged by checkNetworkCached, returns 1 before
                // any fetch; onPostExecute then shows the no-connection text with a retry click
                // listener.
                if (ObservationUtils.isNetworkConnected((Context) input) == false ||	ObservationUtils.checkNetworkCached((Context) input)  ) {
                    AppLog.d("Drareren", "Network not available (" + ObservationUtils.isNetworkConnected((Context) input) + ") or weak (Mine server)");
                    return 1;
                }

                ArrayList obs = drarerenSync.fetchMyObservations();
                Collections.sort(obs, new SortComparator2(0));
                HomeFragment.setObservations((HomeFragment) target, obs);
            } else if (((DrawerSection) (value)).equals(DrawerSection.MINE_VERIF)) {

                if (ObservationUtils.isNetworkConnected((Context) input) == false ||	ObservationUtils.checkNetworkCached((Context) input) ) {
                    AppLog.d("Drareren", "Network not available (" + ObservationUtils.isNetworkConnected((Context) input) + ") or weak (Mine verif)");
                    return 1;
                }

                ArrayList obs = drarerenSync.fetchMyObservationsToVerify();
                Collections.sort(obs, new SortComparator2(0));
                HomeFragment.setObservations((HomeFragment) target, obs);
            } else {

                if (ObservationUtils.isNetworkConnected((Context) input) == false ||	ObservationUtils.checkNetworkCached((Context) input) ) {
                    AppLog.d("Drareren", "Network not available (" + ObservationUtils.isNetworkConnected((Context) input) + ") or weak");
                    return 1;
                }

                // Make sure the HomeFragmentActivity is still active
                HomeFragmentActivity activity = null;
                // The activity supplies the last location and the location client; if the fragment
                // is detached there is none, so 2 is returned.
                if (((HomeFragment) (target)).getActivity() != null) {
                    activity = (HomeFragmentActivity) ((HomeFragment) target)
                            .getActivity();
                }
                if (activity == null) {
                    AppLog.d("Drareren",
                            "Problem loading list: getActivity is null");
                    return 2;
                }

                // A missing last_localisation_time reads as 0, so a location that was never saved
                // always counts as older than five minutes.
                long last_get_localisation = preferences.getLong("last_localisation_time",
                        Long.parseLong("0"));
                double last_longitude = activity.lastLongitude;
                double last_latitude = activity.lastLatitude;
                float last_accuracy = activity.lastAccuracy;
                // Caps minAccuracy at 1000: it is reset to 1000 when no location request is
                // pending, and otherwise lowered only if it is larger than 1000.
                if (activity.locationRequested == false) {
                    activity.minAccuracy = 1000;
                } else {
                    if (1000 < activity.minAccuracy) {
                        activity.minAccuracy = 1000;
                    }
                }
                Integer min_accuracy = activity.getMinAccuracy();

                // A new fix is needed when the saved time is more than 300000 ms (5 minutes) old,
                // when the last accuracy is larger than min_accuracy, or when longitude is exactly
                // 0, meaning no fix yet. Example: a fix two minutes old with accuracy 1500 against
                // min 1000 still needs a new one.
                boolean need_new_localisation = (new Date().getTime()
                        - last_get_localisation > 5 * 60 * 1000)
                        || last_accuracy > min_accuracy || last_longitude == 0;
                if (need_new_localisation) {
                    // Mode 0 is posted to the UI thread before the wait starts and mode 1 after a
                    // fix is accepted, because this method runs off the UI thread.
                    activity.runOnUiThread(new LoadingTextUpdater(this, 0));
                    // If the location client is not ready, localisation is started only when a
                    // client exists and the permission check for request code 300 passes, and 4 is
                    // returned at once instead of waiting; the user can then retry from the empty
                    // view.
                    if (!activity.isLocationClientReady()) {
                        AppLog.d("Drareren",
                                "need_new_localisation is true but localisation not started yet, start localisation");

                        if (activity.locationClient != null
                                && activity.permissionHelper
                                .checkAndRequest(300) == true) {
                            activity.requestLocationIfPermitted();
                        }

                        return 4;
                    }
                    activity.requestLocationIfPermitted();

                    // The 30 s limit is measured from the activity's last request time, not from
                    // the start of this loop.
                    long start_localisation_time = activity.lastLocationRequestMillis;
                    last_longitude = activity.lastLongitude;
                    last_latitude = activity.lastLatitude;
                    last_accuracy = activity.lastAccuracy;
                    long whileCountLoca = 0;
                    // Polls every 100 ms while there is no fix, the fix is too imprecise, or a
                    // request is still pending. Once 30 s have passed since the request, a fix
                    // with nonzero longitude and accuracy under 3000 is accepted; otherwise 4 is
                    // returned. whileCountLoca caps the total sleep separately: after 301 sleeps
                    // it reaches 30100 ms and the loop returns 4.
                    while (last_longitude == 0 || last_accuracy > min_accuracy
                            || activity.locationRequested) {
                        if (new Date().getTime() - start_localisation_time > 30 * 1000) {
                            if (last_longitude != 0 && last_accuracy < 3000) {
                                break;
                            } else {
                                AppLog.d(
                                        "Drareren",
                                        "accuracy not good enough. lat:"
                                                + last_latitude + " lon:"
                                                + last_longitude + " accuracy: "
                                                + last_accuracy);
                                return 4;
                            }
                        } else {
                            Thread.sleep(100);
                            whileCountLoca += 100;
                            if (whileCountLoca > 30 * 1000) {
                                AppLog.d("Drareren",
                                        "spend too much time searching location");
                                return 4;
                            }

                            // Re-read on every pass so the loop sees whatever fix the activity has
                            // stored since the request.
                            last_longitude = activity.lastLongitude;
                            last_latitude = activity.lastLatitude;
                            last_accuracy = activity.lastAccuracy;

                        }
                    }
                    activity.runOnUiThread(new LoadingTextUpdater(this, 1));
                }

                // Only AROUND and RARE fetch here, using the location just obtained; any other
                // section keeps the observations the fragment already holds, and those are still
                // sorted below.
                if (((DrawerSection) (value)).equals(DrawerSection.AROUND)) {
                    HomeFragment.setObservations((HomeFragment) target, drarerenSync.fetchLocationsNear(
                         last_longitude, last_latitude));
                } else if (((DrawerSection) (value)).equals(DrawerSection.RARE)) {
                    HomeFragment.setObservations((HomeFragment) target, drarerenSync.fetchNearbyRecords(
                          last_longitude, last_latitude));
                }

                Collections.sort(HomeFragment.getObservations((HomeFragment) target),
                        new SortComparator2(0));

            }

            // The fragment's stored last data time goes into the builder, and the builder's latest
            // insert date is saved back at the end of the try, so each load hands its newest date
            // on to the next one.
            Long latestImportDateRead = ((HomeFragment) target).getLastDataTime();

            ObservationListBuilder listBuilder = new ObservationListBuilder(((HomeFragment) target).getActivity(), HomeFragment.getObservations((HomeFragment) target), (DrawerSection) value, latestImportDateRead);
            // buildItems uses the open session, so it has to run before the finally releases it.
            listBuilder.buildItems(session);
            childrenMapped = listBuilder.getItems();
            childrenOriginal = listBuilder.getGroupedItems();
            groupedObservationMapped = listBuilder.getDateHeaders();
            ((HomeFragment)target).saveLastDataTime(listBuilder.getLatestInsertDate());

        } catch (LoginException e) {
            // 7 makes onPostExecute show the error text and ask for the password again.
            AppLog.d("Drareren", "Problem login:" + e.getMessage());
            return 7;
        }

        catch (SocketTimeoutException e) {
            // A timeout is reported as no connection (1), which offers the same retry listener as
            // a missing network.
            AppLog.d("Drareren", "Problem SocketTimeoutException:" + e.getMessage());
            return 1;
        } catch (Exception e) {
            AppLog.d("Drareren", "Problem loading list:" + e.getMessage());
            return 2;
        } finally {
            // Runs on every path out of the try, including the early returns of 1 and 4.
            DaoSessionHelper.release();

        }

        // Sections without a map get a flat list adapter over childrenMapped; map sections get an
        // expandable adapter with one group per date header.
        if (!((DrawerSection) value).showsMap) {
            String[] observationKeys = HomeFragment.getObservationKeys((HomeFragment) target);
            int[] observationViewIds = HomeFragment.getObservationViewIds((HomeFragment) target);
            HomeFragment.setObservationAdapter((HomeFragment) target, new HomeListAdapter(
                    (Context) input, childrenMapped, observationKeys, observationViewIds));
        } else {

            // Group rows show the species name; child rows are bound by the four keys QUANTITY,
            // DATETIME, PLACE and OBSERVER to the matching text views.
            String groupFrom[] = new String[] {"SPECIE_NAME"};
            int groupTo[] = new int[] {R.id.home_textview_specie_name};

            String childFrom[] = new String[] {"QUANTITY","DATETIME","PLACE","OBSERVER"};
            int childTo[] = new int[] {
                    R.id.home_textview_quantity,
                    R.id.home_textview_datetime,
                    R.id.home_textview_place,
                    R.id.home_textview_observer};


            ArrayList<List<Map<String, String>>> childData;
            childData = new ArrayList<List<Map<String, String>>>();
            // childrenOriginal is nested as day, then species, then location maps; each day's
            // species lists are joined into one child list, so a day with species lists of sizes 2
            // and 3 gets 5 child rows.
            for (int day = 0; day < childrenOriginal.size(); day++) {
                List daySpecies = (List) childrenOriginal.get(day);
                List<Map<String, String>> specieLocationsGrouped = new ArrayList<Map<String, String>>();
                for (int specie = 0; specie < daySpecies.size(); specie++) {
                    List locations = (List) daySpecies.get(specie);
                    specieLocationsGrouped.addAll(locations);
                }
                childData.add(specieLocationsGrouped);

            }

            // groupedObservationMapped supplies the group headers through the DATETITLE key.
            List observations = HomeFragment.getObservations((HomeFragment) target);
            String groupHeaderFrom[] = new String[] {"DATETITLE"};
            int groupHeaderTo[] = new int[] {R.id.TextViewGroup};
            HomeFragment.setExpandableAdapter((HomeFragment) target, new HomeExpandableAdapter(
                    (Context) input, observations,
                    groupedObservationMapped, groupHeaderFrom, groupHeaderTo,
                    childData, childFrom, childTo, groupFrom, groupTo));

        }

        // 3 signals success; onPostExecute then stores and shows the refresh time.
        return 3;
    }

    /**
     * Loads the list of species in the background, or downloads a file
     */
    public final void executeTask() {
        // Kind 1 queries species from the local database; every other kind downloads the URL in
        // value to the directory in target.
        switch (kind) {
            case 1: 
                try {
                    // The query uses the static DaoSessionHelper.daoSession, which exists only
                    // after this call opened it.
                    DaoSessionHelper.openSession(((SpecieListFragment) target)
                            .getActivity(), false);
                    AbstractDao<Specie, Long> specieDao = DaoSessionHelper.daoSession.getSpecieDao();

                    List<Specie> results = null;

                    // Empty filter (null, the text "null", or "") with strictFilter set: up to 100
                    // used, non-deleted species from speciesIdFilter in the taxonomic group that
                    // have a name in speciesLang, ordered by sys_order when the order preference
                    // is SYSTEMATIC, otherwise by that name column.
                    if ((((String) (input) == null) || ((String) (input)).equals("null") || ((String) (input)).equals(""))
                            && ((SpecieListFragment) (target)).strictFilter == true) {
                        String speciesOrder = ((SpecieListFragment) target).preferences.getString("user_species_order", "SYSTEMATIC");
                        results = specieDao.queryRaw(" LEFT JOIN mb_family f ON T.id_family = f._id \n"
                                + " WHERE T.is_deleted = 0"
                                + " AND T.is_used = 1" + " AND T._id IN ("
                                + ((SpecieListFragment) target).speciesIdFilter + ")"
                                + " AND f.id_taxo_group = "
                                + ((SpecieListFragment) target).taxonomicType + " \n" + " AND T."
                                + Specie.getProperty(((SpecieListFragment) target).speciesLang).columnName
                                + "!='' \n" + " ORDER BY "

                                + (speciesOrder.equals("SYSTEMATIC")
                                ? "sys_order" : Specie.getProperty(((SpecieListFragment) target).speciesLang).columnName)
                                + " LIMIT 100");
                    }else if ((((String) (input) == null) || ((String) (input)).equals("null") || ((String) (input)).equals(""))) {
                        // Empty filter without strictFilter: species last seen within the last N
                        // days, N taken from preferences with default "1". 24L makes the product
                        // long, so large day counts cannot overflow int; for N = 7, idate is now
                        // minus 604800000 ms.
                        long idate = new Date().getTime()
                                - (Integer.parseInt(((SpecieListFragment) (target)).preferences.getString("preference_key_nbre_days_last_seen", "1"))
                                * 24L * 60 * 60 * 1000);
                        String speciesOrder = ((SpecieListFragment) target).preferences.getString("user_species_order", "SYSTEMATIC");

                        results = specieDao.queryRaw(" LEFT JOIN mb_family f ON T.id_family = f._id \n"
                                + " WHERE\n T.is_deleted = 0"
                                + " AND T.is_used = 1"

                                + " AND CAST(T.last_seen_at as INTEGER) > " + idate
                                + " AND f.id_taxo_group = "
                                + ((SpecieListFragment) target).taxonomicType + " \n" + " AND T."
                                + Specie.getProperty(((SpecieListFragment) target).speciesLang).columnName
                                + "!='' \n" + " ORDER BY "

                                + (speciesOrder.equals("SYSTEMATIC")
                                ? "sys_order" : Specie.getProperty(((SpecieListFragment) target).speciesLang).columnName)
                                + " LIMIT 100");
                    } else {
                        // Each word of the normalized search text adds a subquery requiring a
                        // keyword in the species language that starts with that word, so "red
                        // kite" needs one keyword LIKE 'red%' and one LIKE 'kite%'. Two spaces in
                        // a row give an empty word whose pattern "%" matches any keyword.
                        String []listMots = StringNormalizer.normalize((String)(input), true).split("[ ]");
                        int nombredemot = listMots.length; 
                        String whereMotcles = "";
                        // Language and keywords are bound as query arguments
                        List<String> whereArgs = new ArrayList<String>();
                        // The arguments are added in the same order as the two ? placeholders of
                        // each subquery: language first, then the prefix pattern.
                        String lang = ObservationUtils.getLanguageName(((SpecieListFragment) (target)).speciesLang);
                        for (int i = 0; i < listMots.length; i++) {
                            whereMotcles= whereMotcles + " AND T._id IN ( SELECT sk.id_species from mb_keywords k LEFT JOIN mb_species_keywords sk ON  sk.id_keyword = k._id WHERE k.langu = ? AND k.keyword LIKE ? ) ";
                            whereArgs.add(lang);
                            whereArgs.add(listMots[i] + "%");
                        }
                        String whereStrictFilter = "";
                        // The id restriction is added only when speciesIdFilter is non-null and
                        // non-empty and strictFilter is set.
                        if (((SpecieListFragment) (target)).speciesIdFilter != null 
                            && ((SpecieListFragment) (target)).speciesIdFilter.equals("") == false
                            && ((SpecieListFragment) (target)).strictFilter == true){
                            whereStrictFilter = " AND T._id IN (" + ((SpecieListFragment) (target)).speciesIdFilter + ") ";
                        }

                        // Search results have no LIMIT; they are ranked by rarity (verycommon,
                        // common, unusual and rare all 1, veryrare 3, escaped 4, never 5, anything
                        // else 6) and then by name in speciesLang.
                        results = specieDao.queryRaw(" LEFT JOIN mb_family f ON T.id_family = f._id  \n"
                                + " WHERE\n"
                                + " T.is_deleted = 0"
                                + " AND T.is_used = 1"
                                + " AND f.id_taxo_group = "
                                + ((SpecieListFragment) (target)).taxonomicType
                                + " \n"
                                +whereMotcles
                                +whereStrictFilter
                                + " ORDER BY CASE RARITY\n           WHEN 'verycommon' THEN 1\n           WHEN 'common' THEN 1\n           WHEN 'unusual' THEN 1\n           WHEN 'rare' THEN 1\n           WHEN 'veryrare' THEN 3\n           WHEN 'escaped' THEN 4\n           WHEN 'never' THEN 5\n           ELSE 6 \n           END, T."
                                + Specie.getProperty(((SpecieListFragment) (target)).speciesLang).columnName
                                + "\n", whereArgs.toArray(new String[0]));
                    }

                    // Each species becomes a map with NAME, an always empty FAMILY, RARITY, ID and
                    // CATEGORY, appended to the value list that updateSpeciesList reads on the UI
                    // thread.
                    Iterator<Specie> i = results.iterator();
                    while (i.hasNext()) {
                        Specie spe = i.next();

                        HashMap<String, String> resultMap = new HashMap<String, String>();
                        resultMap.put("NAME",
                                spe.getName(((SpecieListFragment) (target)).speciesLang));
                        resultMap.put("FAMILY", "");
                        resultMap.put("RARITY", String.valueOf(spe.getRarity()));
                        resultMap.put("ID", String.valueOf(spe.getId()));
                        resultMap.put("CATEGORY", String.valueOf(spe.getCategory()));

                        ((List<Map<String, String>>) value).add(resultMap);
                    }
                } catch (Exception ex) {
                    // A failed query is logged and reported; the list keeps any maps already
                    // added, and the finally still releases the session.
                    AppLog.d("Drareren", "WTF ERR:" + ex);
                    ((SpecieListFragment) (target)).logger.logException(ex);
                } finally {
                    DaoSessionHelper.release();
                }
                break;

            default:

                try {

                    // The connection comes from Firebase Performance's instrument wrapper and is
                    // cast to HttpsURLConnection, so a URL whose connection is not HTTPS throws
                    // ClassCastException, which the catch below logs.
                    URL url = new URL((String) value);
                    HttpsURLConnection c = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    c.setRequestMethod("GET");
                    c.setDoOutput(false);
                    c.connect();
                    // Writes only when the server reports a positive length; an unknown length
                    // (-1) or 0 writes no file.
                    if (c.getContentLength() > 0) {
                        File dir = new File((String) target);
                        // The file name is the text after the last slash, so ".../maps/tile.png"
                        // becomes "tile.png"; with no slash, lastIndexOf gives -1 and the whole
                        // string is used.
                        String fileName = ((String) value).substring(((String) value)
                                .lastIndexOf("/") + 1, ((String) value).length());
                        File outputFile = new File(dir, fileName);
                        FileOutputStream fos = new FileOutputStream(outputFile);

                        InputStream is = c.getInputStream();
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        while ((len1 = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len1);
                        }
                        fos.close();
                        is.close();
                    }

                } catch (Exception e) {
                    // Download errors are only logged; onPostExecute for this kind calls
                    // updateSpeciesList, whose default branch does nothing.
                    AppLog.d("Drareren", "Download task ERROR for this URL : "
                            + (String) value + " Exception: " + e.getMessage());

                }
                break;
        }
    }

    /**
     * UI-thread step for kind 1 that shows the search results; for other kinds it does nothing.
     */
    public final void updateSpeciesList() {
        switch (kind) {
            case 1: {
                // Here only null and "" count as an empty filter. A non-empty query sets the empty
                // view to the not-found message formatted with the query and hides the
                // last-species view.
                if (((String) (input) == null) || ((String) (input)).equals("")) {
                    // With strictFilter the last-species view is hidden; otherwise it is shown
                    // only when the list has results, and the empty text says no recent species.
                    if (((SpecieListFragment) (target)).strictFilter == true) {
                        ((SpecieListFragment) (target)).lastSpecieView
                                .setVisibility(View.GONE);
                    } else {
                        boolean isSomeTextViewVisible = ((List<Map<String, String>>) value)
                                .isEmpty() == false;
                        ((SpecieListFragment) (target)).lastSpecieView
                                .setVisibility(isSomeTextViewVisible == true ? View.VISIBLE
                                        : View.GONE);
                        ((SpecieListFragment) (target)).emptyView
                                .setText(R.string.specie_no_last_specie);
                    }
                } else {
                    ((SpecieListFragment) (target)).emptyView.setText(String.format(
                            ((SpecieListFragment) (target)).getString(R.string.specie_search_not_found),
                            (String) (input)));
                    ((SpecieListFragment) (target)).lastSpecieView
                            .setVisibility(View.GONE);
                }

                String[] from = new String[] {"NAME"};
                int[] to = new int[] {R.id.listitem_specie_name};

                // The adapter needs the activity as its context, so it is set only if the fragment
                // is still attached.
                if (((SpecieListFragment) (target)).getActivity() != null) {
                    ((SpecieListFragment) (target))
                            .setListAdapter(new SpeciesListAdapter(
                                    ((SpecieListFragment) (target)).getActivity(),
                                    ((List<Map<String, String>>) value), from, to));
                }

                break;
            }

            default:

                break;
        }
    }

    @Override
    public final Object doInBackground(Object[] params) {
        switch (kind) {
            case 0:
                // params[0] is the DrawerSection passed to execute; its status code reaches
                // onPostExecute as result.
                return loadObservations((DrawerSection) params[0]);
            case 1:
                executeTask();
                return null;
            case 2:
                try {
                    // Kind 2 stores the cache directory size in input and its usable space in
                    // value, returning true; an exception is reported and false is returned.
                    input = ObservationUtils.getDirSize(((JsViewInterface)target).cacheDir, 10);
                    value = ((JsViewInterface)target).cacheDir.getUsableSpace();
                }catch (Exception ex){
                    ((JsViewInterface)target).reporter.logException(ex);
                    return false;
                }
                return true;
            default:
                executeTask();
                return null;
        }
    }

    @Override
    public final void onPostExecute(Object result) {

        switch (kind) {
            case 0: {
                // When the fragment has been detached there is no activity, so only a log entry is
                // written and the views are left alone.
                HomeFragmentActivity activity = null;
                if (((HomeFragment) this.target).getActivity() != null) {
                    activity = (HomeFragmentActivity) ((HomeFragment) this.target)
                            .getActivity();
                }
                if (activity == null) {
                    AppLog.d("Drareren", "LoadListTask onPostExecute homeFragmentActivity==null");
                } else {
                    // Status 3 sets the no-observation text and records the refresh time; 7 also
                    // asks for the password, 2 shows the error text, 1 and 4 attach a
                    // TaskClickListener (mode 0 or 1) to the empty view for a retry.
                    if ((Integer) result == 3) {
                        ((HomeFragment) target).emptyTextView.setText(R.string.home_textview_status_noobservation);
                        // MINE_LOCAL is read locally, so no refresh time is saved or shown for it.
                        if (((DrawerSection)value).equals(DrawerSection.MINE_LOCAL)) {
                            activity.lastUpdateText.setVisibility(View.GONE);
                        } else {
                            long lastRefreshObsTime = (new Date().getTime());
                            HomeFragment fragment = (HomeFragment) target;
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity)
                                    .edit();
                            // The preference key is chosen by the fragment's homeFragmentType, not
                            // by value; a type outside these four saves nothing but still shows
                            // the time.
                            if (fragment.homeFragmentType.equals(DrawerSection.MINE)) {
                                editor.putLong("last_refresh_obs_mine", lastRefreshObsTime);
                            }
                            if (fragment.homeFragmentType.equals(DrawerSection.MINE_VERIF)) {
                                editor.putLong("last_refresh_obs_mine_verif", lastRefreshObsTime);
                            }
                            if (fragment.homeFragmentType.equals(DrawerSection.AROUND)) {
                                editor.putLong("last_refresh_obs_around", lastRefreshObsTime);
                            }
                            if (fragment.homeFragmentType.equals(DrawerSection.RARE)) {
                                editor.putLong("last_refresh_obs_rare", lastRefreshObsTime);
                            }
                            // apply writes the preferences asynchronously, so the UI thread is not
                            // blocked.
                            editor.apply();

                            activity.showLastUpdate(lastRefreshObsTime);
                        }
                    } else if ((Integer) result == 7) {   // login failed
                        ((HomeFragment) target).emptyTextView.setText(R.string.home_textview_status_error);

                        activity.showAskPasswordDialog();

                    } else if ((Integer) result == 2) {
                        ((HomeFragment) target).emptyTextView.setText(R.string.home_textview_status_error);
                    } else if ((Integer) result == 1) {
                        ((HomeFragment) target).emptyTextView.setText(R.string.home_textview_status_noconnection);
                        ((HomeFragment) target).emptyTextView.setOnClickListener(new TaskClickListener(this, 0));
                    } else if ((Integer) result == 4) {
                        ((HomeFragment) target).emptyTextView
                                .setText(((HomeFragment) target).getResources()
                                        .getString(R.string.home_textview_location_fail) + " "
                                        + ((HomeFragment) target).getResources()
                                        .getString(R.string.home_textview_status_retry));

                        ((HomeFragment) target).emptyTextView
                                .setOnClickListener(new TaskClickListener(this, 1));
                    }
                    // Runs for every status, so the refresh indicator stops after errors as well
                    // as on success.
                    if (!((DrawerSection)value).showsMap) { // list view
                        ((HomeFragment) target).updateEmptyView();
                        ((HomeFragment) target).listView
                                .setAdapter(((HomeFragment) target).observationAdapter);
                        ((HomeFragment) target).listView.onRefreshComplete();
                    } else { // expandable view

                        ExpandableListView lv = ((HomeFragment) target).expandableListView.getRefreshableView();

                        ((HomeFragment) target).updateEmptyView();
                        lv.setAdapter(((HomeFragment) target).expandableAdapter);

                        SimpleExpandableListAdapter myAdapter = ((HomeFragment) target).expandableAdapter;
                        // The first date group is expanded only when the adapter exists and has at
                        // least one group.
                        if (myAdapter != null && myAdapter.getGroupCount() > 0) {
                            lv.expandGroup(0);
                        }

                        // Child clicks go to ObservationClickListener, which receives this task.
                        lv.setOnChildClickListener(new ObservationClickListener(this));
                        ((HomeFragment) target).expandableListView.onRefreshComplete();
                    }

                    ((HomeFragment) target).scrollView.onRefreshComplete();
                    DrawerSection[] mainTabs = HomeFragmentActivity.mainTabs;
                    synchronized (HomeFragmentActivity.class) {
                    }
                }
                break;
            }
            case 1: 
                updateSpeciesList();
                break;
            case 2:
                // Both branches copy the size and free space to the view interface, whether or not
                // they were replaced; result only decides whether downloads are enabled.
                if((boolean)result){
                    ((JsViewInterface)target).cacheSize = (Long)input;
                    ((JsViewInterface)target).freeSpace = (Long)value;
                    ((JsViewInterface)target).downloadEnabled = true;
                }else{
                    ((JsViewInterface)target).cacheSize = (Long)input;
                    ((JsViewInterface)target).freeSpace = (Long)value;
                    ((JsViewInterface)target).downloadEnabled = false;
                }
                break;

            default:
                // Kind 3 downloads land here, and updateSpeciesList does nothing for them.
                updateSpeciesList();
                break;
        }

    }
}
