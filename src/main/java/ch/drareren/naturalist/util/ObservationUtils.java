/*
 * Holds the static helpers used by the observation, form, protocol, photo, map tile and network
 * screens, most of them keyed by form, species or taxo group ids. Helpers that open their own
 * greenDAO session often call other helpers that open and release a session of their own while the
 * first is still open; getUnfinishedForms, saveObservation and saveObservationFromPlus all do
 * this. Form state shared between helpers lives in default SharedPreferences: a comma list of
 * hidden form ids and a JSON map of simultaneous site form groups. Photo saving runs decode,
 * resize, rotate, write and EXIF copy in that order, with the static exifInfo field carrying the
 * tags between the rotate step and the copy step. Network reachability is cached in preferences,
 * and a sentinel time marks a check that is still running.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.MbConfig;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsActivity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.AppLog;
import reporting.ErrorReporter;
import app.sync.DrarerenSync;
import app.mapdownload.CleanupTask;
import views.ViewIdGenerator;
import app.webview.PageFinishedClient;

/**
 * Static helpers for the observation, form, photo, map tile and network screens. The database
 * helpers open a session through DaoSessionHelper and release it in finally, so every open is paired
 * with a release even on error.
 */
public abstract class ObservationUtils {
    public static boolean isDebugMode;
    /**
     * Holds the EXIF data of the image most recently passed to rotateBitmapByExif on API 24 and
     * up. saveImageToStorage copies tags from it onto the JPEG it writes, so for the same image
     * the rotate call must run before the copy. The field is static, so every caller of the class
     * shares it.
     */
    public static ExifInterface exifInfo;
    /**
     * Reporter that most catch blocks here send swallowed exceptions to, so a failure is recorded
     * even when the method hands back a fallback value such as an empty list, "", 0 or null.
     */
    public static final ErrorReporter logger = ErrorReporter.getInstance();

    /**
     * Joins the three parts with "|", with the values comma-joined and unquoted. Prefix "p",
     * values [a, b] and number 3 give "p|a,b|3". An empty list gives "p||3", and a null number
     * prints as "null".
     */
    public static String buildKey(String prefix, List values, Integer number) {
        return prefix + "|" + joinQuoted(values, false) + "|" + number;
    }

