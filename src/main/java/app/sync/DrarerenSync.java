/*
 * Each download goes through get, which builds the URL from address plus a request name, opens a
 * signed connection through ServerRequester and reads the body, gzipped or not. entity turns the
 * rows into greenDAO entities and store writes them inside a session opened and released through
 * DaoSessionHelper. Uploads are built from raw SQL by row and rows, sent by post, and marked sent
 * by sent once the answer is OK. When showProgress is on, each finished step calls
 * updateProgressDialog on cachedResult by reflection.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.MyApplication;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Family;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.GeoPoint;
import ch.drareren.naturalist.dao.MapLayers;
import ch.drareren.naturalist.dao.MbConfig;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoWebsite;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.util.CustomPreferenceManager;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.LanguageCodes;
import ch.drareren.naturalist.util.LoginException;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.SortComparator2;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.greenrobot.dao.AbstractDao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * The app's client of the observation server, over ServerRequester (HTTPS, user_email and the
 * salted user_pw, OAuth signing). Requests go to the server address + a name: GET answers are
 * JSON whose rows carry the entity property names (nested JSON in a text column is allowed),
 * POST bodies are JSON, local rows as lower-case column names, and the answer "OK" means stored.
 * Refused credentials (401) throw LoginException; login returns false instead.
 */
public class DrarerenSync {

    /**
     * The preference that overrides the server address of the string resource server_address, in
     * a preference file of its own, so that the clears of the default preferences keep it.
     */
    public static final String ADDRESS_PREFERENCE = "server_address";

    /**
     * publish reports only when both showProgress and cachedResult are set, and reset clears both.
     */
    public boolean showProgress;
    /** The task told of the progress through its updateProgressDialog, of class callbackClass. */
    public Object cachedResult;
    /**
     * publish calls this class's updateProgressDialog methods on cachedResult, so cachedResult
     * must be an instance of it.
     */
    public Class callbackClass;
    /** The span of the progress bar the next step fills, from progress to progressMax. */
    public Float progress = 0f;
    /**
     * publish sends only progressMax, and this code stores progress without reading it.
     */
    public Float progressMax = 100f;

    public final Context context;
    public final SharedPreferences preferences;
    /**
     * There is one requester per instance, holding the user agent, email and password for every
     * call.
     */
    public final ServerRequester requester = new ServerRequester();
    public final String address;
    /**
     * Unknown properties are ignored, so server rows may carry fields the entities lack, and
     * collection fields are filled only through setters, never through their getters.
     */
    public final ObjectMapper mapper = JsonMapper.builder().disable(MapperFeature.USE_GETTERS_AS_SETTERS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

    /**
     * Takes the user agent and credentials saved by login from the default preferences.
     */
    public DrarerenSync(Context context) {
        this(context, null, null, null);
    }

    /** The password is the salted hash kept in the preference user_password. */
    public DrarerenSync(String userAgent, String login, String password) {
        // Uses the application context, so no screen is needed, and a null argument falls back to
        // its stored preference.
        this(MyApplication.appContext, userAgent, login, password);
    }

    private DrarerenSync(Context context, String userAgent, String login, String password) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.address = serverAddress(context);
        // Each null argument falls back to its stored preference, or to "" when that was never
        // stored.
        requester.userAgent = userAgent != null ? userAgent : preferences.getString("user_agent", "");
        requester.userEmail = login != null ? login : preferences.getString("user_login", "");
        requester.userPassword = password != null ? password : preferences.getString("user_password", "");
    }

    public static String serverAddress(Context context) {
        // The address comes from a preference file of its own, else from the string resource, and
        // request names are appended to it directly, so an address ending in /api/ gives
        // /api/login.
        return context.getSharedPreferences(ADDRESS_PREFERENCE, Context.MODE_PRIVATE).getString(ADDRESS_PREFERENCE,
                context.getString(R.string.server_address));
    }

    public void setRange(Float from, Float to) {
        progress = from;
        progressMax = to;
    }

    public void reset() {
        // Returns the progress state to its initial values, so the instance can be reused without
        // reporting to an earlier task.
        showProgress = false;
        cachedResult = null;
        callbackClass = null;
        setRange(0f, 100f);
    }

    /**
     * Checks the credentials; on success keeps them and the user's data (user_id, names,
     * position, species order) in the preferences. False when the server refuses them.
     */
    public boolean login(String email, String password) throws IOException {
        // The credentials are set on the requester before the request so the login call is signed
        // with them, and they stay on this instance even when refused.
        requester.userEmail = email;
        // prefixedKey salts the plain password, and only the salted form is sent and stored.
        requester.userPassword = ServerRequester.prefixedKey(password);
        JsonNode user;
        try {
            // A 401 from get ends the login with false, while other I/O failures propagate as
            // IOException.
            user = get("login").get("user");
        } catch (LoginException e) {
            return false;
        }
        SharedPreferences.Editor editor = preferences.edit().putString("user_login", email)
                .putString("user_password", requester.userPassword);
        // put turns integer values of the user object into int preferences and all others into
        // strings.
        put(editor, user).commit();
        return true;
    }

    /** Websites and which species groups each one offers. */
    public void loadWebsites(boolean replace) throws IOException, LoginException {
        JsonNode json = get("websites");
        // The session is released in the finally whether store succeeds or not, and publish runs
        // only after both tables are written.
        DaoSession session = DaoSessionHelper.openSession(context, true);
        try {
            // With replace true each table is emptied first; with false the rows are merged, and
            // rows with the same key are overwritten.
            store(session.getWebsiteDao(), Website.class, json.get("websites"), replace);
            store(session.getTaxoWebsiteDao(), TaxoWebsite.class, json.get("taxo_websites"), replace);
        } finally {
            DaoSessionHelper.release();
        }
        publish(R.string.update_website_message);
    }

    /** First install: each group gets the local website (country "") that offers it, else the first. */
    public void syncSpeciesSelection() throws IOException, LoginException {
        SharedPreferences.Editor editor = preferences.edit();
        DaoSession session = DaoSessionHelper.openSession(context, false);
        try {
            // A key is written for a link that is not deleted when its group has no choice yet or
            // its website is local, so a local website overrides an earlier foreign choice and
            // among several local ones the last read wins.
            for (TaxoWebsite taxoWebsite : session.getTaxoWebsiteDao().loadAll()) {
                String key = "taxo_website_" + taxoWebsite.getId_taxo_group();
                Website website = session.getWebsiteDao().load(taxoWebsite.getId_website());
                if (!Boolean.TRUE.equals(taxoWebsite.getIs_deleted()) && (!preferences.contains(key)
                        || website != null && "".equals(website.getCountry()))) {
                    // Committing each key at once lets contains see it for later links of the same
                    // group, so only the first link counts unless a local one follows.
                    editor.putString(key, String.valueOf(taxoWebsite.getId_website())).commit();
                }
            }
        } finally {
            DaoSessionHelper.release();
        }
        // The species download then uses the choices just written.
        updateFromServer();
    }