    // Haversine distance, earth radius in km
    public static Double distanceKm(Double lat1, Double lon1, Double lat2, Double lon2) {
        Double dLat = toRadians(lat2 - lat1);
        Double dLon = toRadians(lon2 - lon1);
        // a is the haversine term sin²(dLon/2)·cos(lat1)·cos(lat2) + sin²(dLat/2), with both
        // latitudes converted to radians first. For real coordinates it lies between 0 and 1.
        double a = Math.sin(dLon / 2.0) * (Math.sin(dLon / 2.0) * (Math.cos(toRadians(lat2)) * Math.cos(toRadians(lat1))))
                + Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0);
        // The central angle is 2·atan2(√a, √(1−a)), multiplied by the 6371 km radius. Example:
        // from (0, 0) to (0, 1), dLon is 0.017453 rad, a ≈ 7.615e-5, the angle ≈ 0.017453 and the
        // result is about 111.19 km. A null argument throws NullPointerException when it is
        // unboxed.
        return Double.valueOf(Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 2.0) * 6371.0;
    }

    /**
     * Multiplies by π/180, so 180 gives π and 90 gives π/2. A null degree throws
     * NullPointerException when it is unboxed.
     */
    public static Double toRadians(Double degree) {
        return degree * Math.PI / 180;
    }

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes() uses the platform default charset, which is UTF-8 on Android, so
            // non-ASCII text is hashed as UTF-8 bytes.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // 0xFF & widens the signed byte to the range 0–255 so that negative bytes do not
                // print as ffffff… . A byte of 0x0a gives "a", which the loop pads to "0a". Every
                // byte therefore gives two hex digits, and the hash is always 32 characters long.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is not available. Callers then get "" in place of a
        // hash.
        return "";
    }

    // form_id can have such structure : '447C000:81681,22'.
    public static ArrayList getUnfinishedForms(Activity activity) {
        // The result holds one NamedList per running form. A group of simultaneous forms appears
        // only once, under the first of its running ids that is reached.
        ArrayList aRunningNamedIdForms = new ArrayList();

        List<Observation> observations = new ArrayList<Observation>();
        ArrayList aRunningIdForms = new ArrayList();

        try {
            // This session stays open for the whole method. getSimultaneousForms can call
            // orderSiteForms, which opens and releases a session of its own while this one is
            // still in use; the finally below releases this one once.
            DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
            AbstractDao formDao = daoSession.getFormDao();

            QueryBuilder<Observation> observationQueryBuilder = daoSession.getObservationDao().queryBuilder();
            // An observation counts as running when it is not finished, has Sent = 0 and has a
            // form id. In SQL, NULL != '' is not true, so rows whose id_form is NULL are left out
            // as well.
            observationQueryBuilder.where(ObservationDao.Properties.Finished.eq(Boolean.FALSE),
                    ObservationDao.Properties.Id_form.notEq(""),
                    ObservationDao.Properties.Sent.eq(0));
            observations = observationQueryBuilder.list();
            for (int i = 0; i < observations.size(); i++) {
                String id_form = ((Observation) observations.get(i)).getId_form();
                QueryBuilder queryFormBuilder = formDao.queryBuilder();
                queryFormBuilder.where(FormDao.Properties.Id_form.eq(id_form));
                Form currentForm = (Form) queryFormBuilder.unique();
                // A form counts as running only while its is_full is null. The contains check adds
                // each form id once, however many observations share it. If no Form row exists,
                // getIs_full throws NullPointerException and the catch returns the list, which is
                // still empty during this first pass.
                if ((id_form != null) && (!aRunningIdForms.contains(id_form)) &&
                        (currentForm.getIs_full() == null)) {
                    aRunningIdForms.add(((Observation) observations.get(i)).getId_form());
                }
            }

            ArrayList aSimultaneousForms = new ArrayList();
            // The second pass groups the running ids. aSimultaneousForms collects every id already
            // placed in a group, so a linked form that is itself running gets no entry of its own.
            // Example: running ids A and B in one group, with A reached first, give a single
            // NamedList(A, [A, B]).
            for (String id_form : (ArrayList<String>) aRunningIdForms) {
                if (!aSimultaneousForms.contains(id_form)) {
                    QueryBuilder queryFormBuilder = formDao.queryBuilder();
                    queryFormBuilder.where(FormDao.Properties.Id_form.eq(id_form));
                    Form currentForm = (Form) queryFormBuilder.unique();

                    // Passes the Form primary key and not the string id_form, because the
                    // preference groups store Form row ids.
                    LinkedHashMap<String, Long> hm = ObservationUtils.getSimultaneousForms(currentForm.getId(), activity);
                    // hm is null when the form is not a simultaneous form,
                    // otherwise it holds one or several linked site forms
                    if (hm != null) {
                        ArrayList<String> aOneSimultaneousForm = new ArrayList<String>();
                        // The values come back from orderSiteForms in site order, so the group
                        // lists its form ids sorted by square number and then site reference.
                        for (Long l : hm.values()) {
                            // orderSiteForms kept only ids whose Form row loads, so addedForm is
                            // expected to be non-null here.
                            Form addedForm = (Form) formDao.load(l);
                            aOneSimultaneousForm.add(addedForm.getId_form());
                            aSimultaneousForms.add(addedForm.getId_form());
                        }
                        aRunningNamedIdForms.add(new NamedList(id_form, aOneSimultaneousForm));
                        // If form is not a simultaneous form
                    } else {
                        aRunningNamedIdForms.add(new NamedList(id_form));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and reported. The finally then releases the session, and the
            // list built so far is returned in place of the exception.
            AppLog.error("NatureApp", "Error " + activity.getLocalClassName() + " ListRunningIdForms:" + e.getMessage());
            logger.reportException(e);
        } finally {
            DaoSessionHelper.release();
        }
        return aRunningNamedIdForms;
    }

    // pool site forms id sorting : they are sort by site square number and site reference
    // eg: hmUnOrderedIdSiteForms = ['447C000':12504, '447C002':81682, '447C001':64543]
    // return : [447C000':12504, '447C001':64543, '447C002':81682]
    public static LinkedHashMap<String, Long> orderSiteForms(HashMap<String, Long> hmUnOrderedIdSiteForms, Activity activity) {
        // The sort is carried by the insertion order of the LinkedHashMap, so callers read the
        // entries in site order.
        LinkedHashMap<String, Long> hmOrderedForms = new LinkedHashMap<String, Long>();

        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
            AbstractDao siteDao = daoSession.getSiteDao();
            AbstractDao formDao = daoSession.getFormDao();

            // Builds a quoted IN list from the map keys: keys 447C000 and 447C001 give
            // '447C000','447C001'. The first flag leaves out the comma before the first key.
            StringBuilder id_universal_sites = new StringBuilder();
            boolean first = true;
            for (String key : hmUnOrderedIdSiteForms.keySet()) {
                id_universal_sites.append(first ? "" : ",");
                id_universal_sites.append("'");
                id_universal_sites.append(key);
                id_universal_sites.append("'");
                first = false;
            }

            // SQLite does the sorting, on the Site columns square_number and then ref_place, not
            // on the map keys themselves. A key that has no matching Site row drops out of the
            // result.
            List<Site> aSites = siteDao.queryRaw("WHERE id_universal IN (" + id_universal_sites + ")" +
                    " ORDER BY square_number, ref_place ");

            for (Site site : aSites) {
                // Only sites whose linked Form row still loads are kept, so the result never
                // points to a form row that no longer exists.
                Form simultaneousForm = ((Form) formDao.load(hmUnOrderedIdSiteForms.get(site.getId_universal())));
                if (simultaneousForm != null) {
                    hmOrderedForms.put(site.getId_universal(), hmUnOrderedIdSiteForms.get(site.getId_universal()));
                }
            }
        } catch (Exception e) {
            // On failure, the entries ordered so far are returned.
            AppLog.error("NatureApp", "Error " + activity.getLocalClassName() + " orderSiteForm:" + e.getMessage());
            logger.reportException(e);
        } finally {
            DaoSessionHelper.release();
        }

        return hmOrderedForms;
    }

    // If the form is a simultaneous form, returns all the linked site forms (ordered), else null
    public static LinkedHashMap<String, Long> getSimultaneousForms(Long id_form, Activity activity) {

        // The stored JSON is an object whose values are themselves JSON strings, each mapping a
        // site id_universal to a Form row id. Example:
        // {"g1":"{\"447C000\":12504,\"447C001\":64543}"}.
        String json_sites_forms = PreferenceManager.getDefaultSharedPreferences(activity).getString("simultaneous_form", "");

        // If no simultaneous form then return null
        if (json_sites_forms.equals("")) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();

        try {
            // The outer map is read as String to String. Each of its values is parsed a second
            // time below, into a map from site id to Long.
            HashMap<String, String> hmSiteForms = mapper.readValue(
                    json_sites_forms, new TypeReference<HashMap<String, String>>() {
                    });

            // Groups are scanned in HashMap order and the first group holding id_form wins.
            // containsValue compares with Long.equals, so a null id_form matches no group.
            for (String json_site_forms : hmSiteForms.values()) {
                HashMap<String, Long> hmUnOrderedIdSiteForms = mapper.readValue(json_site_forms,
                        new TypeReference<HashMap<String, Long>>() {
                        });
                // If id_form exists in these forms
                if (hmUnOrderedIdSiteForms.containsValue(id_form)) {
                    return ObservationUtils.orderSiteForms(hmUnOrderedIdSiteForms, activity);
                }
            }

        } catch (Exception e) {
            // A malformed preference is logged and reported. The method then falls through and
            // returns null, the same as for a form that is in no group.
            AppLog.error("NatureApp", "Error " + activity.getLocalClassName() + " ListSimultaneousSiteFormsInInPool:" + e.getMessage());
            logger.reportException(e);
        }

        // If id_form does not exists in the pool sites forms then return null.
        return null;
    }

    /**
     * Appends idForm to the comma list without checking for duplicates: "" becomes "12", and "12"
     * becomes "12,15". Only the editor is written, so the change lasts only once the caller
     * applies or commits it.
     */
    public static void addHiddenForm(SharedPreferences taxoSharedPreferences, SharedPreferences.Editor prefEditor, String idForm) {
        String pref_form_hide_all_str = taxoSharedPreferences.getString("pref_form_hide_all_str", "");

        prefEditor.putString("pref_form_hide_all_str", pref_form_hide_all_str.equals("")
                ? pref_form_hide_all_str + idForm
                : pref_form_hide_all_str + "," + idForm);
    }

    /**
     * Removes every occurrence of idForm from the comma list and puts the rest into the editor,
     * which the caller must apply. Example: removing 12 from "12,15,12" leaves "15". When the
     * preference is empty, the editor is left untouched.
     */
    public static void clearFormPreferences(SharedPreferences taxoSharedPreferences, SharedPreferences.Editor prefEditor, String idForm) {
        String pref_form_hide_all_str = taxoSharedPreferences.getString("pref_form_hide_all_str", "");

        if (!pref_form_hide_all_str.equals("")) {
            String[] id_forms = pref_form_hide_all_str.split(",");
            String newIdForms = "";
            boolean isFirst = true;
            // isFirst turns false at the first id that is kept, so commas go only between kept ids
            // and the list never starts with one.
            for (String id_form : id_forms) {

                if (!id_form.equals(idForm)) {
                    if (!isFirst) {
                        newIdForms = newIdForms + ",";
                    }
                    newIdForms = newIdForms + id_form;
                    isFirst = false;
                }
            }
            prefEditor.putString("pref_form_hide_all_str", newIdForms);
        }
    }

    public static String getProtocolValue(String key_name, String json_preference) {
        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        try {
            // If key_name is comment_XXX
            if (key_name.contains("comment_")) {
                // Keys that contain comment_ are read from the "comments" object. If that object
                // is missing, get returns null, the next call throws, and the catch leaves result
                // at "".
                JsonNode commentsJson = mapper.readTree(json_preference).get("comments");
                if (commentsJson.get(key_name) != null) {
                    result = commentsJson.get(key_name).textValue();
                }
            }
            // Else if key_name is regular field
            else {
                // Other keys come from the "protocol" object in the older layout, or from the root
                // when that object is missing. So "visit_number" reads "2" from
                // {"protocol":{"visit_number":"2"}} and also from {"visit_number":"2"}.
                JsonNode jsonNode = mapper.readTree(json_preference).get("protocol");

                // If no node then new format with no "protocol" node
                if (jsonNode == null) {
                    jsonNode = mapper.readTree(json_preference);
                }
                if (jsonNode.get(key_name) != null) {
                    // textValue returns null for JSON nodes that are not text, such as numbers. A
                    // numeric value therefore gives null, not its digits.
                    result = jsonNode.get(key_name).textValue();
                }
            }
        } catch (Exception e) {
            AppLog.error("NatureApp", "Error protocol fetching updated protocol data :" + e.getMessage());
            logger.reportException(e);
        }
        return result;
    }

    /**
     * Returns the id_form of each stored form whose protocol site and visit number both appear in
     * hmPlacesByVisitNumber. That map has three levels: outer entries, whose values map a
     * ':'-separated key to a map from visit number to a list of places.
     */
    public static ArrayList<String> getRunningProtocolObservations(Context context, HashMap hmPlacesByVisitNumber) {
        String protocol_data;
        ArrayList<String> lIdForms = new ArrayList<>();
        try {
            QueryBuilder<Form> queryFormBuilder = DaoSessionHelper.openSession(context, false).getFormDao().queryBuilder();
            // Adds a raw IS NOT NULL condition on the Protocol_data column. Empty strings still
            // pass the query and are skipped by the isEmpty check below.
            queryFormBuilder.where(new WhereCondition.PropertyCondition(FormDao.Properties.Protocol_data, " IS NOT NULL"));

            List<Form> formList = queryFormBuilder.list();

            ObjectMapper mapper = new ObjectMapper();
            for (Form form : formList) {
                protocol_data = form.getProtocol_data();
                if ((protocol_data != null) && (!protocol_data.isEmpty())) {
                    // The protocol data must have a "protocol" object holding every key read
                    // below. If it does not, a get returns null, the next call throws, and the
                    // catch ends the scan, keeping the ids matched so far.
                    JsonNode jsonNode = mapper.readTree(protocol_data).get("protocol");

                    String websiteId_universal = jsonNode.get("id_universal_protocol_site").textValue();
                    jsonNode.get("protocol_name").textValue();
                    // visit_number is stored as text, for example "2", and is parsed into an
                    // Integer.
                    Integer visit_number = Integer.parseInt(jsonNode.get("visit_number").textValue());

                    Iterator metaIt = hmPlacesByVisitNumber.entrySet().iterator();
                    // loop on taxo group
                    while (metaIt.hasNext()) {
                        // Protocol keys are ':'-separated, the third part is the site code
                        for (Map.Entry<String, HashMap> metaPairs : ((HashMap<String, HashMap>) ((Map.Entry) metaIt.next()).getValue()).entrySet()) {
                            for (Map.Entry<Integer, ArrayList<Map>> placesPairs : ((HashMap<Integer, ArrayList<Map>>) metaPairs.getValue()).entrySet()) {
                                // For a key such as A:B:447C000, the third part, 447C000, is
                                // compared with the form's id_universal_protocol_site. A key with
                                // fewer than three parts throws ArrayIndexOutOfBoundsException and
                                // ends the scan.
                                String id_site_universal = metaPairs.getKey().split(":")[2];
                                // A form is added once for each matching key and visit entry. The
                                // same id can therefore appear more than once when several keys
                                // name the same site.
                                if (id_site_universal.equals(websiteId_universal) && (placesPairs.getKey() == visit_number)) {
                                    lIdForms.add(form.getId_form());
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error("NatureApp", "Error getRunningProtocolObservations:" + e.getMessage());
            logger.reportException(e);
        } finally {
            DaoSessionHelper.release();
        }
        return lIdForms;
    }

    // Returns the visit number and the places of the running (unfinished) visit
    public static HashMap getUnfinishedPlaces(HashMap hmPlacesByVisitNumber, Integer placesCount, Integer visitNumber) {
        HashMap hmResult = new HashMap<>();
        // When visitNumber is nonzero, the caller's visit is used as given. Its places are
        // returned only while there are fewer than placesCount of them; otherwise the list is
        // empty. Example: placesCount 3, visitNumber 2 and {2:[a,b,c]} give visit 2 with no
        // places.
        if (visitNumber != null && visitNumber.intValue() != 0) {
            if (hmPlacesByVisitNumber.containsKey(visitNumber)
                    && ((ArrayList) hmPlacesByVisitNumber.get(visitNumber)).size() < placesCount.intValue()) {
                hmResult.put("visit_number", visitNumber);
                hmResult.put("places", hmPlacesByVisitNumber.get(visitNumber));
            } else {
                hmResult.put("visit_number", visitNumber);
                hmResult.put("places", new ArrayList<>());
            }
            return hmResult;
        }
        // With no visit number, every visit is scanned for one with fewer than placesCount places,
        // and HashMap order decides which one is found first. Example: placesCount 3 and
        // {1:[a,b,c], 2:[a]} give visit 2 with [a].
        ArrayList places = new ArrayList<>();
        Integer unfinishedVisitNumber = 0;
        for (Map.Entry entry : (Set<Map.Entry>) hmPlacesByVisitNumber.entrySet()) {
            Integer key = (Integer) entry.getKey();
            if (((ArrayList) entry.getValue()).size() < placesCount.intValue()) {
                // The first unfinished visit that has places is kept, and later ones are only
                // logged. An unfinished visit with an empty list is taken at first, but the next
                // unfinished visit replaces it, because places.size() is still 0.
                if (places.size() == 0) {
                    places = (ArrayList) entry.getValue();
                    unfinishedVisitNumber = key;
                    continue;
                }
                AppLog.error("NatureApp",
                        "WARNING several protocol with same stoc id_universal and unfinished places with different visit_number: "
                                + key);
            }
        }
        // When no visit is unfinished, the result is visit 0 with an empty list.
        hmResult.put("visit_number", unfinishedVisitNumber);
        hmResult.put("places", places);
        return hmResult;
    }

    public static ArrayList<FormField> parseCustomFields(JsonNode jsonNode) {

        ObjectMapper mapper = new ObjectMapper();
        ArrayList<FormField> aCustomFields = new ArrayList<>();

        // The device language is turned into an id by getLanguageId, which gives 1 for any
        // language it does not list. Element 1 of that id's entry in LanguageCodes.languageCodes
        // is then upper-cased to build the label key TEXT_<code>.
        String lang_id = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
        String desired_lang_code = ((String[]) LanguageCodes.languageCodes.get(Integer.parseInt(lang_id)))[1];
        if (jsonNode != null) {
            Iterator<String> iterator = jsonNode.fieldNames();
            String key_name;
            while (iterator.hasNext()) {
                key_name = iterator.next();

                JsonNode jsonValue = jsonNode.get(key_name);

                FormField customField = new FormField();
                // Every field name must parse as an integer. A non-numeric key throws
                // NumberFormatException, and since this method has no catch, the exception reaches
                // the caller.
                Integer.parseInt(key_name);
                // name, mandatory, empty_choice and type are all required. If one is missing, get
                // returns null and the textValue call throws.
                customField.key = jsonValue.get("name").textValue();
                customField.mandatory = (jsonValue.get("mandatory").textValue());
                customField.emptyChoice = (jsonValue.get("empty_choice").textValue());
                customField.type = (jsonValue.get("type").textValue());


                // The label falls back from the device language to TEXT_ENGLISH, and then to an
                // empty label.
                JsonNode labelNode = jsonValue.get("TEXT_" + desired_lang_code.toUpperCase());
                if (labelNode == null) {
                    labelNode = jsonValue.get("TEXT_ENGLISH");
                }
                customField.label = labelNode != null ? labelNode.textValue() : "";

                JsonNode paramsNode = jsonValue.get("params");
                if (paramsNode != null) {
                    ArrayList<SelectOption> values = new ArrayList<>();
                    Iterator<String> paramsIterator = paramsNode.fieldNames();
                    while (paramsIterator.hasNext()) {
                        JsonNode jsonParamsValue = paramsNode.get(paramsIterator.next());
                        SelectOption option = new SelectOption();
                        // Each option must have param_name, value and order_id. order_id is stored
                        // as text and parsed into the option's index.
                        option.value = jsonParamsValue.get("param_name").textValue();
                        jsonParamsValue.get("value").textValue();
                        option.index = (Integer.parseInt(jsonParamsValue.get("order_id").textValue()));

                        JsonNode labelNode2 = jsonParamsValue.get("TEXT_" + desired_lang_code.toUpperCase());
                        if (labelNode2 == null) {
                            labelNode2 = jsonParamsValue.get("TEXT_ENGLISH");
                        }

                        String label = labelNode2 != null ? labelNode2.textValue() : "";
                        // textValue can return null for a label node that is not text, so this
                        // check keeps the option text non-null.
                        option.text = ((label == null) ? "" : label);
                        values.add(option);
                    }
                    // Sorted by SelectOption's own compareTo before being stored on the field.
                    Collections.sort(values);

                    customField.options = values;
                }
                // Fields keep the key order of the JSON object. Unlike getFieldProtocolConfig,
                // this method does not sort the field list.
                aCustomFields.add(customField);
            }
        }
        return aCustomFields;
    }

    public static ArrayList<FormField> getCustomFields(Context context, long currentTaxonomicId) {
        String websiteId;
        ArrayList<FormField> aCustomFields = new ArrayList<>();

        DrarerenSync onlineSync = new DrarerenSync(context);

        SharedPreferences genPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The website id comes from the per-group preference taxo_website_<group>. When that is
        // unset, "-1" is passed on as the website id. A stored value that is not numeric throws
        // NumberFormatException to the caller.
        websiteId = genPreferences.getString("taxo_website_" + currentTaxonomicId, "-1");

        // The request goes through DrarerenSync.fetchJson. A null response leaves the list empty,
        // and only the "data" node of the response is parsed.
        JsonNode responseJson = onlineSync.fetchJson("custom_fields", Integer.parseInt(websiteId), currentTaxonomicId);
        if (responseJson != null) {
            aCustomFields = parseCustomFields(responseJson.get("data"));
        }
        return aCustomFields;
    }

    public static String getFormIdStr(Activity activity, long id_form) {
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
            AbstractDao formDao = daoSession.getFormDao();
            daoSession.getObservationDao();
            // Loads the form by primary key. When no row exists, load returns null, the getter
            // throws, and the catch makes the method return "". The return inside try still runs
            // the release in finally.
            return ((Form) formDao.load(id_form)).getId_form();
        } catch (Exception e) {
            AppLog.error("NatureApp", "Error " + activity.getLocalClassName() + " getFormIdStr:" + e.getMessage());
            ErrorReporter.getInstance().reportException(e);
        } finally {
            DaoSessionHelper.release();
        }
        return "";
    }

    /**
     * Returns element 0 of the entry at index. An index outside the list throws.
     */
    public static String getLanguageName(int index) {
        return ((String[]) LanguageCodes.languageCodes.get(index))[0];
    }

    public static String observationsToJson(List localObservations, ObservationDetailDao observationDetailDao) {

        // The output has the shape {"sightings":[{…},{…}]}, with one object per observation in
        // list order.
        HashMap<String, Object[]> hmSightingsList = new HashMap<>();
        HashMap<String, Object>[] aSightingsList = new HashMap[localObservations.size()];
        ObjectMapper mapper = new ObjectMapper();
        for (int i = 0; i < localObservations.size(); i++) {

            Observation localObservation = (Observation) localObservations.get(i);
            HashMap<String, Object> observationProperties = new HashMap<>();

            // Every value goes through String.valueOf, so null fields are written as the text
            // "null" and numbers as strings; a quantity of 3 becomes "3".
            observationProperties.put("Atlas_code", String.valueOf(localObservation.getAtlas_code()));
            observationProperties.put("Estimation_code", String.valueOf(localObservation.getEstimation_code()));
            observationProperties.put("Gps_lat", String.valueOf(localObservation.getGps_lat()));
            observationProperties.put("Gps_lon", String.valueOf(localObservation.getGps_lon()));
            observationProperties.put("Id", String.valueOf(localObservation.getId()));
            observationProperties.put("Insert_date", String.valueOf(localObservation.getInsert_date()));
            observationProperties.put("Is_server", String.valueOf(localObservation.getIs_server()));
            observationProperties.put("Latitude", String.valueOf(localObservation.getLatitude()));
            observationProperties.put("Longitude", String.valueOf(localObservation.getLongitude()));
            observationProperties.put("Loc_precision", String.valueOf(localObservation.getLoc_precision()));
            observationProperties.put("No_time", String.valueOf(localObservation.getNo_time()));
            observationProperties.put("Observated_at", String.valueOf(localObservation.getObservated_at()));
            observationProperties.put("Observer_id", String.valueOf(localObservation.getId_observer()));
            observationProperties.put("Observer_name", String.valueOf(localObservation.getObserver_name()));
            observationProperties.put("Quantity", String.valueOf(localObservation.getQuantity()));
            observationProperties.put("Sent", String.valueOf(localObservation.getSent()));
            observationProperties.put("Source", String.valueOf(localObservation.getSource()));
            observationProperties.put("Specie_id", String.valueOf(localObservation.getId_specie()));
            observationProperties.put("Finished", String.valueOf(localObservation.getFinished()));

            // adding observation details
            QueryBuilder<ObservationDetail> observationDetailQueryBuilder = observationDetailDao.queryBuilder();
            // Runs one detail query per observation through the DAO passed in. No session is
            // opened or released here, so the DAO's session must stay open for the whole call.
            observationDetailQueryBuilder.where(ObservationDetailDao.Properties.Id_observation.eq(localObservation.getId()));

            List<ObservationDetail> observationDetails = observationDetailQueryBuilder.list();
            // The "details" key is written only for observations that have at least one detail.
            if (observationDetails.size() > 0) {
                HashMap<String, String>[] aDetails = new HashMap[observationDetails.size()];
                for (int j = 0; j < observationDetails.size(); j++) {
                    ObservationDetail observationDetail = observationDetails.get(j);
                    HashMap<String, String> details = new HashMap<>();

                    details.put("sex", String.valueOf(observationDetail.getGender()));
                    details.put("age", String.valueOf(observationDetail.getAge()));
                    details.put("count", String.valueOf(observationDetail.getQuantity()));
                    details.put("condition", String.valueOf(observationDetail.getCondition()));
                    details.put("flowerMaturity", String.valueOf(observationDetail.getFlowermaturity()));
                    details.put("distance", String.valueOf(observationDetail.getDistance()));
                    details.put("contact", String.valueOf(observationDetail.getContact()));
                    details.put("section", String.valueOf(observationDetail.getSection()));

                    aDetails[j] = details;
                }
                observationProperties.put("details", aDetails);
            }

            aSightingsList[i] = observationProperties;
        }
        hmSightingsList.put("sightings", aSightingsList);
        try {
            return mapper.writeValueAsString(hmSightingsList);
        } catch (IOException e) {
            // An IOException from Jackson is rethrown unchanged but unchecked, so this method
            // needs no throws clause.
            throw rethrow(e);
        }
    }


    public static Bitmap decodeScaledBitmap(Uri selectedImageUri, Context context) throws FileNotFoundException {
        // decode image size. For that we open original file as if we want to read its dimensions
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass, with inJustDecodeBounds, reads only outWidth and outHeight and allocates
        // no pixels.
        o.inJustDecodeBounds = true;

        ContentResolver contentResolver = context.getContentResolver();
        BitmapFactory.decodeStream(contentResolver.openInputStream(selectedImageUri), null, o);

        int height = o.outHeight;
        int width = o.outWidth;
        AppLog.warn("Photo activity scale init size x(" + width + ") y(" + height + ")");

        // make resized bitmap dimensions, the longest side is 1600
        int requiredSizeY = 1600;
        int requiredSizeX;
        // The longest side becomes 1600 and the other side keeps the ratio, using integer
        // division. Landscape 4000x3000 gives 1600x1200; portrait 3000x4000 gives 1200x1600.
        if (width > height) {
            requiredSizeY = 1600 * height / width;
            requiredSizeX = 1600;
        } else {
            requiredSizeX = 1600 * width / height;
        }

        // before decoding stream find scale factor
        int width_tmp = width, height_tmp = height;

        int scale = 1;
        // Doubles scale for as long as halving both sides still leaves them at or above the
        // target. For 4000x3000 and a 1600x1200 target: one halving gives 2000x1500 and scale 2,
        // then 1000 < 1600 stops the loop. 8000x6000 stops at scale 4.
        while (true) {
            if (width_tmp / 2 < requiredSizeX || height_tmp / 2 < requiredSizeY) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // keep the decoded image bigger than required
        if (scale > 1) {
            // Steps back one power of two. 4000x3000 then decodes at scale 1, and 8000x6000 at
            // scale 2 (4000x3000), so both are still larger than the target before the final
            // resize.
            scale /= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();

        // inSampleSize is the power of two found above, and BitmapFactory uses it as the
        // subsampling step.
        o2.inSampleSize = scale;
        // The second pass opens a new stream, because the first pass used up its own.
        Bitmap bitmapImage = BitmapFactory.decodeStream(contentResolver.openInputStream(selectedImageUri), null, o2);

        AppLog.warn("Photo activity path(" + selectedImageUri.getPath() + ") scale (" + scale + ") " +
                "required_size_x(" + requiredSizeX + ") " +
                "required_size_y(" + requiredSizeY + ") " +
                "bitmapImage " + ((bitmapImage == null) ? "is null" : "is not null"));

        // The final resize produces exactly the target size, without filtering. If the decode
        // failed and returned null, this call throws.
        return Bitmap.createScaledBitmap(bitmapImage, requiredSizeX, requiredSizeY, false);
    }

    public static Bitmap rotateBitmapByExif(Uri selectedImageUri, Bitmap bitmapImage, Context context) throws IOException {

        Matrix matrix = new Matrix();
        // The stream-based ExifInterface constructor is used only on API 24 and up. On older
        // versions the identity matrix leaves the image unrotated and exifInfo is not updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ContentResolver contentResolver = context.getContentResolver();
            InputStream in = contentResolver.openInputStream(selectedImageUri);

            ExifInterface exif = new ExifInterface(in);
            // Kept for saveImageToStorage, which copies these tags onto the JPEG it writes.
            exifInfo = exif;
            // A missing orientation counts as normal. Only the 90, 180 and 270 cases rotate;
            // mirrored orientations fall to default and keep the identity matrix.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            AppLog.info("FA", "orientation " + orientation);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    break;
            }
        }

        // createBitmap applies the matrix and returns a new bitmap, with filtering on for the
        // rotation. Width and height swap for 90 and 270 degrees.
        return Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight(),
                matrix, true);
    }

    public static String saveImageToStorage(Uri selectedImageUri, boolean saveCopyInCamera, Activity activity, String picturePath) {
        String imgSrc = "";
        try {
            long time = System.currentTimeMillis();
            // The file name is built from the current milliseconds as place_<millis>.jpg. The same
            // name is used for the gallery copy and for the private copy.
            String photoname = "place_" + String.valueOf(time) + ".jpg";
            // Optionally save a copy in the public gallery
            if(saveCopyInCamera) {
                // From Android 10, the gallery copy is inserted through MediaStore under
                // Pictures/<app name>, so no storage path is needed. The bytes are streamed from
                // the source Uri in 1 KB chunks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                    ContentResolver resolver = activity.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, photoname);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + File.separator
                                    + activity.getString(R.string.app_name));
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                    try {
                        OutputStream fos = resolver.openOutputStream(imageUri);
                        InputStream in = resolver.openInputStream(selectedImageUri);
                        byte buf[] = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {

                            fos.write(buf, 0, len);
                        }
                        in.close();
                        fos.close();
                    } catch (Exception e) {
                        // A failed gallery copy is only printed, and saving the private copy goes
                        // on.
                        e.printStackTrace();
                    }
                } else {
                    // Before Android 10, the copy is a file copy from picturePath into
                    // Pictures/<app name>, creating that folder when it is missing, followed by a
                    // media scan. copyFile returns without error when picturePath does not exist.
                    String extStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    String state = Environment.getExternalStorageState();

                    File folder;
                    folder = new File(extStorageDirectory + File.separator + activity.getString(R.string.app_name));

                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    File dstFile = new File(folder.toString() + File.separator + photoname);
                    AppLog.debug("NatureApp", "saveImage saveCopyInGallery state(" + state + ") picturePath(" + picturePath + ") dstFile(" + dstFile.toString() + ")");

                    // Use Media scanner so that the photo shows up in the gallery
                    copyFile(new File(picturePath), dstFile);
                    MediaScannerConnection.scanFile(activity, new String[] { dstFile.getAbsolutePath() }, null, new MediaScanLogger());

                }
            }

            // The order matters: decoding and resizing come first, then the rotation, which also
            // fills exifInfo for the tag copy further down.
            Bitmap bitmap = decodeScaledBitmap(selectedImageUri, activity);

            bitmap = rotateBitmapByExif(selectedImageUri, bitmap, activity);

            ContextWrapper cw = new ContextWrapper(activity);
            // Private app images directory
            File directory = cw.getDir("images", Context.MODE_PRIVATE);
            // Written as a JPEG at quality 100 into the app's private images directory. The
            // returned path points to this file.
            File newImage = new File(directory, photoname);
            FileOutputStream fos = null;
            fos = new FileOutputStream(newImage);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // imgSrc is set only once the file is written. A failure before this point returns "",
            // while a failure during the EXIF copy still returns the path.
            imgSrc = directory.getAbsolutePath() + "/" + photoname;

            // The tag copy runs under the same API check that fills exifInfo in
            // rotateBitmapByExif, so at this point exifInfo belongs to this image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ExifInterface exifNew = new ExifInterface(imgSrc);
                ArrayList<String> lTagsToCopy = new ArrayList<String>();

                lTagsToCopy.add("Artist");
                lTagsToCopy.add("BitsPerSample");
                lTagsToCopy.add("Compression");
                lTagsToCopy.add("Copyright");
                lTagsToCopy.add("DateTime");
                lTagsToCopy.add("ImageDescription");
                lTagsToCopy.add("ImageLength");
                lTagsToCopy.add("ImageWidth");
                lTagsToCopy.add("JPEGInterchangeFormat");
                lTagsToCopy.add("JPEGInterchangeFormatLength");
                lTagsToCopy.add("Make");
                lTagsToCopy.add("Model");
                lTagsToCopy.add("Orientation");
                lTagsToCopy.add("PhotometricInterpretation");
                lTagsToCopy.add("PlanarConfiguration");
                lTagsToCopy.add("PrimaryChromaticities");
                lTagsToCopy.add("ReferenceBlackWhite");
                lTagsToCopy.add("ResolutionUnit");
                lTagsToCopy.add("RowsPerStrip");
                lTagsToCopy.add("SamplesPerPixel");
                lTagsToCopy.add("Software");
                lTagsToCopy.add("StripByteCounts");
                lTagsToCopy.add("StripOffsets");
                lTagsToCopy.add("TransferFunction");
                lTagsToCopy.add("WhitePoint");
                lTagsToCopy.add("XResolution");
                lTagsToCopy.add("YCbCrCoefficients");
                lTagsToCopy.add("YCbCrPositioning");
                lTagsToCopy.add("YCbCrSubSampling");
                lTagsToCopy.add("YResolution");
                lTagsToCopy.add("ApertureValue");
                lTagsToCopy.add("BrightnessValue");
                lTagsToCopy.add("CFAPattern");
                lTagsToCopy.add("ColorSpace");
                lTagsToCopy.add("ComponentsConfiguration");
                lTagsToCopy.add("CompressedBitsPerPixel");
                lTagsToCopy.add("Contrast");
                lTagsToCopy.add("CustomRendered");
                lTagsToCopy.add("DateTimeDigitized");
                lTagsToCopy.add("DateTimeOriginal");
                lTagsToCopy.add("DeviceSettingDescription");
                lTagsToCopy.add("DigitalZoomRatio");
                lTagsToCopy.add("ExifVersion");
                lTagsToCopy.add("ExposureBiasValue");
                lTagsToCopy.add("ExposureIndex");
                lTagsToCopy.add("ExposureMode");
                lTagsToCopy.add("ExposureProgram");
                lTagsToCopy.add("ExposureTime");
                lTagsToCopy.add("FNumber");
                lTagsToCopy.add("FileSource");
                lTagsToCopy.add("Flash");
                lTagsToCopy.add("FlashEnergy");
                lTagsToCopy.add("FlashpixVersion");
                lTagsToCopy.add("FocalLength");
                lTagsToCopy.add("FocalLengthIn35mmFilm");
                lTagsToCopy.add("FocalPlaneResolutionUnit");
                lTagsToCopy.add("FocalPlaneXResolution");
                lTagsToCopy.add("FocalPlaneYResolution");
                lTagsToCopy.add("GainControl");
                lTagsToCopy.add("ISOSpeedRatings");
                lTagsToCopy.add("ImageUniqueID");
                lTagsToCopy.add("LightSource");
                lTagsToCopy.add("MakerNote");
                lTagsToCopy.add("MaxApertureValue");
                lTagsToCopy.add("MeteringMode");
                lTagsToCopy.add("NewSubfileType");
                lTagsToCopy.add("OECF");
                lTagsToCopy.add("PixelXDimension");
                lTagsToCopy.add("PixelYDimension");
                lTagsToCopy.add("RelatedSoundFile");
                lTagsToCopy.add("Saturation");
                lTagsToCopy.add("SceneCaptureType");
                lTagsToCopy.add("SceneType");
                lTagsToCopy.add("SensingMethod");
                lTagsToCopy.add("Sharpness");
                lTagsToCopy.add("ShutterSpeedValue");
                lTagsToCopy.add("SpatialFrequencyResponse");
                lTagsToCopy.add("SpectralSensitivity");
                lTagsToCopy.add("SubfileType");
                lTagsToCopy.add("SubSecTime");
                lTagsToCopy.add("SubSecTimeDigitized");
                lTagsToCopy.add("SubSecTimeOriginal");
                lTagsToCopy.add("SubjectArea");
                lTagsToCopy.add("SubjectDistance");
                lTagsToCopy.add("SubjectDistanceRange");
                lTagsToCopy.add("SubjectLocation");
                lTagsToCopy.add("UserComment");
                lTagsToCopy.add("WhiteBalance");
                lTagsToCopy.add("GPSAltitude");
                lTagsToCopy.add("GPSAltitudeRef");
                lTagsToCopy.add("GPSAreaInformation");
                lTagsToCopy.add("GPSDOP");
                lTagsToCopy.add("GPSDateStamp");
                lTagsToCopy.add("GPSDestBearing");
                lTagsToCopy.add("GPSDestBearingRef");
                lTagsToCopy.add("GPSDestDistance");
                lTagsToCopy.add("GPSDestDistanceRef");
                lTagsToCopy.add("GPSDestLatitude");
                lTagsToCopy.add("GPSDestLatitudeRef");
                lTagsToCopy.add("GPSDestLongitude");
                lTagsToCopy.add("GPSDestLongitudeRef");
                lTagsToCopy.add("GPSDifferential");
                lTagsToCopy.add("GPSImgDirection");
                lTagsToCopy.add("GPSImgDirectionRef");
                lTagsToCopy.add("GPSLatitude");
                lTagsToCopy.add("GPSLatitudeRef");
                lTagsToCopy.add("GPSLongitude");
                lTagsToCopy.add("GPSLongitudeRef");
                lTagsToCopy.add("GPSMapDatum");
                lTagsToCopy.add("GPSMeasureMode");
                lTagsToCopy.add("GPSProcessingMethod");
                lTagsToCopy.add("GPSSatellites");
                lTagsToCopy.add("GPSSpeed");
                lTagsToCopy.add("GPSSpeedRef");
                lTagsToCopy.add("GPSStatus");
                lTagsToCopy.add("GPSTimeStamp");
                lTagsToCopy.add("GPSTrack");
                lTagsToCopy.add("GPSTrackRef");
                lTagsToCopy.add("GPSVersionID");
                lTagsToCopy.add("InteroperabilityIndex");
                lTagsToCopy.add("ThumbnailImageLength");
                lTagsToCopy.add("ThumbnailImageWidth");
                lTagsToCopy.add("DNGVersion");
                lTagsToCopy.add("DefaultCropSize");
                lTagsToCopy.add("ThumbnailImage");
                lTagsToCopy.add("PreviewImageStart");
                lTagsToCopy.add("PreviewImageLength");
                lTagsToCopy.add("AspectFrame");
                lTagsToCopy.add("SensorBottomBorder");
                lTagsToCopy.add("SensorLeftBorder");
                lTagsToCopy.add("SensorRightBorder");
                lTagsToCopy.add("SensorTopBorder");
                lTagsToCopy.add("ISO");
                lTagsToCopy.add("JpgFromRaw");

                // Tags missing from the source, where getAttribute gives null, are skipped. The
                // rest replace the values in the new file, and saveAttributes then writes them to
                // disk.
                for (int i=0; i < lTagsToCopy.size(); i++) {
                    if (exifInfo.getAttribute(lTagsToCopy.get(i).toString()) != null) {
                        exifNew.setAttribute(lTagsToCopy.get(i).toString(), exifInfo.getAttribute(lTagsToCopy.get(i).toString()));
                    }
                }

                exifNew.saveAttributes();
            }

            // When a copy was saved in the gallery, remove the original file
            if (saveCopyInCamera) {
                // The original is removed through the Uri's path. The boolean result of delete is
                // ignored, so a path that names no file removes nothing and raises no error.
                String imgUriPath = selectedImageUri.getPath();

                File oldImgFile = new File(imgUriPath);
                oldImgFile.delete();
            }
        } catch (Exception e) {
            // Every failure is reported and ends the save at the step where it happened.
            logger.reportException(e);
        }

        return imgSrc;
    }

    public static void copyFile(File src, File dst) throws IOException {
        // A missing source is ignored without error. The destination is created, or truncated,
        // only when the source exists.
        if (!src.exists()) {
            return;
        }
        // try-with-resources closes both channels, and with them their streams, even when the
        // transfer throws.
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
            if (outChannel != null && inChannel != null) {
                // transferFrom copies inChannel.size() bytes into the destination, starting at its
                // position 0.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
        }
    }

    /**
     * Sums the file lengths under dir. The budget drops by one for each level deeper, and any
     * directory entered with 0 throws. With 3, a directory three levels below dir throws. A
     * missing dir gives 0.
     */
    public static long getDirSize(File dir, int maxRecursion) throws Exception {
        if (maxRecursion == 0) {
            throw new Exception("getDirSize : Max recursion has been reached");
        }
        long size = 0L;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size = getDirSize(files[i], maxRecursion - 1) + size;
                } else {
                    size = files[i].length() + size;
                }
            }
        }
        return size;
    }

    public static boolean checkDetailCount(Context context, int quantity, long id_observation) {
        boolean isTotalDetailCountUnderQuantity = false;
        Integer totalDetailCount = 0;

        try {
            // Sums the quantities of all details of the observation and compares the sum with
            // quantity. Details of 2 and 3 against a quantity of 4 give 5 > 4 and false; a
            // quantity of 5 gives true. With no details, any quantity of 0 or more gives true.
            QueryBuilder<ObservationDetail> builderObservationDetails = DaoSessionHelper.openSession(context, false).getObservationDetailDao().queryBuilder();
            builderObservationDetails.where(ObservationDetailDao.Properties.Id_observation.eq(id_observation));
            List<ObservationDetail> obsDetails = builderObservationDetails.list();

            for (int i = 0; i < obsDetails.size(); i++) {
                ObservationDetail details = obsDetails.get(i);
                // Compute properly the total detail count
                totalDetailCount += details.getQuantity();
            }
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught. Any other exception leaves the method once the
            // finally has released the session.
            AppLog.error("NatureApp", "Error checkDetailCount:" + e.getMessage());
            logger.reportException(e);
        } finally {
            DaoSessionHelper.release();
        }

        if (quantity >= totalDetailCount) {
            isTotalDetailCountUnderQuantity = true;
        }
        return isTotalDetailCountUnderQuantity;
    }

    public static String joinQuoted(List<String> aText, boolean showPrefixQuote) {
        final String quotedPrefix = (showPrefixQuote) ? "\"" : "";
        final String quotedSuffix = (showPrefixQuote) ? "\"" : "";
        // With quotes on, the separator becomes "," with its quotes, so [a, b] first gives a","b
        // and the next line adds the outer quotes, giving "a","b". With quotes off it is a plain
        // comma join, a,b.
        String joinedText = TextUtils.join(quotedSuffix + "," + quotedPrefix, aText);
        // An empty list stays "" in both modes, so no lone pair of quotes is produced.
        joinedText = (!joinedText.equals("")) ? quotedPrefix + joinedText + ((showPrefixQuote) ? quotedSuffix : "") : joinedText;
        return joinedText;
    }

    public static String joinKeywords(String... aText) {
        StringBuilder textBuilder = new StringBuilder();

        // The separator is empty, so the kept parts are joined directly: ("Ab", " ", "cd ") gives
        // "Abcd".
        final String sep = "";
        String sepJoin = sep;

        for (int i = 0; i < aText.length - 1; i++) {
            // Parts made only of spaces, or of nothing, are dropped. The last part is handled
            // separately: it is always appended, after trim.
            if (!aText[i].matches(" *")) {
                textBuilder.append(aText[i]);
                textBuilder.append(sepJoin);
            }
        }

        // A call with no arguments returns "".
        if (aText.length > 0) {
            textBuilder.append(aText[aText.length - 1].trim());
        }

        return textBuilder.toString();
    }

    public static void checkDetailsAccuracy(Context context, long id_observation, long currentTaxonomicId) {

        try {
            AbstractDao observationDetailDao = DaoSessionHelper.openSession(context, true).getObservationDetailDao();
            QueryBuilder builderObservationDetails = observationDetailDao.queryBuilder();
            builderObservationDetails.where(ObservationDetailDao.Properties.Id_observation.eq(id_observation));
            List<ObservationDetail> obsDetails = builderObservationDetails.list();

            // The allowed values come from DrarerenSync.getDetailConfig for the group's website,
            // taken from taxo_website_<group> with a default of -1. The keys read below are age,
            // sex, condition and flowermaturity, each mapped to a list of allowed codes.
            HashMap hmConfig = new DrarerenSync(context).getDetailConfig(
                    Integer.valueOf(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                            .getString("taxo_website_" + currentTaxonomicId, "-1"))), currentTaxonomicId, "", "");

            for (int i = 0; i < obsDetails.size(); i++) {
                ObservationDetail obsDetail = obsDetails.get(i);
                // needsUpdate starts true. It turns false as soon as one set attribute is still
                // valid or the contact is set, and a detail still marked true at the end is
                // deleted. Example: age X not in the list and everything else U → age is reset to
                // U, needsUpdate stays true and the detail is deleted.
                Boolean needsUpdate = true;

                // If observation detail has age
                if (!obsDetail.getAge().equals("U")) {
                    // U marks an unset attribute and is never checked against the list. A set age
                    // is reset to U when the group has no age list or when the list does not
                    // contain the value.
                    List<String> ageValuesResource = (List) hmConfig.get("age");
                    // If age field is not applicable anymore -> change it to U
                    if (ageValuesResource == null) {
                        AppLog.warn("We are not supposed to have an age for this taxonomic group (list does not exist) -> change it to U");
                        obsDetail.setAge("U");
                        observationDetailDao.update(obsDetail);
                    }
                    // If age value is not in the list of possibilities anymore -> change it to U
                    else if (!ageValuesResource.contains(obsDetail.getAge())) {
                        AppLog.warn("Age is not in the list of possibilities! It does not make sense anymore -> change it to U ");
                        obsDetail.setAge("U");
                        observationDetailDao.update(obsDetail);
                    } else {
                        needsUpdate = false;
                    }
                }

                // If observation detail has gender
                if (!obsDetail.getGender().equals("U")) {
                    // Gender is checked against the sex list, with the same rule as age: reset to
                    // U when the list is missing or lacks the value, otherwise kept.
                    List<String> genderValuesResource = (List) hmConfig.get("sex");
                    // If gender field is not applicable anymore -> change it to U
                    if (genderValuesResource == null) {
                        AppLog.warn("We are not supposed to have an gender for this taxonomic group (list does not exist) -> change it to U");
                        obsDetail.setGender("U");
                        observationDetailDao.update(obsDetail);
                    }
                    // If gender value is not in the list of possibilities anymore -> change it to U
                    else if (!genderValuesResource.contains(obsDetail.getGender())) {
                        AppLog.warn("Gender is not in the list of possibilities! It does not make sense anymore -> change it to U ");
                        obsDetail.setGender("U");
                        observationDetailDao.update(obsDetail);
                    } else {
                        needsUpdate = false;
                    }
                }

                // If observation detail has health condition
                if (!obsDetail.getCondition().equals("U")) {
                    List<String> conditionValuesResource = (List) hmConfig.get("condition");
                    // If condition field is not applicable anymore -> change it to U
                    if (conditionValuesResource == null) {
                        AppLog.warn("We are not supposed to have an condition for this taxonomic group (list does not exist) -> change it to U");
                        obsDetail.setCondition("U");
                        observationDetailDao.update(obsDetail);

                    }
                    // If condition value is not in the list of possibilities anymore -> change it to U
                    else if (!conditionValuesResource.contains(obsDetail.getCondition())) {
                        AppLog.warn("Condition is not in the list of possibilities! It does not make sense anymore -> change it to U ");
                        obsDetail.setCondition("U");
                        observationDetailDao.update(obsDetail);
                    } else {
                        needsUpdate = false;
                    }
                }

                // If observation detail has flower maturity
                if (!obsDetail.getFlowermaturity().equals("U")) {
                    List<String> flowermaturityValuesResource = (List) hmConfig.get("flowermaturity");
                    // If flower maturity field is not applicable anymore -> change it to U
                    if (flowermaturityValuesResource == null) {
                        AppLog.warn("We are not supposed to have an flower maturity for this taxonomic group (list does not exist) -> change it to U");
                        obsDetail.setFlowermaturity("U");
                        observationDetailDao.update(obsDetail);
                    }
                    // If flower maturity value is not in the list of possibilities anymore -> change it to U
                    else if (!flowermaturityValuesResource.contains(obsDetail.getFlowermaturity())) {
                        AppLog.warn("flower maturity is not in the list of possibilities! It does not make sense anymore -> change it to U");
                        obsDetail.setFlowermaturity("U");
                        observationDetailDao.update(obsDetail);
                    } else {
                        needsUpdate = false;
                    }
                }

                // If observation detail has contact (no list available for contact)
                if (!obsDetail.getContact().equals("U")) {
                    needsUpdate = false;
                }


                // Deletion comes after the attribute updates above, so a detail can be updated and
                // then deleted in the same pass.
                if (needsUpdate) {
                    AppLog.warn("Delete completely this detail");
                    // Delete completely this detail
                    observationDetailDao.delete(obsDetail);
                }
            }

            // Merging of observation details with same characteristics.
            QueryBuilder builderObservationDetails2 = observationDetailDao.queryBuilder();
            // The second pass reloads the remaining details, so details deleted above are not
            // merged. Rows match only when age, gender, condition, contact, distance, section and
            // flower maturity are all equal.
            builderObservationDetails2.where(ObservationDetailDao.Properties.Id_observation.eq(id_observation));

            List<ObservationDetail> obsDetails2 = builderObservationDetails2.list();
            for (int i = 0; i < obsDetails2.size(); i++) {

                ObservationDetail obsDetail = obsDetails2.get(i);
                QueryBuilder builderObservationDetails3 = observationDetailDao.queryBuilder();
                builderObservationDetails3.where(
                        ObservationDetailDao.Properties.Id_observation.eq(id_observation),
                        ObservationDetailDao.Properties.Age.eq(obsDetail.getAge()),
                        ObservationDetailDao.Properties.Gender.eq(obsDetail.getGender()),
                        ObservationDetailDao.Properties.Condition.eq(obsDetail.getCondition()),
                        ObservationDetailDao.Properties.Contact.eq(obsDetail.getContact()),
                        ObservationDetailDao.Properties.Distance.eq(obsDetail.getDistance()),
                        ObservationDetailDao.Properties.Section.eq(obsDetail.getSection()),
                        ObservationDetailDao.Properties.Flowermaturity.eq(obsDetail.getFlowermaturity())
                );
                // The group query includes the current detail itself, so size > 1 means duplicates
                // exist. A detail already merged away earlier in the loop finds only the surviving
                // row, and nothing happens.
                List<ObservationDetail> obsDetails3 = builderObservationDetails3.list();
                // If observation detail merging is necessary
                if (obsDetails3.size() > 1) {

                    // Update detail count of first detail.
                    int newDetailQuantity = 0;
                    // Quantities are summed into the first row returned and the other rows are
                    // deleted: rows of 2, 3 and 1 become one row of 6.
                    for (int j = 0; j < obsDetails3.size(); j++) {
                        newDetailQuantity += obsDetails3.get(j).getQuantity();
                        // Delete obsolete details
                        if (j > 0) {
                            observationDetailDao.delete(obsDetails3.get(j));
                        }
                    }

                    // Update details
                    obsDetails3.get(0).setQuantity(newDetailQuantity);
                    observationDetailDao.update(obsDetails3.get(0));
                }
            }
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught here. Other exceptions propagate after the
            // session is released, and checkObservationErrors turns them into its message.
            AppLog.error("NatureApp", "Error checkDetailsAccuracy:" + e.getMessage());
            logger.reportException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    public static boolean isFormHidden(SharedPreferences taxoSharedPreferences, String idForm) {

        String pref_form_hide_all_str = taxoSharedPreferences.getString("pref_form_hide_all_str", "");

        // Matches whole comma-separated entries exactly, so idForm 1 does not match the list
        // "12,15".
        String[] id_forms = pref_form_hide_all_str.split(",");
        for (String id_form : id_forms) {
            if (id_form.equals(idForm)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected. This says nothing
        // about reaching the server, which checkNetworkCached tests.
        return ni != null && ni.isConnected();
    }

    public static boolean checkNetworkCached(Context context) {
        // Check every 10 seconds (that is, if needed)
        long intervalBetweenChecksMs = 10000;

        long currentMs = new Date().getTime();
        SharedPreferences genPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // last_network_check_time holds the time in ms of the last finished check, 0 before any
        // check, or -9999 while a check started here is pending. last_network_check_result holds
        // the result of that check.
        long lastCheckMs = genPreferences.getLong("last_network_check_time", 0L);
        // Example: a check that finished 4 s ago returns its stored result with no waiting; one
        // that finished 15 s ago starts a new check.
        long lastCheckDurationMs = currentMs - lastCheckMs;

        // If an asynctask is testing the network (it sets the preference to -9999)
        if (lastCheckMs != -9999L) {
            // If the last check was recent enough (and therefore not 0L, which is the initial value)
            if (lastCheckDurationMs <= intervalBetweenChecksMs && lastCheckMs != 0L) {
                // Return the most recent test result
                return genPreferences.getBoolean("last_network_check_result", false);
            }

            // Otherwise the last test is too old, therefore start a new one
            // and mark the check as running
            SharedPreferences.Editor editPreferences = genPreferences.edit();
            // The sentinel is written before the task starts, so callers arriving while it runs go
            // to the wait loop instead of starting a second task from this branch.
            editPreferences.putLong("last_network_check_time", -9999L);
            editPreferences.apply();

            AsyncTask netCheckTask = new CleanupTask(context);
            try {
                // The task runs on the shared AsyncTask thread pool. If starting it throws, the
                // method answers true at once.
                netCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } catch (Exception e) {
                return true;
            }
        } else {
            // If the ongoing test started more than 10 seconds ago, it is probably stuck
            if (lastCheckDurationMs > intervalBetweenChecksMs) {

                // We set the check time to 0, therefore in the same conditions as the initial value (no recent check)
                SharedPreferences.Editor editPreferences = genPreferences.edit();
                editPreferences.putLong("last_network_check_time", 0L);
                editPreferences.apply();
            }
        }

        // Otherwise, we wait
        int maxNumberOfChecks = 20;
        // Polls up to 20 times, 100 ms apart, so the calling thread can be blocked for about two
        // seconds.
        int numberOfChecks = 0;
        while (numberOfChecks < maxNumberOfChecks) {
            lastCheckMs = genPreferences.getLong("last_network_check_time", -9999L);
            lastCheckDurationMs = new Date().getTime() - lastCheckMs;

            // If the test result is available
            if (lastCheckMs != -9999L && lastCheckDurationMs < intervalBetweenChecksMs) {
                // A result is used only once the time is a real timestamp less than 10 s old. The
                // read defaults to -9999, so a missing key also keeps the loop waiting.
                return genPreferences.getBoolean("last_network_check_result", false);
            }

            // Sleep for a tenth of a second
            try {
                Thread.sleep(100);
                numberOfChecks++;
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the method falls through to the default
                // answer of true.
                break;
            }
        }

        // No result available: assume that the network is there
        return true;
    }

    // Returns 1 (online) when a network is connected and the cached check reaches the server
    public static int getConnectionMode(Activity activity) {
        // checkNetworkCached returns true when the server cannot be reached.
        if (isNetworkConnected(activity) && !checkNetworkCached(activity)) {
            // Returns 1 only when a network is connected and checkNetworkCached returns false.
            // Every other case gives 0, including the timeout case where checkNetworkCached
            // defaults to true.
            return 1;
        }
        return 0;
    }

    public static Long saveObservationFromPlus(final AppCompatActivity activity, boolean startNewActivity, Long observation_id, Long id_specie, boolean displaySuccessMsg, boolean isTimestop, Long form_id, boolean hasForms, boolean isPreviousObservation, Long new_observation_id, String projectId, int project_id_website, boolean isSimultaneousLinkedSite) {
        Long newObservationId = 0L;
        try {
            // One session covers the whole save. Inside it, checkObservationErrors opens and
            // releases further sessions through checkDetailsAccuracy and checkDetailCount.
            DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
            ObservationDao observationDao = daoSession.getObservationDao();
            AbstractDao formDao = daoSession.getFormDao();
            AbstractDao taxoGroupDao = daoSession.getTaxoGroupDao();
            daoSession.getObservationDetailDao();

            Observation currentObservation = (Observation) observationDao.load(observation_id);

            // Validation runs first and can already change the database, because
            // checkDetailsAccuracy resets, deletes and merges details. A non-empty message stops
            // the save and is shown as a toast.
            final String modifiedMsg = ObservationUtils.checkObservationErrors(currentObservation, observation_id, id_specie, activity);
            if (modifiedMsg.equals("")) {
                final SharedPreferences defSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor defSharedPreferencesEditor = defSharedPreferences.edit();

                // PLUS_LAST_ID_OBSERVATION is set back to 0 once the observation passes
                // validation.
                defSharedPreferencesEditor.putLong("PLUS_LAST_ID_OBSERVATION", 0);
                defSharedPreferencesEditor.apply();

                String source = currentObservation.getSource();

                int sourceKey = 0;

                // sourceKey is the mode whose ChoiceMappings.mobileModeName equals the
                // observation's source, and it stays 0 when no mode matches. The bundle flags
                // below test it against 2, 4 and 5.
                int[] modeChoices = ChoiceMappings.prefix(6);
                for (int i: modeChoices) {
                    if(source.equals(ChoiceMappings.mobileModeName(i))) {
                        sourceKey = i;
                        break;
                    }
                }

                if (displaySuccessMsg) {
                    // then indicate that the observation file is updated
                    defSharedPreferencesEditor.putString("obs_is_updated", "1");
                    // commit writes synchronously, unlike the apply above, so obs_is_updated is
                    // saved before the next screen starts.
                    defSharedPreferencesEditor.commit();

                    if (startNewActivity) {
                        // No more observation to process
                        if (new_observation_id == 0) {
                            // new_observation_id 0 means no observation is left to process, so the
                            // user goes home. Any other id opens the next form for that
                            // observation, with the form, time-stop and project extras.
                            FormNavigator.goToHome(activity);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("IS_OBSERVATION_CREATED", true);
                            bundle.putBoolean("IS_PREVIOUS_OBSERVATION", (sourceKey == 4) || (sourceKey == 5));
                            bundle.putBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME", (sourceKey == 5));
                            bundle.putLong("FORM_ID", form_id);
                            bundle.putBoolean("EXTRA_FORM_HAS_TIMESTOP", isTimestop);
                            bundle.putLong("EXTRA_TIMESTAMP_VERIF", new Date().getTime());
                            // Project extras are added only when they are set: a non-empty
                            // projectId, and a website id other than 0.
                            if (!projectId.equals("")) {
                                bundle.putString("EXTRA_PROJECT_ID", projectId);
                            }
                            if (project_id_website != 0) {
                                bundle.putInt("PROJECT_ID_WEBSITE", project_id_website);
                            }
                            FormNavigator.startNextFormActivity(activity, new_observation_id, bundle);
                        }
                    }
                } else {
                    String idForm = currentObservation.getId_form();
                    if (idForm != null && !idForm.equals("")) {
                        // With a time stop, the observation is closed (form_ready and finished).
                        // It takes its project from the first finished observation already in the
                        // same form, when that observation has one.
                        if (isTimestop) {
                            currentObservation.setForm_ready(true);
                            currentObservation.setFinished(true);

                            QueryBuilder<Observation> observationQueryBuilder = observationDao.queryBuilder();
                            observationQueryBuilder.where(
                                    ObservationDao.Properties.Id_form.eq(idForm),
                                    ObservationDao.Properties.Finished.eq(true));
                            List<Observation> aObservationsSharedIdForm = observationQueryBuilder.list();
                            if (aObservationsSharedIdForm.size() > 0) {
                                String id_project = aObservationsSharedIdForm.get(0).getId_project();
                                if (id_project != null) {
                                    currentObservation.setId_project(id_project);
                                }
                            }
                            observationDao.update(currentObservation);

                            // In this method id_specie is used as a taxo group id; it also loads a
                            // TaxoGroup below. The form-level species id is 10000 + group, except
                            // that group 1 maps to 10000 itself: group 3 gives 10003.
                            Long taxoId = (id_specie.intValue() == 1) ? Long.valueOf(10000L) : Long.valueOf(id_specie + 10000L);

                            QueryBuilder<Observation> observationQueryBuilder2 = observationDao.queryBuilder();
                            observationQueryBuilder2.where(
                                    ObservationDao.Properties.Id_form.eq(idForm),
                                    ObservationDao.Properties.Id_specie.eq(taxoId),
                                    ObservationDao.Properties.Finished.eq(true));
                            List<Observation> aObservationsTaxoZootope = observationQueryBuilder2.list();
                            // Finished observations of that form-level species in this form are
                            // reopened, with finished and form_ready both cleared.
                            for (Observation aObservation : aObservationsTaxoZootope) {
                                aObservation.setFinished(false);
                                aObservation.setForm_ready(false);
                                observationDao.update(aObservation);
                            }
                        } else {
                            // Without a time stop, a form that has no taxo group takes the
                            // TaxoGroup whose id is id_specie. The observation is marked
                            // form_ready but not finished.
                            Form form = (Form) formDao.load(form_id);
                            if (form.getId_taxo_group() == null) {
                                TaxoGroup taxoGroup = (TaxoGroup) taxoGroupDao.load(id_specie);
                                form.setTaxoGroup(taxoGroup);
                                formDao.update(form);
                            }
                            currentObservation.setForm_ready(true);
                            observationDao.update(currentObservation);
                        }
                    } else {
                        // An observation outside any form is simply marked finished.
                        currentObservation.setFinished(true);
                        observationDao.update(currentObservation);
                    }

                    Specie specie = currentObservation.getSpecie();
                    // Stamps the species with the current time in ms as its last sighting.
                    // specie.update writes this through the entity itself, not through
                    // observationDao.
                    specie.setLast_seen_at((new Date()).getTime());
                    specie.update();

                    // A follow-up observation is created unless this is a previous observation
                    // inside a form. Its id is returned, and its form is opened when
                    // startNewActivity is set.
                    if (!hasForms || !isPreviousObservation) {
                        Bundle bundle = new Bundle();

                        int lastIdUser = defSharedPreferences.getInt("user_id", 0);
                        // With forms, the new observation always uses sourceKey 3, so
                        // IS_PREVIOUS_OBSERVATION and EXTRA_PREVIOUS_FORM_IS_REALTIME below both
                        // come out false. Without forms, the observation's own key is kept, and
                        // key 2 sets the previous flag.
                        sourceKey = hasForms ? 3 : sourceKey;
                        Form formEntity = null;
                        if (hasForms) {
                            formEntity = (Form) formDao.load(form_id);
                        }
                        long timestamp = new Date().getTime();

                        // ObservationSaver.createObservation receives the same timestamp that goes
                        // into EXTRA_TIMESTAMP_VERIF below, so the new observation and the next
                        // screen carry the same value.
                        Observation newObservation = ObservationSaver.createObservation(defSharedPreferences, daoSession, observationDao, lastIdUser, sourceKey, false, formEntity, timestamp, projectId);

                        bundle.putBoolean("IS_OBSERVATION_CREATED", true);
                        bundle.putBoolean("IS_PREVIOUS_OBSERVATION", hasForms ? ((sourceKey == 4) || (sourceKey == 5)) : (sourceKey == 2));
                        bundle.putBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME", (sourceKey == 5));
                        bundle.putLong("FORM_ID", form_id);
                        bundle.putBoolean("EXTRA_FORM_HAS_TIMESTOP", isTimestop);
                        bundle.putLong("EXTRA_TIMESTAMP_VERIF", timestamp);
                        bundle.putBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", isSimultaneousLinkedSite);
                        if (!projectId.equals("")) {
                            bundle.putString("EXTRA_PROJECT_ID", projectId);
                        }
                        if (project_id_website != 0) {
                            bundle.putInt("PROJECT_ID_WEBSITE", project_id_website);
                        }

                        if (startNewActivity) {
                            FormNavigator.startNextFormActivity(activity, newObservation.getId(), bundle);
                        }
                        // On every other path newObservationId stays 0, which is what callers
                        // receive when no new observation was created.
                        newObservationId = newObservation.getId();
                    } else {
                        // For a previous observation inside a form, no new observation is made.
                        // The next screen is started with id 0 and with IS_PREVIOUS_OBSERVATION
                        // forced to true.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_OBSERVATION_CREATED", true);
                        bundle.putBoolean("IS_PREVIOUS_OBSERVATION", true);
                        bundle.putBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME", (sourceKey == 5));
                        bundle.putLong("FORM_ID", form_id);
                        bundle.putBoolean("EXTRA_FORM_HAS_TIMESTOP", isTimestop);
                        bundle.putBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", isSimultaneousLinkedSite);
                        if (startNewActivity) {
                            FormNavigator.startNextFormActivity(activity, 0L, bundle);
                        }
                    }
                }
            } else {
                // The toast is posted through runOnUiThread, so this error path works from any
                // thread.
                activity.runOnUiThread(() -> showToast(activity, modifiedMsg));
            }
        } catch (Exception e) {
            // Errors are logged with both ids and reported. The method then returns the id reached
            // so far, which is 0 unless the new observation already exists.
            AppLog.error("NatureApp", "PlusActivity save : Actual observationId : " + observation_id + ", New observationId : " + newObservationId);
            AppLog.error("NatureApp", e.getMessage());
            ErrorReporter.getInstance().reportException(e);
        } finally {
            DaoSessionHelper.release();
        }

        return newObservationId;
    }

    public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // setGravity is applied only below Android 11, where text toasts still honor gravity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    public static String checkObservationErrors(Observation observation, long observation_id, long taxoId, AppCompatActivity activity) {
        String modifiedMsg = "";
        try {
            if (observation.getAtlas_code() != null) {
                // Check if atlas code greater than 0 is given but NOT record is given
                if ((observation.getAtlas_code() == 99) && (observation.getQuantity() > 0)) {
                    // Atlas code 99 together with a positive quantity is flagged. Each message
                    // ends with a blank line so that the count message can follow it.
                    modifiedMsg = activity.getString(R.string.plus_check_error_atlas) + "\n\n";
                }
            }

            // Runs before the count check, so the sum is compared with the cleaned and merged
            // details. These changes are written to the database even when the method later
            // returns an error.
            ObservationUtils.checkDetailsAccuracy(activity, observation_id, taxoId);

            // Check if record count is below details count
            if (!ObservationUtils.checkDetailCount(activity, observation.getQuantity(), observation_id)) {
                modifiedMsg += activity.getString(R.string.plus_check_error_quantity_details) + "\n\n";
            }
        } catch (Exception e) {

            // Any exception replaces the messages built so far with the exception's own text.
            modifiedMsg = e.getMessage();
            AppLog.error("NatureApp", e.getMessage());
            ErrorReporter.getInstance().reportException(e);
        }

        return modifiedMsg;
    }

    public static long getTaxoGroupIdOfSpecie(Context context, Long id_specie) {
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(context, false);

            // Follows species → family → taxo group by primary keys. An IllegalStateException
            // gives 0. A missing species or family throws NullPointerException, which is not
            // caught here and propagates after the release.
            long id_family = daoSession.getSpecieDao().load(id_specie).getId_family();
            return daoSession.getFamilyDao().load(id_family).getId_taxo_group();
        } catch (IllegalStateException e) {
            AppLog.error("NatureApp", "Error in SpecieFragment getting taxogroup:" + e.getMessage());
            logger.reportException(e);
        } finally {
            DaoSessionHelper.release();
        }

        return 0L;
    }

    public static boolean saveObservation(Activity activity, Long id_specie, Long observation_id, Long form_id, Bundle aBundle, Boolean isTimestop, Boolean isPreviousObservation, Boolean hasForms) {
        try {
            // For a TwoPanelsActivity no next form is started below; for any other activity it is.
            boolean isAutoNext = ((activity instanceof TwoPanelsActivity)) ? false : true;

            // The session opened here is read back through DaoSessionHelper.daoSession below.
            // getTaxoGroupIdOfSpecie opens and releases its own session in between.
            DaoSessionHelper.openSession(activity, true);
            Long id_taxo_group = getTaxoGroupIdOfSpecie(activity, id_specie);

            DaoSession daoSession = DaoSessionHelper.daoSession;
            AbstractDao observationDao = daoSession.getObservationDao();

            Observation observation = (Observation) observationDao.load(observation_id);

            Long prevSpecieId = observation.getId_specie();

            observation.setId_specie(id_specie);

            String observation_source = observation.getSource();
            // Live entries take the current time as the observation time: MOBILE_LIVE always, and
            // MOBILE_FORM_LIVE only without a time stop. Neither does when a previous observation
            // is being edited.
            if (observation_source != null &&
                    ((observation_source.equals("MOBILE_LIVE")) || (!isTimestop && observation_source.equals("MOBILE_FORM_LIVE")))
                    && (!isPreviousObservation)) {
                observation.setObservated_at(new Date().getTime());
                observation.setNo_time(false);
            }

            // The duplicate candidates are all other finished observations; the one being saved is
            // left out by its id.
            QueryBuilder builder = observationDao.queryBuilder();
            builder.where(
                    ObservationDao.Properties.Id.notEq(observation_id),
                    ObservationDao.Properties.Finished.eq(true));

            List<Observation> observationAlreadyUsed = builder.list();
            Double latitude = observation.getLatitude();
            Double longitude = observation.getLongitude();
            Long observated_at = observation.getObservated_at();
            // isDuplicateObservation returns false on a match. The toast then shows and the method
            // returns false, after the species and time were set on the entity but before
            // observation.update writes them.
            if (!isDuplicateObservation(observationAlreadyUsed, latitude, longitude, observated_at, id_specie, id_taxo_group)) {
                String errorMessage = activity.getText(R.string.check_double_failed).toString();
                showToast(activity, errorMessage);
                return false;
            }

            Form entityForm;

            SharedPreferences genPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            String pref_hidden_display = genPreferences.getString("preference_key_hidden_display", "no_hide");
            // If observation form is hidden then auto hide all observations in it
            Boolean isForm_hidden = ObservationUtils.isFormHidden(genPreferences, String.valueOf(form_id));
            Boolean isProtocolSimultaneousLinkedSite = aBundle.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
            // Retrieve all the forms to show, in the case of simultaneous site form.
            ArrayList<Long> aSiteForms = new ArrayList<Long>();
            if (isProtocolSimultaneousLinkedSite) {
                aSiteForms.addAll(getSimultaneousForms(form_id, activity).values());
            } else {
                aSiteForms.add(form_id);
            }
            // A form on the hidden list hides the observation. Otherwise
            // preference_key_hidden_display decides: auto_hide hides every observation,
            // auto_hide_common hides species whose rarity is common or verycommon, and no_hide or
            // any other value shows it.
            if (isForm_hidden) {
                observation.setHidden(true);
            } else {
                observation.setHidden(false);
                if (pref_hidden_display.equals("auto_hide_common")) {
                    Specie species = daoSession.getSpecieDao().load(id_specie);
                    if (species.getRarity().equals("common") || species.getRarity().equals("verycommon")) {
                        observation.setHidden(true);
                    }
                } else if (pref_hidden_display.equals("auto_hide")) {
                    observation.setHidden(true);
                }
            }
            observation.update();

            SharedPreferences.Editor prefEditor = genPreferences.edit();
            // Stores the group of this species as last_taxonomic_id_used.
            prefEditor.putLong("last_taxonomic_id_used", id_taxo_group);
            prefEditor.apply();

            // When the species of a previous observation changes, its related records are removed
            // through ObservationSaver.deleteRelations.
            if (isPreviousObservation && (!prevSpecieId.equals(id_specie))) {
                ObservationSaver.deleteRelations(daoSession, observation_id);
            }

            if (hasForms) {
                entityForm = daoSession.getFormDao().load(form_id);

                String message;
                // If observation id_taxo_group is diff from form_id and form taxo group is diff from all (0)
                if (!(entityForm.getId_taxo_group().longValue() == 0L) && !id_taxo_group.equals(entityForm.getId_taxo_group())) {
                    // A form with group 0 accepts any group. Example: form group 3 and species
                    // group 5 → the observation leaves the form (id_form null, source MOBILE_LIVE)
                    // with a toast whose text depends on the form having protocol data. With form
                    // group 0, the form takes group 5.
                    if (entityForm.getProtocol_data() == null) {
                        message = activity.getString(R.string.specie_taxo_different_form);

                    } else {
                        message = activity.getString(R.string.force_taxo_protocol);
                    }
                    observation.setId_form(null);
                    observation.setSource("MOBILE_LIVE");

                    observation.update();
                    ObservationUtils.showToast(activity, message);
                    if (isAutoNext) {
                        FormNavigator.startNextFormActivity(activity, observation_id, aBundle);
                    }
                } else {
                    // Put the taxo group on the form
                    if (entityForm.getId_taxo_group().longValue() == 0L) {
                        entityForm.setId_taxo_group(id_taxo_group);
                        entityForm.update();
                    }
                    if (isAutoNext) {
                        FormNavigator.startNextFormActivity(activity, observation_id, aBundle);
                    }
                }
            } else {
                if (isAutoNext) {
                    FormNavigator.startNextFormActivity(activity, observation_id, aBundle);
                }
            }
        } catch (Exception e) {
            // Any failure is reported and returns false. By then the observation may already be
            // partly saved.
            AppLog.error("NatureApp", "SpecieFragmentActivity setOnItemClickListener observationId(" + observation_id + ")");
            ErrorReporter.getInstance().reportException(e);
            return false;
        } finally {
            DaoSessionHelper.release();
        }

        return true;
    }

    public static void askDeleteObservation(FragmentActivity activity, ProgressListener listener, List observations, int position, boolean isRefreshNeeded) {
        Observation observation = (Observation) observations.get(position);
        Long observationId = observation.getId();
        String idForm = observation.getId_form();
        // Counts the observations in the list passed in, not in the database, that share this
        // form. The observation itself is counted, so 1 means it is the only one shown for that
        // form.
        int formObservationCount = 0;
        if (idForm != null) {
            for (Observation formObservation : (List<Observation>) observations) {
                if (formObservation.getId_form() != null && formObservation.getId_form().equals(observation.getId_form())) {
                    formObservationCount++;
                }
            }
        }
        boolean isEmptyForm = false;
        if (formObservationCount == 1) {
            Long taxoGroupId = null;
            try {
                DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
                long id_family = daoSession.getSpecieDao().load(observation.getId_specie()).getId_family();
                taxoGroupId = daoSession.getFamilyDao().load(id_family).getId_taxo_group();
            } catch (Exception e) {
                AppLog.error("NatureApp", "Error in askDeleteObservation:" + e.getMessage());
                logger.reportException(e);
            } finally {
                DaoSessionHelper.release();
            }
            // The last observation of the form is the taxo group's form species (10000 + group id)
            if (taxoGroupId != null) {
                // Example: group 3 with species 10003 gives true, and group 1 uses 10000. If the
                // lookup failed, taxoGroupId stays null and the form is not treated as empty.
                isEmptyForm = taxoGroupId.intValue() != 1
                        ? observation.getId_specie() == taxoGroupId.longValue() + 10000L
                        : observation.getId_specie() == 10000L;
            }
        }
        // The confirmation text depends on whether the form would be left empty. The deletion
        // itself happens in FormRemovalClickListener on OK, which receives the count, position and
        // empty flag.
        new AlertDialog.Builder(activity)
                .setMessage(formObservationCount == 1 && isEmptyForm ? R.string.home_dialog_removeemptyform_title
                        : R.string.home_dialog_removeobservation_title)
                .setPositiveButton(android.R.string.ok, new FormRemovalClickListener(formObservationCount, activity,
                        observationId, listener, position, isRefreshNeeded, isEmptyForm))
                .setNegativeButton(android.R.string.cancel, null).create().show();
    }

    // Returns false when an observation of the same species already exists at the same place and time
    public static boolean isDuplicateObservation(List<Observation> observationAlreadyUsed, Double latitude, Double longitude, Long observated_at, long taxoId, Long current_taxonomicId) {
        // Coordinates are cut to 6 decimals with floor before comparing: 46.1234567 becomes
        // 46.123456, and -7.1234567 becomes -7.123457, because floor rounds toward negative
        // infinity.
        double newLatitudeAfterCut = Math.floor(latitude * 1_000_000.0) / 1_000_000.0;
        double newLongitudeAfterCut = Math.floor(longitude * 1_000_000.0) / 1_000_000.0;
        // Times are compared in whole seconds: 10:00:00.300 and 10:00:00.900 match, while 10:00:00
        // and 10:00:01 do not.
        Long observated_at_in_sec = observated_at / 1000;
        Long dateInMilliseconds = 0L;

        for (int i = 0; i < observationAlreadyUsed.size(); i++) {
            Observation alreadyUsedObservation = observationAlreadyUsed.get(i);
            double alreadyUsedLatitude = (Math.floor(alreadyUsedObservation.getLatitude() * 1000000.0)) / 1000000.0;
            double alreadyUsedLongitude = (Math.floor(alreadyUsedObservation.getLongitude() * 1000000.0)) / 1000000.0;

            // The day-level check runs only for group 14 and needs the same calendar day in the
            // device's default time zone. The same-second check below runs for every group.
            if (current_taxonomicId == 14 && alreadyUsedObservation.getId_specie() == taxoId) {
                // For this taxo group the same species on the same day at the same place is a duplicate
                dateInMilliseconds = observated_at_in_sec * 1000;

                // The new time has already been cut to whole seconds, which does not change its
                // calendar day.
                Long alreadyUsedObservationDate = alreadyUsedObservation.getObservated_at();
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(alreadyUsedObservationDate);

                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(dateInMilliseconds);

                boolean isObservationDateSame = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                        && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                        && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);

                if (isObservationDateSame && alreadyUsedLatitude == newLatitudeAfterCut && alreadyUsedLongitude == newLongitudeAfterCut) {
                    return false;
                }
            }

            if (alreadyUsedObservation.getId_specie() == taxoId) {
                Long alreadyUsedObservatedAt = alreadyUsedObservation.getObservated_at();
                if (alreadyUsedObservatedAt / 1000 == observated_at_in_sec && alreadyUsedLatitude == newLatitudeAfterCut && alreadyUsedLongitude == newLongitudeAfterCut) {
                    return false;
                }
            }
        }

        // When no candidate matches, the observation is new.
        return true;
    }

    /**
     * Returns the size in bytes of a newly stored tile. It returns 0 both when a readable tile was
     * already cached and when any step failed.
     */
    public static long downloadTile(String strUrl, String szFileName, String szDirectory) {
        File tiles = new File(szDirectory, szFileName);
        File tmpFile = new File(szDirectory, szFileName + ".tmp");
        FileOutputStream fos = null;
        HttpsURLConnection urlConnection = null;

        try {
            // A readable tile already in cache is not downloaded again
            if (tiles.exists()) {
                Bitmap existingBitmap;
                try {
                    // decodeFile returns null for data it cannot read, so a damaged cached tile is
                    // logged and downloaded again.
                    existingBitmap = BitmapFactory.decodeFile(szDirectory + "/" + szFileName);
                } catch (Exception e) {
                    AppLog.error("NatureApp", szFileName + " decode error " + e.getMessage());
                    existingBitmap = null;
                }
                if (existingBitmap != null) {
                    return 0;
                }
                AppLog.error("NatureApp", szFileName + " not an image");
            }

            // If temporary tile exist => delete it
            if (tmpFile.exists()) {
                // A .tmp file left from an earlier attempt is removed, so the new download starts
                // from an empty file.
                tmpFile.delete();
            }

            URL url = new URL(strUrl);
            // The connection is wrapped by FirebasePerfUrlConnection.instrument, cast to
            // HttpsURLConnection and given a TlsSocketFactory. A plain http URL fails that cast,
            // and the catch returns 0.
            TlsSocketFactory socketFactory = new TlsSocketFactory();
            urlConnection = (HttpsURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setSSLSocketFactory(socketFactory);

            // Specific referers for some tile providers
            if (strUrl.contains("geodatenzentrum.de")) {
                // Two tile hosts are matched by host name in the URL and get a fixed Referer
                // header.
                urlConnection.addRequestProperty("Referer", "https://www.birdmap-de.example/");
            }

            if (strUrl.contains("geo.admin.ch")) {
                urlConnection.addRequestProperty("Referer", "https://wwww.birdmap-ch.example/");
            }

            urlConnection.setUseCaches(true);

            // Only status 200 writes data. For any other status nothing is written, and the check
            // below then cannot open the .tmp file and returns 0.
            if (urlConnection.getResponseCode() == 200) {
                InputStream inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];

                long contentLength = -1;
                String contentLengthHeader = urlConnection.getHeaderField("Content-Length");
                // Get the content length if possible (used to detect incomplete downloads)
                if (contentLengthHeader != null) {
                    // A Content-Length of 0 or less returns 0 at once, and the finally still
                    // disconnects. A header that is not numeric throws, which also returns 0.
                    contentLength = Long.parseLong(contentLengthHeader);
                    if (contentLength <= 0) {
                        return 0;
                    }
                }

                fos = new FileOutputStream(tmpFile);
                int bufferLength;
                int totalRead = 0;
                // Data is streamed in 1 KB chunks into the .tmp file and never straight into the
                // tile name, so a broken download does not replace a cached tile.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, bufferLength);
                    totalRead += bufferLength;
                }
                fos.flush();

                // Fewer bytes than announced means a cut transfer: the .tmp file is deleted and 0
                // is returned. Without the header, completeness is judged only by the image decode
                // below.
                if (contentLength != -1 && totalRead < contentLength) {
                    AppLog.warn("saveTile - File incomplete deleting tmpFile");
                    tmpFile.delete();
                    return 0;
                }
            }
        } catch (FileNotFoundException e) {
            AppLog.warn("saveTile - File Not Found: " + e.getMessage());
            return 0;
        } catch (Exception e) {
            AppLog.warn("saveTile - Error: " + e.getMessage());
            return 0;
        } finally {
            try {
                // The cleanup ignores its own errors, including a connection or stream that is
                // still null because the request never got that far.
                urlConnection.disconnect();
            } catch (Exception e) {
            }
            try {
                fos.close();
            } catch (Exception e) {
            }
        }

        // If the downloaded tile is a valid image, rename the temporary file to the tile file
        try {
            Bitmap myBitmap;
            try {
                File fileTocheck = new File(szDirectory + "/" + szFileName + ".tmp");
                FileInputStream fis = new FileInputStream(fileTocheck);
                InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                while (reader.readLine() != null) {
                }
                // The .tmp file is accepted only when BitmapFactory can decode it. Content that is
                // not an image decodes to null, and 0 is returned.
                myBitmap = BitmapFactory.decodeFile(szDirectory + "/" + szFileName + ".tmp");
            } catch (Exception e) {
                AppLog.error("NatureApp", szFileName + ".tmp decode error " + e.getMessage());
                myBitmap = null;
            }

            if (myBitmap == null) {
                AppLog.error("NatureApp", szFileName + ".tmp not an image");
                return 0;
            }
            // The result of renameTo is not checked. The length returned is that of the tile file
            // after the rename.
            tmpFile.renameTo(tiles);
            return tiles.length();
        } catch (Exception e) {
            AppLog.warn("File length and rename error " + e.getMessage());
            ErrorReporter.getInstance().reportException(e);
            return 0;
        }
    }

    public static String getAtlasDefinition(Activity activity, int atlasCode) {
        int atlasListId = 0;
        try {
            SharedPreferences genPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // preference_key_atlas_list selects the list, with 16 as the default. The resources
            // plus_atlas_<list>_definition and plus_atlas_<list>_values are looked up by name and
            // are read as parallel arrays.
            atlasListId = Integer.parseInt(genPreferences.getString("preference_key_atlas_list", "16"));
            int index = 0;
            String packageName = activity.getPackageName();
            int definitionId = activity.getResources().getIdentifier("plus_atlas_" + atlasListId + "_definition", "array", packageName);
            int valuesId = activity.getResources().getIdentifier("plus_atlas_" + atlasListId + "_values", "array", packageName);
            String[] atlasDefinitions = activity.getResources().getStringArray(definitionId);
            int[] atlasValuesInt = activity.getResources().getIntArray(valuesId);

            // Finds the position of atlasCode in the values array: values [0, 1, 2] and code 2
            // give index 2, the third definition. A code that is absent leaves index at the array
            // length, the array access throws, and the catch returns "".
            for (int atlasValues : atlasValuesInt) {
                if(atlasValues == atlasCode) {
                    break;
                }
                index++;
            }
            return atlasDefinitions[index];
        } catch (Exception e) {
            AppLog.error("NatureApp", "Error getAtlasDefinitionByCode ("+atlasCode+"/"+atlasListId+") :"+e.getMessage());
            ErrorReporter.getInstance().reportException(e);
        }

        return "";
    }

    public static int getColonyMode(DaoSession daoSession, long currentTaxonomicId, long specieId, Integer atlasCode, Integer projectId) {
        // The config row with code colony holds JSON shaped like
        // {"<project>":{"<group>":{"colony_species":[{"id_species":..,"atlas":..,"extended":..}]}}},
        // with every value stored as text.
        List<MbConfig> config = daoSession.getMbConfigDao().queryRaw("WHERE code = 'colony'");
        int colonyMode = 1;

        // Mode 1 is the default. It is kept when there is no config row, or when the atlas code is
        // null or 0.
        if (config.size() > 0 && atlasCode != null && atlasCode != 0) {
            String json_colony_config = config.get(0).getJson_value();

            ObjectMapper mapper = new ObjectMapper();

            JsonNode colonyConfig = null;
            try {
                // When the project or group level is missing, get returns null and the next get
                // throws. The catch logs this and mode 1 stays.
                colonyConfig = mapper.readTree(json_colony_config).get(String.valueOf(projectId)).get(String.valueOf(currentTaxonomicId)).get("colony_species");

                if (colonyConfig != null && colonyConfig.size() > 0) {
                    for (JsonNode item : colonyConfig) {
                        // If current id_specie is reckon as colony
                        if (item.get("id_species").textValue().equals(String.valueOf(specieId))) {

                            // If atlas value reaches the limit then apply colony mode
                            if (Integer.parseInt(item.get("atlas").textValue()) <= atlasCode) {
                                // The first entry for the species whose atlas threshold is at or
                                // below atlasCode decides. A threshold of "3" with atlasCode 5
                                // gives 2, or 3 when extended is "1". An entry whose threshold is
                                // above atlasCode does not stop the scan.
                                String extended = item.get("extended").textValue();
                                if (extended.equals("1")) {
                                    colonyMode = 3;
                                } else {
                                    colonyMode = 2;
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.error("NatureApp", "Not finding colony config for id_taxo_group: " + currentTaxonomicId);
                logger.reportException(e);
            }
        }

        return colonyMode;
    }

    public static void showNotification(Activity activity, Bundle aBundle) {
        Context context = activity.getApplicationContext();

        // NotificationHelper.instance is created once, from the application context. Its
        // formBuilder is then reused, so each call reconfigures the same builder.
        if (NotificationHelper.instance == null) {
            NotificationHelper.instance = new NotificationHelper(context);
        }

        NotificationCompat.Builder formBuilder = NotificationHelper.instance.formBuilder;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        final String formNotificationDeleteType = "form";

        // Wire back the notification
        Intent notificationIntent = new Intent(context, activity.getClass());
        // Tapping the notification reopens the calling activity's class with the given extras.
        // CLEAR_TOP with SINGLE_TOP brings an existing instance to the front instead of stacking a
        // new one.
        notificationIntent.putExtras(aBundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent;
        int pending_intent_version;
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of the
        // earlier pending intent. FLAG_IMMUTABLE is added only from API 23, the level that
        // introduced it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pending_intent_version = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            intent = PendingIntent.getActivity(context, 0, notificationIntent, pending_intent_version);
        } else {
            pending_intent_version = PendingIntent.FLAG_UPDATE_CURRENT;
            intent = PendingIntent.getActivity(context, 0, notificationIntent, pending_intent_version);
        }
        formBuilder.setContentIntent(intent);

        // Dismiss action
        Intent dismissNotificationIntent = new Intent(context, NotificationFormBroadcastReceiver.class);
        // Dismissing the notification sends a broadcast to NotificationFormBroadcastReceiver with
        // notification_delete_type set to form.
        dismissNotificationIntent.putExtra("notification_delete_type", formNotificationDeleteType);
        PendingIntent dismissPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dismissPendingIntent = PendingIntent.getBroadcast(context, 0, dismissNotificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            dismissPendingIntent = PendingIntent.getBroadcast(context, 0, dismissNotificationIntent, 0);
        }

        formBuilder.setDeleteIntent(dismissPendingIntent);

        try {
            // Because the notification id is fixed, a later call replaces this notification
            // instead of adding another, and cancelNotification with the same id removes it.
            notificationManager.notify(43423, formBuilder.build());
        } catch (SecurityException e) {
            AppLog.error("NatureApp", "notification Manager issue e: " + e.getMessage());
            logger.reportException(e);
        }
    }

    public static void requestNotificationPermission(Activity activity, Bundle aBundle) {
        PermissionRequester permissionHelperNotification = new PermissionRequester(activity,
                R.string.home_permission_ask_notification_title,
                R.string.home_permission_ask_notification_message, new String[]{
                "android.permission.POST_NOTIFICATIONS"
        });

        // The notification is shown only when checkAndRequest returns true for POST_NOTIFICATIONS;
        // otherwise this call shows nothing.
        if (permissionHelperNotification.checkAndRequest(315)) {
            showNotification(activity, aBundle);
        }
    }

    /**
     * Maps a two-letter language code to a numeric id returned as text. The id is used as an index
     * into LanguageCodes.languageCodes and as the default species language. Example: fr → "3"; nb,
     * nn and no all → "14"; any code not listed → "1".
     */
    public static String getLanguageId(String languageCodeStr) {
        // English
        if (languageCodeStr.equals("en")) {
            return String.valueOf(2);
        }
        // French
        else if (languageCodeStr.equals("fr")) {
            return String.valueOf(3);
        }
        // German
        else if (languageCodeStr.equals("de")) {
            return String.valueOf(4);
        }
        // Italian
        else if (languageCodeStr.equals("it")) {
            return String.valueOf(5);
        }
        // Spanish
        else if (languageCodeStr.equals("es")) {
            return String.valueOf(6);
        }
        // Catalan
        else if (languageCodeStr.equals("ca")) {
            return String.valueOf(7);
        }
        // Dutch
        else if (languageCodeStr.equals("nl")) {
            return String.valueOf(8);
        }
        // Czech
        else if (languageCodeStr.equals("cs")) {
            return String.valueOf(9);
        }
        // Danish
        else if (languageCodeStr.equals("da")) {
            return String.valueOf(10);
        }
        // Estonian
        else if (languageCodeStr.equals("et")) {
            return String.valueOf(11);
        }
        // Finnish
        else if (languageCodeStr.equals("fi")) {
            return String.valueOf(12);
        }
        // Lithuanian
        else if (languageCodeStr.equals("lt")) {
            return String.valueOf(13);
        }
        // NorskBokmal and NorskNynorsk
        else if (languageCodeStr.equals("nb") || languageCodeStr.equals("nn") || languageCodeStr.equals("no")) {
            return String.valueOf(14);
        }
        // Polish
        else if (languageCodeStr.equals("pl")) {
            return String.valueOf(15);
        }
        // Portuguese
        else if (languageCodeStr.equals("pt")) {
            return String.valueOf(16);
        }
        // Russian
        else if (languageCodeStr.equals("ru")) {
            return String.valueOf(17);
        }
        // Slovak
        else if (languageCodeStr.equals("sk")) {
            return String.valueOf(18);
        }
        // Swedish
        else if (languageCodeStr.equals("sv")) {
            return String.valueOf(19);
        }
        // Basque
        else if (languageCodeStr.equals("eu")) {
            return String.valueOf(20);
        }
        // Faroese
        else if (languageCodeStr.equals("fo")) {
            return String.valueOf(21);
        }
        // Icelandic
        else if (languageCodeStr.equals("is")) {
            return String.valueOf(22);
        }
        // Croatian
        else if (languageCodeStr.equals("hr")) {
            return String.valueOf(23);
        }
        // Serbian [rs]
        else if (languageCodeStr.equals("rs")) {
            return String.valueOf(24);
        }
        // Latvian
        else if (languageCodeStr.equals("lv")) {
            return String.valueOf(25);
        }
        // Default
        else {
            return String.valueOf(1);
        }
    }

    public static FormLoadResult getFieldProtocolConfig(Context context, Integer idWebsite, String protocolName, String protocolType, String fieldType) {

        ObjectMapper mapper = new ObjectMapper();
        FormLoadResult result = new FormLoadResult(0);
        ArrayList<FormField> aFormField = new ArrayList<FormField>();
        Hashtable<String, String> hmFormComments = new Hashtable<String, String>();

        try {
            String lang_id = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
            String desired_lang_code = ((String[]) LanguageCodes.languageCodes.get(Integer.parseInt(lang_id)))[1];

            // Finds the protocol by website and name; limit(1) makes unique() return one row even
            // when several match. With no row, getJson_data throws and the result keeps its
            // defaults.
            QueryBuilder<FieldProtocol> queryFieldProtocolBuilder = DaoSessionHelper.openSession(context, false).getFieldProtocolDao().queryBuilder();
            queryFieldProtocolBuilder.where(
                    FieldProtocolDao.Properties.Id_website.eq(idWebsite),
                    FieldProtocolDao.Properties.Protocol_name.eq(protocolName)
            );
            queryFieldProtocolBuilder.limit(1);
            FieldProtocol fieldProtocolObj = (FieldProtocol) queryFieldProtocolBuilder.unique();
            String json_data = fieldProtocolObj.getJson_data();

            // Flags are stored as text, and only "1" counts as true. Each lookup below parses
            // json_data again from the string.
            JsonNode jsonNode = mapper.readTree(json_data).get("two_panel_map");
            if (jsonNode != null) {
                result.twoPanels = jsonNode.textValue().equals("1");
            }

            jsonNode = mapper.readTree(json_data).get("config_protocol_daily");
            if (jsonNode != null) {
                JsonNode jsonChildNode = jsonNode.get("census_not_done");
                if(jsonChildNode != null){
                    result.censusNotDone = jsonChildNode.textValue().equals("1");
                }
            }

            jsonNode = mapper.readTree(json_data).get("allow_empty_form");
            if (jsonNode != null) {
                result.countNull = (jsonNode.textValue().equals("1"));
            }

            jsonNode = mapper.readTree(json_data).get("count_types");
            if(jsonNode != null){
                if (jsonNode.isArray()) {
                    Iterator<JsonNode> countTypesIterator = jsonNode.iterator();
                    // hasPlace is set only for a non-empty count_types array. An empty array
                    // or a non-array leaves it at its default.
                    if (countTypesIterator.hasNext()) {
                        countTypesIterator.next();
                        result.hasPlace = Boolean.TRUE;
                    }
                }
            }

            jsonNode = mapper.readTree(json_data).get("auto_hidden");
            if (jsonNode != null) {
                result.hideAll = (jsonNode.textValue().equals("1"));
            }

            jsonNode = mapper.readTree(json_data).get("popup_no_value");
            if (jsonNode != null) {
                result.popupNoValue = (jsonNode.textValue().equals("1"));
            }

            jsonNode = mapper.readTree(json_data).get("field_list");
            if (jsonNode != null) {
                JsonNode jsonChildNode;
                Iterator<String> iterator = jsonNode.fieldNames();
                String key_name;
                while (iterator.hasNext()) {
                    key_name = iterator.next();
                    jsonChildNode = jsonNode.get(key_name);
                    String displayType = jsonChildNode.get("display_type").textValue();

                    // Field must exists in current fieldType list
                    if (displayType.equals(fieldType) || displayType.equals("form_both") && (fieldType.equals("form_start") || fieldType.equals("form_end"))) {
                        // Operator precedence groups the test above as: displayType equals
                        // fieldType, or displayType is form_both and fieldType is form_start or
                        // form_end. A form_both field therefore appears on both the start and the
                        // end pages.
                        FormField formField = new FormField();
                        // Field keys must be numeric. A non-numeric key throws and ends parsing;
                        // the catch then keeps only the flags set so far, because the fields are
                        // stored only after the loop.
                        Integer.parseInt(key_name);
                        formField.key = jsonChildNode.get("name").textValue();

                        // Point / Transect / Polygon protocol type filtering
                        formField.subplaceMark = (jsonChildNode.get("display_point").textValue());
                        formField.transectMark = (jsonChildNode.get("display_transect").textValue());
                        formField.polygoneMark = (jsonChildNode.get("display_polygone").textValue());

                        // FormField.isDisplayed compares the point, transect and polygon marks
                        // just read with protocolType. Fields it rejects are skipped before their
                        // other keys are read.
                        boolean isDisplayFormField = formField.isDisplayed(protocolType);
                        if (isDisplayFormField) {
                            formField.name = displayType;
                            formField.mandatory = (jsonChildNode.get("mandatory").textValue());
                            formField.mandatoryPoint = (jsonChildNode.get("mandatory_point").textValue());
                            formField.mandatoryTransect = (jsonChildNode.get("mandatory_transect").textValue());
                            formField.mandatoryPolygon = (jsonChildNode.get("mandatory_polygone").textValue());
                            formField.emptyChoice = (jsonChildNode.get("empty_choice").textValue());
                            jsonChildNode.get("default").textValue();
                            formField.type = (jsonChildNode.get("type").textValue());
                            // field_order is stored as text and parsed into sortOrder, which the
                            // sort after the loop uses.
                            formField.sortOrder = (Integer.parseInt(jsonChildNode.get("field_order").textValue()));

                            JsonNode labelNode = jsonChildNode.get("TEXT_" + desired_lang_code.toUpperCase());
                            if (labelNode == null) {
                                labelNode = jsonChildNode.get("TEXT_ENGLISH");
                            }
                            formField.label = labelNode != null ? labelNode.textValue() : "";

                            JsonNode paramsNode = jsonChildNode.get("params");
                            if (paramsNode != null) {
                                ArrayList<SelectOption> values = new ArrayList<>();
                                Iterator<String> paramsIterator = paramsNode.fieldNames();
                                SelectOption option;
                                while (paramsIterator.hasNext()) {
                                    JsonNode jsonParamsValue = paramsNode.get(paramsIterator.next());
                                    option = new SelectOption();
                                    option.value = jsonParamsValue.get("param_name").textValue();
                                    jsonParamsValue.get("value").textValue();
                                    option.index = (Integer.parseInt(jsonParamsValue.get("order_id").textValue()));

                                    JsonNode labelNode2 = jsonParamsValue.get("TEXT_" + desired_lang_code.toUpperCase());
                                    if (labelNode2 == null) {
                                        labelNode2 = jsonParamsValue.get("TEXT_ENGLISH");
                                    }

                                    String label = labelNode2 != null ? labelNode2.textValue() : "";
                                    option.text = ((label == null) ? "" : label);
                                    values.add(option);
                                }
                                Collections.sort(values);
                                formField.options = (values);
                            }
                            aFormField.add(formField);
                        }
                    }
                }
                // Order fields according to field_order
                Collections.sort(aFormField);
            }
            // Assigned even when field_list is missing, which gives an empty list.
            result.fields = aFormField;

            // comment_list maps each comment key to its label in the device language, falling back
            // to TEXT_ENGLISH and then to "".
            jsonNode = mapper.readTree(json_data).get("comment_list");
            if (jsonNode != null) {
                JsonNode jsonValueNode;
                String labelValue;
                Iterator<String> iterator = jsonNode.fieldNames();
                String key_name;
                while (iterator.hasNext()) {
                    key_name = iterator.next();
                    jsonValueNode = jsonNode.get(key_name);

                    JsonNode labelNode = jsonValueNode.get("TEXT_" + desired_lang_code.toUpperCase());
                    if (labelNode != null) {
                        labelValue = labelNode.textValue();
                    } else {
                        labelNode = jsonValueNode.get("TEXT_ENGLISH");
                        labelValue = (labelNode != null) ? labelNode.textValue() : "";
                    }
                    hmFormComments.put(key_name, labelValue);
                }
                result.comments = hmFormComments;
            }

            // nbre_passage is read last and must exist. Without it, get returns null and textValue
            // throws; visitCount then keeps its default while the fields and comments are already
            // set.
            jsonNode = mapper.readTree(json_data).get("nbre_passage");
            String number_visits = (jsonNode.textValue());
            result.visitCount = Integer.parseInt(number_visits);
        } catch (Exception e) {
            // Failures are only reported. The caller gets the result as it stood at that moment.
            ErrorReporter.getInstance().reportException(e);
        } finally {
            DaoSessionHelper.release();
        }
        return result;
    }

    public static String getDetailListString(Context context, String currentIdTaxo, List relevantObservationDetails) {
        DrarerenSync onlineSync = new DrarerenSync(context);

        SharedPreferences genPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String taxoWebsite = genPreferences.getString("taxo_website_" + currentIdTaxo, "-1");
        // The allowed values come from getDetailConfig for the group's website. currentIdTaxo must
        // be numeric, because it is parsed as a long.
        HashMap hmConfig = onlineSync.getDetailConfig(Integer.valueOf(Integer.parseInt(taxoWebsite)), Long.parseLong(currentIdTaxo), "", "");
        int iCurrentOb = 0;
        boolean display_error_message = false;
        String fullStringDetailsList = "";
        for (Object currentDetail : relevantObservationDetails) {
            ObservationDetail observationDetail = (ObservationDetail) currentDetail;
            // Each detail starts with its quantity, followed by labels for sex, age, condition,
            // flower maturity and contact in that order. Example: quantity 2, gender M and age U
            // give "2 " plus the sex_m string, or "2 M" when no such resource exists.
            fullStringDetailsList = new StringBuilder(fullStringDetailsList).append(observationDetail.getQuantity()).toString();

            // sex change label display if needed
            List<String> genderValuesResource;
            if (hmConfig.containsKey("sex")) {
                genderValuesResource = (List) hmConfig.get("sex");
                if (genderValuesResource.size() > 0) {
                    // The resource name is built from the code in lower case, as sex_<code>. An
                    // identifier of 0 means no such resource, and the raw code is shown instead.
                    int genderValuesResId = context.getResources().getIdentifier("sex_" + observationDetail.getGender().toLowerCase(), "string", context.getApplicationInfo().packageName);
                    String genderResourceStr = genderValuesResId == 0 ? observationDetail.getGender() : context.getString(genderValuesResId);

                    // A label is appended only when the code is set (not U) and is in the allowed
                    // list. A set code outside the list is left out and sets the flag for the
                    // report below.
                    fullStringDetailsList = new StringBuilder(fullStringDetailsList).append(observationDetail.getGender() != null && !observationDetail.getGender().equals("U") && genderValuesResource.contains(observationDetail.getGender()) ? " " + genderResourceStr : "").toString();
                    if (observationDetail.getGender() != null && !observationDetail.getGender().equals("U") && !genderValuesResource.contains(observationDetail.getGender())) {
                        AppLog.error("NatureApp", "getStringDetailList observationDetail.getGender() does not exist in genderValuesResource");
                        AppLog.error("NatureApp", "observationDetail.getGender():(" + observationDetail.getGender() + ") currentTaxonomicId:" + currentIdTaxo);
                        display_error_message = true;
                    }
                }
            }

            // age change label display if needed
            List<String> ageValuesResource;
            if (hmConfig.containsKey("age")) {
                ageValuesResource = (List) hmConfig.get("age");
                if (ageValuesResource.size() > 0) {
                    int ageValuesResId = context.getResources().getIdentifier("age_" + observationDetail.getAge().toLowerCase(), "string", context.getApplicationInfo().packageName);
                    String ageResourceStr = ageValuesResId == 0 ? observationDetail.getAge() : context.getString(ageValuesResId);
                    fullStringDetailsList = new StringBuilder(fullStringDetailsList).append(observationDetail.getAge() != null && !observationDetail.getAge().equals("U") && ageValuesResource.contains(observationDetail.getAge()) ? " " + ageResourceStr : "").toString();

                    if (observationDetail.getAge() != null && !observationDetail.getAge().equals("U") && !ageValuesResource.contains(observationDetail.getAge())) {
                        AppLog.error("NatureApp", "getStringDetailList observationDetail.getAge() does not exist in ageValuesResource");
                        AppLog.error("NatureApp", "observationDetail.getAge():(" + observationDetail.getAge() + ") currentTaxonomicId:" + currentIdTaxo);
                        display_error_message = true;
                    }
                }
            }


            // condition change label display if needed
            List<String> conditionValuesResource;
            if (hmConfig.containsKey("condition")) {
                conditionValuesResource = (List) hmConfig.get("condition");
                if (conditionValuesResource.size() > 0) {
                    int conditionValuesResId = context.getResources().getIdentifier("condition_" + observationDetail.getCondition().toLowerCase(), "string", context.getApplicationInfo().packageName);
                    String conditionResourceStr = conditionValuesResId == 0 ? observationDetail.getCondition() : context.getString(conditionValuesResId);
                    fullStringDetailsList = new StringBuilder(fullStringDetailsList).append(observationDetail.getCondition() != null && !observationDetail.getCondition().equals("U") && conditionValuesResource.contains(observationDetail.getCondition()) ? " " + conditionResourceStr : "").toString();

                    if (observationDetail.getCondition() != null && !observationDetail.getCondition().equals("U") && !conditionValuesResource.contains(observationDetail.getCondition())) {
                        AppLog.error("NatureApp", "getStringDetailList observationDetail.getCondition() does not exist in conditionValuesResource");
                        AppLog.error("NatureApp", "observationDetail.getCondition():(" + observationDetail.getCondition() + ") currentTaxonomicId:" + currentIdTaxo);
                        display_error_message = true;
                    }
                }
            }

            // flowermaturity change label display if needed
            List<String> flowermaturityValuesResource;
            if (hmConfig.containsKey("flowermaturity")) {
                flowermaturityValuesResource = (List) hmConfig.get("flowermaturity");
                if (flowermaturityValuesResource.size() > 0) {
                    int flowermaturityValuesResId = context.getResources().getIdentifier("flowermaturity_" + observationDetail.getFlowermaturity().toLowerCase(), "string", context.getApplicationInfo().packageName);
                    String flowermaturityResourceStr = flowermaturityValuesResId == 0 ? observationDetail.getFlowermaturity() : context.getString(flowermaturityValuesResId);
                    fullStringDetailsList = new StringBuilder(fullStringDetailsList).append(observationDetail.getFlowermaturity() != null && !observationDetail.getFlowermaturity().equals("U") && flowermaturityValuesResource.contains(observationDetail.getFlowermaturity()) ? " " + flowermaturityResourceStr : "").toString();

                    if (observationDetail.getFlowermaturity() != null && !observationDetail.getFlowermaturity().equals("U") && !flowermaturityValuesResource.contains(observationDetail.getFlowermaturity())) {
                        AppLog.error("NatureApp", "getStringDetailList observationDetail.getFlowermaturity() does not exist in flowermaturityValuesResource");
                        AppLog.error("NatureApp", "observationDetail.getFlowermaturity():(" + observationDetail.getFlowermaturity() + ") currentTaxonomicId:" + currentIdTaxo);
                        display_error_message = true;
                    }
                }
            }

            // contact change label display if needed
            List<String> contactValuesResource;
            if (hmConfig.containsKey("contact")) {
                contactValuesResource = (List) hmConfig.get("contact");
                if (contactValuesResource.size() > 0) {
                    // Contact labels come from count_type_<code>. A missing resource makes
                    // getString throw; the catch logs it and sets the flag.
                    if (!observationDetail.getContact().equals("U")) {
                        try {
                            int contactValuesResId = context.getResources().getIdentifier("count_type_" + observationDetail.getContact().toLowerCase(), "string", context.getPackageName());
                            String contactResourceStr = context.getResources().getString(contactValuesResId);
                            fullStringDetailsList += " " + contactResourceStr;
                        } catch (Exception e) {
                            AppLog.error("NatureApp", "observationDetail contact error:(" + observationDetail.getContact() + ") currentTaxonomicId:" + currentIdTaxo);
                            display_error_message = true;
                        }
                    }
                }
            }

            // Details are separated by a comma and a newline, and the last one gets none: two
            // details give "2 …,\n3 …".
            if ((iCurrentOb + 1) != relevantObservationDetails.size()) {
                fullStringDetailsList = fullStringDetailsList + ",\n";
            }
            iCurrentOb++;
        }

        // A single report covers every mismatch in the list and is sent after the whole string is
        // built.
        if (display_error_message) {
            ErrorReporter errorReporter = ErrorReporter.getInstance();
            errorReporter.logError("getStringDetailList", "Wrong array index");
            errorReporter.reportException(new Exception());
        }

        return fullStringDetailsList;
    }

    public static String getCachedTileImagePath(String providerStr, String mapTilePath, String fullurl, String currentRootUrl, String sizeStr, String replacePrefixStr) {
        // For WMTS the name starts at the position of the first { in the root template; for other
        // providers the root prefix is cut off. Example: a remainder 5/10/12.png becomes
        // 5_10_12_png and then 5_10_12.png.
        String szFName = providerStr.equals("WMTS") ? fullurl.substring(currentRootUrl.indexOf("{"), fullurl.length()) : fullurl.substring(currentRootUrl.length());
        szFName = szFName.replace("/", "_").replace(".", "_").replace("&", "_").replace("=", "_");
        szFName = szFName.replace("_png", ".png").replace("_jpeg", ".jpeg").replace("_jpg", ".jpg");

        // replacePrefixStr is put in front of the name only when sizeStr is empty.
        if (sizeStr.equals("")) {
            szFName = replacePrefixStr + szFName;
        }

        // If tile exists in cache
        File file = new File(mapTilePath, szFName);
        // A cached file is returned only when it decodes as a bitmap. A partly written tile gives
        // null, just as a missing one does.
        if (file.exists()) {
            // Check file is properly readable (tiles may be only partly stored locally)
            try {
                Bitmap imageTileTest = BitmapFactory.decodeFile(mapTilePath + "/" + szFName);
                if (imageTileTest == null) {
                    AppLog.error("NatureApp", szFName + " not readable, failure");
                    return null;
                }
            } catch (Exception e) {
                AppLog.error("NatureApp", new StringBuilder(szFName).append(" not readable, failure (").append(e.getMessage()).append(")").toString());
                return null;
            }
            return mapTilePath + "/" + szFName;
        } else {
            return null;
        }
    }

    /**
     * A plain comma join: [a, b] gives "a,b", and an empty list gives "".
     */
    public static String joinWithComma(ArrayList<String> aBatchId) {
        String myString = "";
        StringBuilder sb = new StringBuilder();
        String delim = "";
        for (String s : aBatchId) {
            sb.append(delim).append(s);
            delim = ",";
        }
        myString = sb.toString();
        return myString;
    }

    /**
     * Reads the whole stream as UTF-8 in 1 KB chunks and closes it in finally, even after a read
     * error. A null stream gives "". An IOException is rethrown unchecked through rethrow.
     */
    public static String convertStreamToString(InputStream inputStream) {
        try {
            if (inputStream != null) {
                Writer writer = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, read);
                    }
                } finally {
                    inputStream.close();
                }
                return writer.toString();
            }
            return "";
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * The set holds a single Integer: the per-group species language preference, or the device
     * language id when none is stored. A preference that is not numeric throws
     * NumberFormatException.
     */
    public static HashSet getSpeciesLangSet(SharedPreferences genPreferences, long observationTaxoGroupId) {
        HashSet langSet = new HashSet();

        String lang_id = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
        String preference_species_lang = genPreferences.getString("preference_key_species_lang_" + observationTaxoGroupId, lang_id);
        langSet.add(Integer.parseInt(preference_species_lang));
        return langSet;
    }

    public static HashMap getShortcuts(Activity activity, String taxoId) {
        HashMap hmShortcuts = new HashMap<>();
        String json_shortcuts = getShortcutJson(activity, taxoId);
        if (!json_shortcuts.equals("")) {
            try {
                // Expects
                // {"shortcuts":[{"id_species":..,"shortcut":..,"color":..,"is_active":..,"order":..}]}.
                // Only entries whose is_active is 1 are kept, keyed by id_species, so a later
                // entry for the same species overwrites an earlier one.
                JSONArray jsonArray = new JSONObject(json_shortcuts).getJSONArray("shortcuts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject shortcutObject = (JSONObject) jsonArray.get(i);
                    if (shortcutObject.get("is_active").toString().equals("1")) {
                        HashMap hmShortcut = new HashMap<>();
                        hmShortcut.put("shortcut", shortcutObject.get("shortcut").toString());
                        try {
                            String color = shortcutObject.get("color").toString();
                            // A color without # gets one, so FFCA28 becomes #FFCA28. A missing
                            // color key makes JSONObject.get throw inside the inner try, and the
                            // color falls back to #FFCA28.
                            if (color.indexOf('#') == -1) {
                                color = "#" + color;
                            }
                            hmShortcut.put("color", color);
                        } catch (Exception e) {
                            hmShortcut.put("color", "#FFCA28");
                        }
                        hmShortcut.put("is_active", shortcutObject.get("is_active").toString());
                        hmShortcut.put("order", shortcutObject.get("order").toString());
                        hmShortcuts.put(shortcutObject.get("id_species").toString(), hmShortcut);
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as a missing shortcut or order key, stops the scan. The
                // shortcuts collected so far are still returned.
                AppLog.error("NatureApp", "Error in getShortcuts :" + e.toString());
                ErrorReporter.getInstance().reportException(e);
            }
        }
        return hmShortcuts;
    }

    /**
     * Reads the MbConfig row with code shortcut_list_<taxoId> through a bound parameter. With no
     * row it returns "", and getShortcuts then returns an empty map.
     */
    public static String getShortcutJson(Activity activity, String taxoId) {
        String json_value = "";
        try {
            AbstractDao mbConfigDao = DaoSessionHelper.openSession(activity, false).getMbConfigDao();
            String code = "shortcut_list_" + taxoId;
            List configs = mbConfigDao.queryRaw("WHERE code = ?", code);
            if (configs.size() > 0) {
                json_value = ((MbConfig) configs.get(0)).getJson_value();
            }
        } catch (Exception e) {
            AppLog.error("NatureApp", "Error creating shortcut:" + e.getMessage());
            ErrorReporter.getInstance().log(e.getMessage());
        } finally {
            DaoSessionHelper.release();
        }
        return json_value;
    }

    // Default shortcut of a species: first letters of the words of its name
    public static HashMap getSpecieShortcut(Context context, Long id_specie) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String shortcut = "";
        String name = "";
        // The group lookup opens and releases its own session before the species session below is
        // opened.
        Long taxoGroupId = getTaxoGroupIdOfSpecie(context, id_specie);
        String lang_id = getLanguageId(Locale.getDefault().getLanguage());
        Integer langId = Integer.parseInt(defaultSharedPreferences.getString("preference_key_species_lang_"
                .concat(String.valueOf(taxoGroupId)), lang_id));
        try {
            Specie specie = DaoSessionHelper.openSession(context, false).getSpecieDao().load(id_specie);
            name = specie.getName(langId);
            // The raw name is split on spaces, | and '. One-letter words are skipped, and each
            // other word adds its first two letters as Xx until the shortcut reaches 4 characters.
            // Example: Parus major gives PaMa, and any third word is ignored.
            String[] words = specie.getRawName(langId).replace("|", " ").replace("'", " ").split(" ");
            for (int i = 0; i < words.length; i++) {
                if (words[i].length() != 1 && shortcut.length() < 4) {
                    String wordStart = words[i].substring(0, Math.min(words[i].length(), 2));
                    shortcut = shortcut + wordStart.substring(0, 1).toUpperCase() + wordStart.substring(1).toLowerCase();
                }
            }
        } catch (Exception e) {
            // On failure, the shortcut and name built so far are returned with the fixed color.
            ErrorReporter.getInstance().log(e.getMessage());
        } finally {
            DaoSessionHelper.release();
        }
        HashMap hmShortcut = new HashMap<>();
        hmShortcut.put("shortcut", shortcut);
        hmShortcut.put("name", name);
        hmShortcut.put("color", "#ee9900");
        return hmShortcut;
    }

    public static List<Project> getProjectList(Context context, long timestamp, long taxoId, boolean isDaily, boolean isSimple) {
        String projectListQuery = "";
        SharedPreferences genPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int project_id_website = Integer.parseInt(genPreferences.getString("taxo_website_" + taxoId, "-1"));

        List<Project> aProjectList = new ArrayList<Project>();

        try {
            AbstractDao projectDao = DaoSessionHelper.openSession(context, false).getProjectDao();

            // Project dates are compared in seconds, so the ms timestamp is divided by 1000. Only
            // projects strictly between their start and end dates pass.
            long now_date = timestamp / 1000;
            String start_col = "START_DATE";
            String end_col = "END_DATE";
            // The insert-mode filter: simple only → SIMPLE or BOTH; daily only → DAILY or BOTH;
            // both or neither → no filter.
            String with_daily_projects_str = !isDaily && isSimple ? " AND (INSERT_MODE = 'SIMPLE' OR INSERT_MODE = 'BOTH') "
                    : isDaily && !isSimple ? " AND (INSERT_MODE = 'DAILY' OR INSERT_MODE = 'BOTH') " : "";


            String taxo_projects = " AND (" + "ID_TAXO_GROUP" + " = " + taxoId + " OR " + "ID_TAXO_GROUP" + " IS NULL" + ") " +
                    "AND ID_WEBSITE = " + project_id_website + " "
            ;

            // The group and website filters apply only when taxoId is nonzero, and the group
            // filter also admits projects with no group. Example: taxoId 0 with both modes on, as
            // getMenuProjects passes, returns every project inside its dates.
            projectListQuery = " WHERE " + start_col + " < " + now_date + " AND " + end_col + " > " + now_date + ((taxoId != 0) ? taxo_projects : "") + with_daily_projects_str;

            aProjectList = projectDao.queryRaw(projectListQuery);
        } catch (Exception e) {
            AppLog.error("NatureApp", "Error Utils project_list:" + e.getMessage());
            logger.reportException(e);
        } finally {
            DaoSessionHelper.release();
        }

        return aProjectList;
    }

    public static ArrayList<Project> getMenuProjects(HomeFragmentActivity activity, long timestamp) {
        ArrayList<Project> aMenuProject = new ArrayList<Project>();

        // Reads all projects inside their dates, with no group or mode filter, and keeps those
        // whose json_data has show_in_menu set to "1".
        List<Project> aProjects = getProjectList(activity, timestamp, 0, true, true);
        if(aProjects.size() > 0) {
            for (Project aProject : aProjects) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode jsonNode = mapper.readTree(aProject.getJson_data()).get("show_in_menu");
                    if(jsonNode != null) {
                        if (jsonNode.textValue().equals("1")) {
                            aMenuProject.add(aProject);
                        }
                    }
                } catch (IOException e) {
                    // A project whose JSON fails to parse is skipped, and the remaining projects
                    // are still checked.
                    e.printStackTrace();
                }
            }
        }

        return aMenuProject;
    }

    public static void setupWebView(Context context, WebView webview, PageFinishedClient aWebviewClient, boolean clearCache) {
        webview.setWebViewClient(aWebviewClient);

        webview.setBackgroundColor(Color.parseColor("#000000"));
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Debugging of web contents is turned on only when the app has the debuggable flag.
        // WebView.setWebContentsDebuggingEnabled applies to every WebView in the process.
        int mask = ApplicationInfo.FLAG_DEBUGGABLE;
        if ((context.getApplicationInfo().flags & mask) == mask) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (clearCache) {
            webview.clearCache(true);
        }
        // JavaScript and DOM storage are turned on, with the default cache mode. When clearCache
        // is requested, clearCache(true) above also deletes the disk cache files.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Ensure local files can be open
        webview.getSettings().setAllowFileAccess(true);

        webview.getSettings().setUseWideViewPort(true);
        webview.setWebChromeClient(new JsConsoleClient());

        webview.addOnAttachStateChangeListener(new AttachStateListener(0));
    }

    /**
     * Rounds to the nearest pixel: density 1.5 and 3 dp give 4.5 + 0.5 = 5 px.
     */
    public static int dpToPixelsInt(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Truncates instead: density 1.5 and 3 dp give 4.5, which the cast turns into 4 px, one less
     * than dpToPixelsInt gives.
     */
    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Cancels only from Android 8.0. On older versions the call does nothing.
     */
    public static void cancelNotification(Context context, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * A null id throws on unboxing. Only ids 1 to 4 count.
     */
    public static boolean isSpecialTaxoGroup(Long taxoGroupId) {
        return taxoGroupId == 1 || taxoGroupId == 2 || taxoGroupId == 3 || taxoGroupId == 4;
    }

    /**
     * Reads the website stored for group 1. When it is unset the default "0" applies and the
     * method returns false.
     */
    public static boolean isSpecialWebsite(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String taxo_website = sharedPreferences.getString("taxo_website_1", "0");
        return (taxo_website.equals("211") || taxo_website.equals("222"));
    }

    /**
     * Joins the stored user id and the current ms with an underscore, so user 42 gives
     * "42_<millis>". Without a stored user, the id part is 0.
     */
    public static String buildUniqueId(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt("user_id", 0) + "_" + new Date().getTime();
    }

    // Returns the default map id, migrating obsolete choices
    public static Integer getDefaultMapId(SharedPreferences sharedPreferences) {
        String mapId = "18";
        String choice = sharedPreferences.getString("preference_key_map_choose_default", "18");
        Boolean isMigrated = Boolean.FALSE;
        // Migration trace: a stored 1 is rewritten to 18 and a stored 5 to 29, and a stored 10 is
        // reset to the default 18. Any other stored value is returned as it is and not rewritten.
        if (choice.equals("1")) {
            isMigrated = Boolean.TRUE;
            choice = "18";
        }
        if (choice.equals("5")) {
            isMigrated = Boolean.TRUE;
            choice = "29";
        }
        if (choice.equals("10")) {
            isMigrated = Boolean.TRUE;
        } else {
            mapId = choice;
        }
        if (isMigrated) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("preference_key_map_choose_default", mapId);
            editor.apply();
        }
        // A stored value that is not numeric throws NumberFormatException.
        return Integer.parseInt(mapId);
    }

    public static void removeSimultaneousForm(Activity activity, long currentIdForm) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        try {
            ObjectMapper mapper = new ObjectMapper();
            HashMap<String, String> hmSimultaneousForms = new HashMap<>();
            HashMap<String, Long> hmUnOrderedIdSiteForms = null;
            String json_sites_forms = sharedPreferences.getString("simultaneous_form", "");

            if (!json_sites_forms.equals("")) {
                hmSimultaneousForms = mapper.readValue(json_sites_forms, new TypeReference<HashMap<String, String>>() {
                });

                // The explicit iterator lets entries be removed inside the loop. Every group
                // containing currentIdForm is dropped, not just the first.
                for (Iterator<Map.Entry<String, String>> iterator = hmSimultaneousForms.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String, String> entry = iterator.next();
                    hmUnOrderedIdSiteForms = mapper.readValue(entry.getValue(), new TypeReference<HashMap<String, Long>>() {
                    });
                    if (hmUnOrderedIdSiteForms.containsValue(currentIdForm)) {
                        iterator.remove();
                    }
                }
            }
            // The map is written back even when the preference was empty, in which case {} is
            // stored; getSimultaneousForms then finds no group and returns null.
            String newJsonSimultaneousForm = mapper.writeValueAsString(hmSimultaneousForms);

            sharedPreferencesEditor.putString("simultaneous_form", newJsonSimultaneousForm);
            sharedPreferencesEditor.apply();

        } catch (Exception e) {
            AppLog.error("NatureApp", "Error sites adding simultaneous_form in shared pref:" + e.getMessage());
            logger.reportException(e);
        }
    }

    public static void addPlaybackFields(List<FieldProtocol> aFieldProtocolList, ArrayList<FormField> aFormFields,
                                        DaoSession currentDaoSession, SharedPreferences genPreferences,
                                        LinearLayout layoutWrapperPage, Activity activity) {
        List<String> aSelectedSpecies = new ArrayList<>();
        // playback_played holds a comma list of species ids whose switches start on, for example
        // "12,40".
        String playback_played = genPreferences.getString("playback_played", "");
        if (!playback_played.equals("")) {
            aSelectedSpecies = Arrays.asList(playback_played.split(","));
        }
        addPlaybackItems(aFieldProtocolList, aFormFields, currentDaoSession, genPreferences,
                layoutWrapperPage, activity, aSelectedSpecies);
    }

    public static void addPlaybackItems(List<FieldProtocol> aFieldProtocolList, ArrayList<FormField> aFormFields,
                                        DaoSession currentDaoSession, SharedPreferences genPreferences,
                                        LinearLayout layoutWrapperPage, Activity activity, List<String> aSelectedSpecies) {
        try {
            ObjectMapper mapper = new ObjectMapper();

            // The wrapper is hidden when there is no field protocol and shown otherwise.
            int visibility = (aFieldProtocolList.size() == 0) ? View.GONE : View.VISIBLE;
            layoutWrapperPage.setVisibility(visibility);

            // Only the playback array of the first field protocol is used.
            JsonNode jsonPlaybackNode = mapper.readTree(aFieldProtocolList.get(0).getJson_data()).get("playback");

            if (jsonPlaybackNode != null && jsonPlaybackNode.size() > 0) {
                AbstractDao specieDao = currentDaoSession.getSpecieDao();
                for (int i = 0; i < jsonPlaybackNode.size(); i++) {
                    JsonNode playbackNode = jsonPlaybackNode.get(i);
                    // Each playback entry gives a switch field keyed by the species id and
                    // labelled with the species name in the per-group language. The switch is on
                    // when that id is in aSelectedSpecies.
                    Long id_specie = Long.parseLong(playbackNode.get("id_species").textValue());
                    // getTaxoGroupIdOfSpecie opens and releases a session for each entry while the
                    // caller's currentDaoSession is in use.
                    long taxoGroupId = ObservationUtils.getTaxoGroupIdOfSpecie(activity, id_specie);

                    String lang_id = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
                    String preference_species_lang = genPreferences.getString("preference_key_species_lang_" + taxoGroupId, lang_id);

                    Specie specie = (Specie) specieDao.load(id_specie);
                    String specie_localized_name = specie.getName(Integer.parseInt(preference_species_lang));

                    String selectedValue = aSelectedSpecies.contains(id_specie.toString()) ? "1" : "0";

                    FormField formField = new FormField();
                    formField.key = String.valueOf(id_specie);
                    formField.label = specie_localized_name;
                    formField.type = "switch";
                    // All mandatory flags, including the point, transect and polygon variants, are
                    // set to "0" for playback switches.
                    formField.mandatory = "0";
                    formField.mandatoryPolygon = "0";
                    formField.mandatoryPoint = "0";
                    formField.mandatoryTransect = "0";
                    formField.addView(layoutWrapperPage, activity, activity, "", selectedValue, Boolean.TRUE);
                    aFormFields.add(formField);
                }

                // The title is inserted at index 0, above the switches. The size test also counts
                // any fields aFormFields already held before this call.
                if (aFormFields.size() > 0) {
                    TextView textViewSubTitle = new TextView(activity);
                    textViewSubTitle.setText(R.string.form_playback_title);

                    textViewSubTitle.setId(ViewIdGenerator.generateViewId(activity));
                    LinearLayout.LayoutParams layoutParamsSubTitle = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParamsSubTitle.setMargins(0, 0, 0, 20);
                    layoutWrapperPage.addView(textViewSubTitle, 0, layoutParamsSubTitle);
                }
            }

        } catch (Exception e) {
            AppLog.error("NatureApp", "Error playback end form :" + e.getMessage());
            logger.reportException(e);
        }
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so this must be called from a
     * thread that has one, such as the main thread. VibrationTask then runs on that thread after
     * delayMillis.
     */
    public static void runDelayed(final Activity activity, final long intToBeInitialized, final boolean isDebug, long delayMillis) {
        new Handler().postDelayed(new VibrationTask(activity, isDebug, intToBeInitialized), delayMillis);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write throw rethrow(e), which
        // satisfies the compiler.
        throw (T) thrown;
    }
}