    /** Groups, families and species; species are used when the website chosen for their group lists them. */
    public void updateFromServer() throws IOException, LoginException {
        StringBuilder chosen = new StringBuilder();
        // Builds the query value from every enabled choice in no fixed order, for example
        // taxo_website_3 = "12" and taxo_website_5 = "7" give "3:12,5:7", and groups set to "0"
        // are left out.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith("taxo_website_") && !"0".equals(entry.getValue())) {
                // substring(13) drops the 13-character taxo_website_ prefix.
                chosen.append(chosen.length() == 0 ? "" : ",").append(entry.getKey().substring(13)).append(':').append(entry.getValue());
            }
        }
        // The list is not URL-encoded, so colons and commas are sent as they are.
        JsonNode json = get("species?taxo_websites=" + chosen);
        DaoSession session = DaoSessionHelper.openSession(context, true);
        try {
            // All three tables are replaced, so any group, family or species missing from the
            // answer is removed from the device.
            store(session.getTaxoGroupDao(), TaxoGroup.class, json.get("taxo_groups"), true);
            store(session.getFamilyDao(), Family.class, json.get("families"), true);
            store(session.getSpecieDao(), Specie.class, json.get("species"), true);
        } finally {
            DaoSessionHelper.release();
        }
        publish(R.string.login_progressdialog_species_message);
    }

    /** A group whose chosen website no longer offers it is disabled ("0"). */
    public void checkTaxoWebsiteUserPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        DaoSession session = DaoSessionHelper.openSession(context, false);
        try {
            for (TaxoGroup group : session.getTaxoGroupDao().loadAll()) {
                // A missing choice reads as "0", which counts as offered, so groups without a
                // choice are left alone.
                String website = preferences.getString("taxo_website_" + group.getId(), "0");
                boolean offered = website.equals("0");
                // All links are loaded again for each group, and the group is kept when any link
                // that is not deleted joins it to the chosen website.
                for (TaxoWebsite taxoWebsite : session.getTaxoWebsiteDao().loadAll()) {
                    offered |= group.getId().equals(taxoWebsite.getId_taxo_group()) && !Boolean.TRUE.equals(taxoWebsite.getIs_deleted())
                            && website.equals(String.valueOf(taxoWebsite.getId_website()));
                }
                if (!offered) {
                    editor.putString("taxo_website_" + group.getId(), "0");
                }
            }
        } finally {
            DaoSessionHelper.release();
        }
        // One commit after the loop writes every disabled group together.
        editor.commit();
    }

    /** After a database upgrade: the species of the kept website choices, which are checked again, and their keywords. */
    public void migrateTaxoWebsitePreferences() throws IOException, LoginException {
        // The species and groups are replaced first, so the check walks the new group list and the
        // keywords are built from the new species.
        updateFromServer();
        checkTaxoWebsiteUserPreferences();
        refreshSpeciesKeywords();
    }

    /** Refreshes websites and species for the website choices; true when done. */
    public boolean loadUsedSpecies() throws IOException, LoginException {
        // Websites and their links are replaced before the choices are checked, so the check uses
        // the current links.
        loadWebsites(true);
        migrateTaxoWebsitePreferences();
        return true;
    }

    /** The map layers offered around the position (may be empty); also kept as JSON in json_data_maps. 1 when done. */
    public int loadMaps(String longitude, String latitude) throws IOException, LoginException {
        // The coordinates are sent as the caller's strings, longitude first.
        JsonNode layers = get("maps?lon=" + longitude + "&lat=" + latitude).get("layers");
        DaoSession session = DaoSessionHelper.openSession(context, true);
        try {
            store(session.getMapLayersDao(), MapLayers.class, layers, true);
        } finally {
            DaoSessionHelper.release();
        }
        // The same layer list is also kept as raw JSON in the preferences after the table is
        // written.
        preferences.edit().putString("json_data_maps", layers.toString()).commit();
        publish(R.string.update_map_message);
        // The method always returns 1 and reports failures by throwing.
        return 1;
    }

    /**
     * Protocols and sites come from one request and are written in one session, and publish
     * follows both.
     */
    public void loadProtocolSites(boolean replace) throws IOException, LoginException {
        JsonNode json = get("protocol_sites");
        DaoSession session = DaoSessionHelper.openSession(context, true);
        try {
            store(session.getFieldProtocolDao(), FieldProtocol.class, json.get("protocols"), replace);
            store(session.getSiteDao(), Site.class, json.get("sites"), replace);
        } finally {
            DaoSessionHelper.release();
        }
        publish(R.string.update_protocol_site_message);
    }

    /**
     * Unlike the other loads, this step publishes no progress.
     */
    public void loadProjects(boolean replace) throws IOException, LoginException {
        JsonNode json = get("projects");
        DaoSession session = DaoSessionHelper.openSession(context, true);
        try {
            store(session.getProjectDao(), Project.class, json.get("projects"), replace);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * The server's settings (preferences such as mobile_use_stats), its configuration rows
     * (colony, details_<website>_<group>, custom_fields_<website>_<group>, ...) and the user's
     * backed-up preferences: local changes (preferences_sync 1) are sent, else the backup is applied.
     */
    public void loadConfig(boolean replace) throws IOException, LoginException {
        JsonNode json = get("config");
        // Config values are written by put, integers as int preferences and everything else as
        // text.
        put(preferences.edit(), json.get("config")).commit();
        DaoSession session = DaoSessionHelper.openSession(context, true);
        try {
            for (JsonNode row : json.get("mb_config")) {
                MbConfig config = entity(row, MbConfig.class);
                // With replace, every existing row with the same code is deleted before the
                // insert, so each code keeps only the server's row.
                if (replace) {
                    DaoSessionHelper.database.execSQL("DELETE FROM mb_config WHERE code = ?", new Object[]{config.getCode()});
                }
                // Rows are marked as not deleted, whatever the server sent.
                config.setIs_deleted(false);
                session.getMbConfigDao().insert(config);
            }
        } finally {
            DaoSessionHelper.release();
        }
        CustomPreferenceManager backup = new CustomPreferenceManager(context);
        if (preferences.getInt("preferences_sync", 0) == 1) {
            // The flag is cleared only on an OK answer, so a failed upload is tried again at the
            // next loadConfig.
            if ("OK".equals(post("preferences", mapper.valueToTree(backup.readAll())))) {
                preferences.edit().putInt("preferences_sync", 0).commit();
            }
        } else if (json.path("preferences").size() > 0) {
            backup.writeAll(mapper.convertValue(json.get("preferences"), HashMap.class));
        }
    }

    /** Search keywords of the used species, in the name language chosen for each group. */
    public void refreshSpeciesKeywords() {
        DaoSession session = DaoSessionHelper.openSession(context, true);
        SQLiteDatabase database = DaoSessionHelper.database;
        // The deletes and inserts share one transaction, so a failure anywhere leaves the old
        // keywords in place.
        database.beginTransaction();
        try {
            database.execSQL("DELETE FROM mb_species_keywords");
            database.execSQL("DELETE FROM mb_keywords");
            for (TaxoGroup group : session.getTaxoGroupDao().loadAll()) {
                // The language id comes from the group's preference, else from the device
                // language, and parseInt requires digits in either.
                int language = Integer.parseInt(preferences.getString("preference_key_species_lang_" + group.getId(),
                        ObservationUtils.getLanguageId(Locale.getDefault().getLanguage())));
                // Only species that are used and not deleted, and whose family belongs to this
                // group, get keywords.
                for (Specie specie : session.getSpecieDao().queryRaw(" LEFT JOIN mb_family f ON T.id_family = f._id"
                        + " WHERE T.is_deleted = 0 AND T.is_used = 1 AND f.id_taxo_group = ?", String.valueOf(group.getId()))) {
                    // languageCodes maps the language id to an array whose first entry is the code
                    // passed on.
                    ObservationSaver.insertKeywords(database, String.valueOf(specie.getId()),
                            LanguageCodes.languageCodes.get(language)[0], specie.getRawName(language));
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            DaoSessionHelper.release();
        }
    }

    public ArrayList<Observation> fetchMyObservations() throws IOException, LoginException {
        // The type parameter picks the list, and all four fetches share observations().
        return observations("observations?type=mine");
    }

    public ArrayList<Observation> fetchMyObservationsToVerify() throws IOException, LoginException {
        return observations("observations?type=verification");
    }

    public ArrayList<Observation> fetchLocationsNear(double longitude, double latitude) throws IOException, LoginException {
        // The doubles are printed in Java's default format, for example 6.5 and 46.2.
        return observations("observations?type=around&lon=" + longitude + "&lat=" + latitude);
    }

    public ArrayList<Observation> fetchNearbyRecords(double longitude, double latitude) throws IOException, LoginException {
        return observations("observations?type=rare&lon=" + longitude + "&lat=" + latitude);
    }

    /** The lowest app version the server accepts and the server time in seconds. */
    public int[] fetchDataVersion() throws IOException, LoginException {
        JsonNode json = get("version");
        // path with asInt gives 0 for a missing field, so an answer without min_version or time
        // yields 0 there.
        return new int[]{json.path("min_version").asInt(), json.path("time").asInt()};
    }

    /** The nearest place whose name holds the query, or null. */
    public GeoPoint searchGeoPoint(long layerId, String query, String latitude, String longitude) throws IOException, LoginException {
        // Only the query is URL-encoded, and only the first place of the answer is used.
        JsonNode place = get("geo_search?layer=" + layerId + "&query=" + URLEncoder.encode(query, "UTF-8")
                + "&lat=" + latitude + "&lon=" + longitude).path("places").path(0);
        // path(0) on a missing or empty list gives a missing node, and then null is returned.
        return place.isMissingNode() ? null : new GeoPoint(place.get("lat").asDouble(), place.get("lon").asDouble());
    }

    /** A configuration row kept by loadConfig, code <name>_<website>_<group>; null when there is none. */
    public JsonNode fetchJson(String name, int websiteId, long taxoGroupId) {
        DaoSession session = DaoSessionHelper.openSession(context, false);
        try {
            // The code joins the parts with underscores, for example details, 2 and 15 give
            // details_2_15.
            List<MbConfig> rows = session.getMbConfigDao().queryRaw("WHERE code = ?", name + "_" + websiteId + "_" + taxoGroupId);
            return rows.isEmpty() ? null : mapper.readTree(rows.get(0).getJson_value());
        } catch (IOException e) {
            // Unreadable JSON gives null, the same as a missing row.
            return null;
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * The detail choices ("age", "sex", "condition", "flowermaturity", "contact" to lists of codes)
     * of a group on a website, those of the protocol first when one is given.
     */
    public HashMap getDetailConfig(Integer websiteId, long taxoGroupId, String protocolName, String protocolWebsite) {
        // The protocol website comes as text and is parsed, so it must hold digits whenever a
        // protocol name is given.
        JsonNode json = protocolName == null || protocolName.isEmpty() ? null
                : fetchJson("details_" + protocolName, Integer.parseInt(protocolWebsite), taxoGroupId);
        if (json == null) {
            json = fetchJson("details", websiteId, taxoGroupId);
        }
        // With no row at all the result is an empty map, never null.
        return json == null ? new HashMap() : mapper.convertValue(json, HashMap.class);
    }

    public String sendPlacePicture(Long placeId, String pictureUrl) throws IOException {
        ObjectNode body = mapper.createObjectNode();
        // The place is looked up by its local id, and a missing row gives an empty object, so
        // id_unique_mobile becomes "".
        body.put("id_unique_mobile", row("SELECT * FROM mb_place WHERE _id = ?", placeId).path("id_unique_mobile").asText());
        // A missing picture file is sent as an empty string.
        body.put("picture", base64(pictureUrl));
        // Only an OK answer marks the picture sent, and any other answer is returned to the
        // caller.
        return sent(post("place_picture", body), "UPDATE mb_place SET PICTURE_SENT = 1 WHERE _id = ?", placeId);
    }

    public String sendPlace(Long placeId) throws IOException {
        return sent(post("place", row("SELECT * FROM mb_place WHERE _id = ?", placeId)), "UPDATE mb_place SET SENT = 1 WHERE _id = ?", placeId);
    }

    public String sendTrace(String formId, String trace) throws IOException {
        ObjectNode body = mapper.createObjectNode().put("id_form", formId).put("trace", trace);
        // Once the server stores the trace, the form's trace column is emptied, so the same points
        // are not sent again.
        return sent(post("trace", body), "UPDATE mb_form_data SET TRACE = '' WHERE ID_FORM = ?", formId);
    }

    public String sendMedia(Media media) throws IOException {
        // The row is read from the database by the media id, while the image path comes from the
        // object passed in.
        ObjectNode body = row("SELECT * FROM mb_media WHERE _id = ?", media.getId());
        body.put("image", base64(media.getImage_url()));
        return sent(post("media", body), "UPDATE mb_media SET SENT = 1 WHERE _id = ?", media.getId());
    }

    /** Sends the observations with their details, modules and form; once stored they leave the device. */
    public String sendObservations(String batchName, ArrayList ids) throws IOException {
        ObjectNode body = mapper.createObjectNode().put("batch", batchName);
        ArrayNode list = body.putArray("observations");
        for (Object id : ids) {
            // Each observation is sent with its children nested: details and modules as arrays,
            // and the form as one object found by the observation's id_form.
            ObjectNode observation = row("SELECT * FROM mb_observation WHERE _id = ?", id);
            observation.set("details", rows("SELECT * FROM mb_observation_detail WHERE ID_OBSERVATION = ?", id));
            observation.set("modules", rows("SELECT * FROM mb_module WHERE ID_OBSERVATION = ?", id));
            observation.set("form", row("SELECT * FROM mb_form_data WHERE ID_FORM = ?", observation.path("id_form").asText()));
            list.add(observation);
        }
        String response = post("observations", body);
        // Local rows are deleted only after an OK answer, so with any other answer the
        // observations stay for a later attempt.
        if (response.equals("OK")) {
            DaoSession session = DaoSessionHelper.openSession(context, true);
            try {
                for (Object id : ids) {
                    // The ids must be Long values here, although rows() accepts any key.
                    ObservationSaver.deleteObservationWithChildren(session, (Long) id);
                }
            } finally {
                DaoSessionHelper.release();
            }
        }
        return response;
    }

    public String sendMapDownloadInfo(long layerId, List resolutions) throws IOException {
        ObjectNode body = mapper.createObjectNode().put("id_layer", layerId);
        body.set("resolutions", mapper.valueToTree(resolutions));
        // The answer is returned as it is, with no local change.
        return post("map_download", body);
    }

    public String sendDatabase(String path) throws IOException {
        // The whole file is read into memory and encoded before it is sent.
        return post("database", mapper.createObjectNode().put("database", base64(path)));
    }

    private JsonNode get(String name) throws IOException, LoginException {
        HttpsURLConnection connection;
        try {
            connection = requester.openGetConnection(address + name, new Date(0));
        } catch (oauth.signpost.exception.OAuthException | GeneralSecurityException e) {
            // OAuth and security errors are wrapped so that callers handle a single IOException
            // type.
            throw new IOException(e);
        }
        // Only 401 is told apart; other error statuses surface as an IOException when read opens
        // the input stream.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new LoginException();
        }
        return mapper.readTree(read(connection));
    }

    /** The server's answer, "OK" when it stored the body ("OK" itself, so that == works too). */
    private String post(String name, JsonNode body) throws IOException {
        // trim removes surrounding whitespace, so an answer of "OK" followed by a newline still
        // counts as OK.
        String answer = new String(read(requester.openPostConnection(address + name, body.toString(), new HashMap())), "UTF-8").trim();
        return answer.equals("OK") ? "OK" : answer;
    }

    private byte[] read(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        // The body is unzipped only when the server reports gzip as its content encoding.
        if ("gzip".equals(connection.getContentEncoding())) {
            in = new GZIPInputStream(in);
        }
        try {
            return bytes(in);
        } finally {
            // The stream and the connection are closed even when reading fails.
            in.close();
            connection.disconnect();
        }
    }

    private ArrayList<Observation> observations(String name) throws IOException, LoginException {
        ArrayList<Observation> observations = new ArrayList<>();
        for (JsonNode row : get(name).path("observations")) {
            Observation observation = mapper.convertValue(row, Observation.class);
            // Each row fetched here is flagged as a server row.
            observation.setIs_server(true);
            for (JsonNode detail : row.path("details")) {
                observation.addObjectDetail(mapper.convertValue(detail, ObservationDetail.class));
            }
            for (JsonNode picture : row.path("pictures")) {
                observation.addObjectImage(mapper.convertValue(picture, Media.class));
            }
            observations.add(observation);
        }
        // The Home lists sort newest first and read a row's id as its place in that order.
        observations.sort(new SortComparator2(0));
        for (int i = 0; i < observations.size(); i++) {
            // For example, the newest observation gets id 0 and the next gets 1, replacing any id
            // the server sent.
            observations.get(i).setId((long) i);
        }
        return observations;
    }

    /** Rows of a table replaced by the server's rows. */
    private <T> void store(AbstractDao<T, ?> dao, Class<T> type, JsonNode rows, boolean replace) {
        List<T> entities = new ArrayList<>();
        // All rows are converted before anything is deleted, so a row that cannot be converted
        // leaves the table untouched.
        for (JsonNode row : rows) {
            entities.add(entity(row, type));
        }
        if (replace) {
            dao.deleteAll();
        }
        dao.insertOrReplaceInTx(entities);
    }

    /** An entity from a server row; nested JSON goes into its text column as text. */
    private <T> T entity(JsonNode row, Class<T> type) {
        // The copy is the one changed, so the caller's tree stays as it was, and row must be an
        // object node.
        ObjectNode copy = ((ObjectNode) row).deepCopy();
        for (Iterator<Map.Entry<String, JsonNode>> fields = row.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (field.getValue().isContainerNode()) {
                // For example, "data":{"a":1} becomes "data":"{\"a\":1}".
                copy.put(field.getKey(), field.getValue().toString());
            }
        }
        return mapper.convertValue(copy, type);
    }

    private static SharedPreferences.Editor put(SharedPreferences.Editor editor, JsonNode values) {
        for (Iterator<Map.Entry<String, JsonNode>> fields = values.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            // Only JSON ints become int preferences, and longs, doubles and booleans are stored as
            // their text, so true becomes "true".
            if (field.getValue().isInt()) {
                editor.putInt(field.getKey(), field.getValue().asInt());
            } else {
                editor.putString(field.getKey(), field.getValue().asText());
            }
        }
        return editor;
    }

    /** Marks a local row as sent when the server answered "OK". */
    private String sent(String response, String sql, Object key) {
        // The update runs in a session of its own, with the key as its only argument.
        if (response.equals("OK")) {
            DaoSessionHelper.openSession(context, true);
            try {
                DaoSessionHelper.database.execSQL(sql, new Object[]{key});
            } finally {
                DaoSessionHelper.release();
            }
        }
        return response;
    }

    private ObjectNode row(String sql, Object key) {
        JsonNode rows = rows(sql, key);
        // Only the first row is used, and no match gives an empty object rather than null.
        return rows.size() > 0 ? (ObjectNode) rows.get(0) : mapper.createObjectNode();
    }

    /** Local rows, each column under its lower-case name. */
    private ArrayNode rows(String sql, Object key) {
        ArrayNode rows = mapper.createArrayNode();
        DaoSessionHelper.openSession(context, false);
        // The key is bound as a string, for example 42L as "42".
        Cursor cursor = DaoSessionHelper.database.rawQuery(sql, new String[]{String.valueOf(key)});
        try {
            while (cursor.moveToNext()) {
                ObjectNode row = rows.addObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // The US locale keeps lower-casing independent of the device language, so ID
                    // always becomes id.
                    String column = cursor.getColumnName(i).toLowerCase(Locale.US);
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.putNull(column);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            // SQLite integers become JSON longs and reals become doubles, while
                            // text and any other type go through getString.
                            row.put(column, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(column, cursor.getDouble(i));
                            break;
                        default:
                            row.put(column, cursor.getString(i));
                    }
                }
            }
        } finally {
            cursor.close();
            DaoSessionHelper.release();
        }
        return rows;
    }

    /** A local file in Base64, "" when there is none. */
    private static String base64(String path) throws IOException {
        // A null or missing path, or a directory, gives "" instead of an error.
        if (path == null || !new File(path).isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(path)) {
            // NO_WRAP keeps the Base64 on one line, with no line breaks inside the JSON string.
            return Base64.encodeToString(bytes(in), Base64.NO_WRAP);
        }
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until the end of the stream, holding the whole content in memory.
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Tells the task of the end of a step (progressMax), with the step's message when it takes one. */
    private void publish(int message) {
        if (!showProgress || cachedResult == null) {
            return;
        }
        try {
            // Every public method named updateProgressDialog is called: one with a single
            // parameter gets the value, and any other gets the message text and the value.
            for (Method method : callbackClass.getMethods()) {
                if (method.getName().equals("updateProgressDialog")) {
                    // For example, a step range ending at 40.4f reports 40.
                    int value = Math.round(progressMax);
                    // message must be a string resource id when a two-parameter method exists,
                    // since getString throws otherwise and the catch below then drops the report.
                    method.invoke(cachedResult, method.getParameterTypes().length == 1 ? new Object[]{value}
                            : new Object[]{context.getString(message), value});
                }
            }
        } catch (Exception e) {
            // The progress is only shown; a failure to show it leaves the sync going.
        }
    }
}
