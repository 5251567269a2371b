/*
 * Static helpers that save and remove observations and everything attached to them: details, media
 * rows with their image files, and modules, including a JSON list of relations between
 * observations. They also handle forms, species keywords, and protocol progress kept in
 * SharedPreferences. Methods that open their own session through DaoSessionHelper.openSession
 * release it in a finally block, and they catch, log and report every exception. Helpers handed a
 * DaoSession or SQLiteDatabase work inside the caller's session instead. The main delete path runs
 * from deleteObservationAndForm through deleteObservationWithChildren and
 * deleteObservationChildren to deleteRelations, which calls saveRelation on the linked
 * observations. Removing the form then calls checkDeleteStepProtocol, which uses
 * getProtocolPlacesDone to work out the preference keys again.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.MediaDao;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.dao.PlaceDao;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.AppLog;
import reporting.ErrorReporter;

/**
 * Has only static methods, so calls share no object state; the database and the default
 * SharedPreferences are the only shared state.
 */
public abstract class ObservationSaver {

    /**
     * Adds a relation to the observation's "relations" module. An existing relation to the same target
     * with another type is replaced (keeping its key); an identical existing relation is removed.
     */
    public static void saveRelation(String id_observation, String to, String rel, String key, DaoSession daoSession) {
        // Each relation is one element {key, rel, to} of a JSON array stored in the json column of
        // the observation's relations module. When several such modules match, only the first one
        // is read or changed.
        ModuleDao moduleDao = daoSession.getModuleDao();
        QueryBuilder<Module> queryModuleBuilder = moduleDao.queryBuilder();
        queryModuleBuilder.where(ModuleDao.Properties.Module_name.eq("relations"),
                ModuleDao.Properties.Id_observation.eq(id_observation));
        List<Module> list = queryModuleBuilder.list();
        // With no relations module yet, a new module holding a one-element array is inserted.
        // id_observation must parse as an int; otherwise the NumberFormatException is logged and
        // nothing is inserted.
        if (list.size() == 0) {
            //INSERT
            try {
                Map moduleJSON = new HashMap();

                moduleJSON.put("key", key);
                moduleJSON.put("rel", rel);
                moduleJSON.put("to", to);
                ObjectMapper mapper = new ObjectMapper();
                String jsonInString = mapper.writeValueAsString(moduleJSON);


                Module module = new Module();
                module.setId_observation(Integer.parseInt(id_observation));

                module.setModule_name("relations");
                // The single object is wrapped in brackets so the column has the same array shape
                // that the update branch and deleteRelations parse.
                module.setJson("[" + jsonInString + "]");

                moduleDao.insert(module);
            } catch (Exception e) {
                ErrorReporter.getInstance().log(e.getMessage());
            }
        } else {
            //UPDATE
            Module module = list.get(0);
            String jsonString = module.getJson();
            try {
                //convert to JSONArray
                JSONArray jsonArray = new JSONArray(jsonString);
                int indexModuleToUpdate = -1;
                int indexModuleToDelete = -1;
                // Only the first element whose to matches is looked at, because of the break. The
                // same rel marks it for removal. A different rel marks it for replacement, and the
                // old key is taken over so the replacement keeps it.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tmpObj = jsonArray.getJSONObject(i);
                    if (tmpObj.getString("to").equals(String.valueOf(to))) {
                        if (!tmpObj.getString("rel").equals(rel)) {
                            indexModuleToDelete = i;
                            key = tmpObj.getString("key");
                        } else {
                            indexModuleToUpdate = i;
                        }
                        break;
                    }
                }
                // A new element is appended when there is no match or when the rel changed.
                // Example: with [{to:7,rel:a,key:k1}], saving to=7 rel=b appends
                // {to:7,rel:b,key:k1}, and the next block then drops index 0.
                if (indexModuleToDelete == -1 && indexModuleToUpdate == -1 || indexModuleToDelete != -1) {
                    //INSERT

                    Map moduleJSON = new HashMap();

                    moduleJSON.put("key", key);
                    moduleJSON.put("rel", rel);
                    moduleJSON.put("to", to);
                    ObjectMapper mapper = new ObjectMapper();
                    String jsonInString = mapper.writeValueAsString(moduleJSON);
                    JSONObject objJson = new JSONObject(jsonInString);
                    jsonArray.put(objJson);

                }
                // Removal runs after the append, and the appended element sits at the end, so the
                // saved index still points at the old entry. On a same-rel match nothing is
                // appended and the match is removed, so saving an existing relation again turns it
                // off.
                if (indexModuleToDelete != -1 || indexModuleToUpdate != -1) {
                    // Delete element json
                    if (indexModuleToUpdate == -1) {
                        indexModuleToUpdate = indexModuleToDelete;
                    }

                    // A new org.json array is built that leaves out the chosen index, instead of
                    // removing the element in place.
                    JSONArray filteredJSONArray = new JSONArray();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (i != indexModuleToUpdate) {
                            filteredJSONArray.put(jsonArray.get(i));
                        }
                    }
                    jsonArray = filteredJSONArray;
                }
                // Malformed JSON, or an element without to, rel or key, throws before this point.
                // The stored module then stays unchanged and the error is only logged.
                module.setJson(jsonArray.toString());
                moduleDao.update(module);
            } catch (Exception e) {
                ErrorReporter.getInstance().log(e.getMessage());
            }
        }
    }

    /**
     * Works out the running-protocol preferences again after a protocol form is removed. A form
     * whose protocol_data is null or empty is ignored. Missing JSON fields or a missing site
     * throw; the error is logged and the preferences stay unchanged.
     */
    public static void checkDeleteStepProtocol(FragmentActivity activity, Form tmp) {
        SharedPreferences preferences;
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
            boolean verifyProtocol = (tmp.getProtocol_data() != null && !tmp.getProtocol_data().isEmpty());
            if (verifyProtocol) {
                String jsonString = tmp.getProtocol_data();
                ObjectMapper mapper = new ObjectMapper();
                JsonNode jsonNode = mapper.readTree(jsonString);
                JsonNode jsonProtocol = jsonNode.get("protocol");
                String protocolName = jsonProtocol.get("protocol_name").textValue();
                // id_website and visit_number are read as JSON text and then parsed. A numeric
                // JSON value has no textValue, so the parse fails and the method ends in the
                // catch.
                Integer idWebsite = Integer.parseInt(jsonProtocol.get("id_website").textValue());
                String idUniversalSite = jsonProtocol.get("id_universal_protocol_site").textValue();
                Integer visit = Integer.parseInt(jsonProtocol.get("visit_number").textValue());

                preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                // Preference key for this protocol on this website. For example, protocol_name "p"
                // with id_website 3 gives "p_3".
                String lastKeySaved = protocolName + "_" + idWebsite;

                QueryBuilder<Site> querySiteBuilder = daoSession.getSiteDao().queryBuilder();
                querySiteBuilder.where(SiteDao.Properties.Id_universal.eq(idUniversalSite));
                // Sites sharing the universal id are sorted by square number and the lowest one is
                // used. An empty result makes get(0) throw.
                querySiteBuilder.orderAsc(SiteDao.Properties.Square_number);
                List list = querySiteBuilder.list();
                Site site = (Site) list.get(0);
                JsonNode jsonPlaces = mapper.readTree(site.getJson_data()).get("places");

                // Progress is worked out only for sites with more than one place. With one place
                // or none, the preferences are left as they were.
                if (jsonPlaces.size() > 1) {
                    int idsiteint = jsonPlaces.size();
                    //check places done
                    HashMap<Integer, ArrayList<String>> placesDone = getProtocolPlacesDone(activity, idUniversalSite);
                    // getUnfinishedPlaces gets the places already done per visit, the total number
                    // of places and the current visit. It returns a map whose places entry lists
                    // what is still to do.
                    Map filterList = ObservationUtils.getUnfinishedPlaces(placesDone, idsiteint, visit);
                    List<String> places = (List<String>) filterList.get("places");

                    SharedPreferences.Editor editor = preferences.edit();
                    // When nothing is left, both the per-protocol key and running_protocol are
                    // cleared. Otherwise the per-protocol key stores the next place/visit key and
                    // running_protocol stores the per-protocol key's name, so reading it leads to
                    // the first entry.
                    if (places.size() == 0) {
                        //next place not available then delete
                        editor.remove(lastKeySaved);
                        editor.remove("running_protocol");
                    } else {
                        String lastKeyPlaceVisitSaved = ObservationUtils.buildKey(idUniversalSite, places, visit);
                        editor.putString(lastKeySaved, lastKeyPlaceVisitSaved);
                        editor.putString("running_protocol", lastKeySaved);
                    }
                    // apply changes the in-memory preferences at once and writes them to disk in
                    // the background.
                    editor.apply();
                }
            }
        } catch (Exception e) {
            AppLog.debug("Drareren", "Error in check delete step protocol :" + e.getMessage());
            ObservationUtils.logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Counts, for each language in LanguageCodes.languageCodes, the species of one taxonomic group
     * that have a non-empty name in that language. Returns one int per language, in the map's
     * iteration order, or null when the query fails or returns no row.
     */
    public static int[] countSpeciesNames(SQLiteDatabase localdb, Long idTaxoGroup) {
        int[] arrayNbCharactersNames = null;

        try {
            String sql = "SELECT ";
            final Map<Integer, String[]> langue = LanguageCodes.languageCodes;
            Iterator itl = langue.entrySet().iterator();
            int countLangue = 1;
            int endFor = langue.size();
            while (itl.hasNext()) {
                Map.Entry pairs = (Map.Entry) itl.next();
                // Index 1 of each entry's array is the language code. Upper-cased, it names the
                // column; as given, it forms the alias.
                String[] arrayU = (String[]) pairs.getValue();
                String language = arrayU[1];
                // A comma follows every column except the last. So two languages en and fr build
                // COUNT(NULLIF(EN_NAME,'')) AS nb_en_names , COUNT(NULLIF(FR_NAME,'')) AS
                // nb_fr_names.
                String operator = countLangue < endFor ? "," : "";
                // NULLIF turns an empty name into NULL, so COUNT skips empty names as well as NULL
                // ones.
                sql += "COUNT(NULLIF(" + language.toUpperCase() + "_NAME,'')) AS nb_" + language + "_names " + operator + " ";
                countLangue++;
            }

            // The WHERE test on fa.id_taxo_group drops species without a family, so the LEFT JOIN
            // acts like an inner join. BETWEEN is inclusive, so ids 10000 through 10100 are left
            // out. idTaxoGroup is pasted into the SQL; a null becomes = null, which matches no row
            // and gives zero counts.
            sql += "  FROM mb_species sp " +
                    "  LEFT JOIN mb_family fa ON fa._id = sp.id_family " +
                    "WHERE fa.id_taxo_group =" + idTaxoGroup + " AND sp._id NOT BETWEEN 10000 AND 10100 AND sp.is_used = 1;";
            final Cursor cursor = localdb.rawQuery(sql, null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    // An aggregate query without GROUP BY returns one row, with one column per
                    // language.
                    arrayNbCharactersNames = new int[cursor.getColumnNames().length];
                    for (int it = 0; it < arrayNbCharactersNames.length; it++) {
                        arrayNbCharactersNames[it] = Integer.parseInt(cursor.getString(it));
                    }
                }
                cursor.close();

            }
        } catch (Exception e) {
            ErrorReporter.getInstance().recordException(e);
        }
        return arrayNbCharactersNames;
    }

    /**
     * Inserts a new observation that is neither sent nor finished, records it in the preferences
     * as the latest one, and removes any rows already keyed to its new id. projectAlias must not
     * be null because equals is called on it; an empty alias leaves the project unset.
     */
    public static Observation createObservation(SharedPreferences preferences, DaoSession daoSession, ObservationDao observationDao, Integer observerId, int mobileMode, boolean formReady, Form form, long currentTimestamp, String projectAlias) {

        Observation observation = new Observation();
        observation.setId_observer(observerId);
        observation.setSource(ChoiceMappings.mobileModeName(mobileMode));
        observation.setSent(false);
        observation.setFinished(false);
        observation.setForm_ready(formReady);
        if (!projectAlias.equals("")) {
            observation.setId_project(projectAlias);

        }
        if (form != null) {
            observation.setId_form(form.getId_form());
        }

        // greenDAO's insert writes the generated key back into the entity, and the getId calls
        // below rely on that.
        observationDao.insert(observation);


        // Save the new observation's ID in the app's settings
        final SharedPreferences.Editor editor = preferences.edit();
        {
            // last_id_form stores the form's local primary key, not its id_form string, and 0 when
            // there is no form.
            long lastIdForm = 0;
            if (form != null) {
                lastIdForm = form.getId();
            }
            editor.putLong("last_id_form", lastIdForm);
        }
        editor.putLong("last_id_observation", observation.getId());
        editor.putLong("last_timestamp", currentTimestamp);

        // Update pref key name for last mobile mode choice (mobile modes start at 1, the choice is zero-based)
        int mobileModeChoice = mobileMode - 1;
        // For example, mobile mode 2 is stored as choice 1.
        editor.putInt("last_source", mobileModeChoice);
        editor.apply();
        AppLog.info("Creating new observation id:" + observation.getId() + ((form != null) ? (" inside a form id:" + form.getId() + " and unique ID_form:" + form.getId_form()) : ""));

        AppLog.info("Creating new observation observerId:" + observerId + ", source:" + ChoiceMappings.mobileModeName(mobileMode) + ", sent:" + observation.getSent() + ", finished:" + observation.getFinished() + ", formReady: " + formReady + ", timestamp: " + currentTimestamp + ", project_Id_universal:" + projectAlias);

        // A media, detail or module row that already carries the new id was not created for this
        // observation. Each kind that is found gets deleted and sets this flag, so one report is
        // recorded at the end.
        boolean alreadyHasOrphans = false;

        // Make sure media is deleted
        MediaDao mediaDao = daoSession.getMediaDao();
        QueryBuilder queryMediaBuilder = mediaDao.queryBuilder();
        queryMediaBuilder.where(MediaDao.Properties.Id_observation.eq(observation.getId()));
        List<Media> List = queryMediaBuilder.list();
        if (!List.isEmpty()) {
            AppLog.debug("Drareren", "createObservation Media on new observation. Deleting media." + List);
            ErrorReporter.getInstance().setCustomKey("createObservation Media on new observation", "Media linked to new observation: " + List);
            for (int iM = 0; iM < List.size(); iM++) {
                // Only the media rows are deleted here; their image files stay on disk, unlike in
                // deleteObservationChildren.
                mediaDao.delete(List.get(iM));
            }
            alreadyHasOrphans = true;
        }
        // Make sure ObservationDetail is deleted
        ObservationDetailDao observationDetailDao = daoSession.getObservationDetailDao();
        QueryBuilder queryObservationDetailBuilder = observationDetailDao.queryBuilder();
        queryObservationDetailBuilder.where(ObservationDetailDao.Properties.Id_observation.eq(observation.getId()));
        List<ObservationDetail> listObsDet = queryObservationDetailBuilder.list();
        if (!listObsDet.isEmpty()) {
            AppLog.debug("Drareren", "createObservation Detail on new observation. Deleting detail." + listObsDet);
            ErrorReporter.getInstance().setCustomKey("createObservation Detail on new observation", "Detail linked to new observation: " + listObsDet);
            for (int iO = 0; iO < listObsDet.size(); iO++) {
                listObsDet.get(iO).delete();
            }
            alreadyHasOrphans = true;
        }
        // Make sure Module is deleted
        ModuleDao moduleDao = daoSession.getModuleDao();
        QueryBuilder queryModuleBuilder = moduleDao.queryBuilder();
        queryModuleBuilder.where(ModuleDao.Properties.Id_observation.eq(observation.getId()));
        List<Module> listMod = queryModuleBuilder.list();
        if (!listMod.isEmpty()) {
            AppLog.debug("Drareren", "createObservation Module on new observation. Deleting module." + listMod);
            ErrorReporter.getInstance().setCustomKey("createObservation Module on new observation", "Modules linked to new observation: " + listMod);
            for (int iL = 0; iL < listMod.size(); iL++) {
                listMod.get(iL).delete();
            }
            alreadyHasOrphans = true;
        }
        if (alreadyHasOrphans) {
            // A new Exception with no message is recorded so the error reporter gets an event
            // along with the custom keys set above.
            ErrorReporter.getInstance().recordException(new Exception());
        }
        return observation;
    }

    /**
     * Deletes a form, found by local primary key, together with every observation whose id_form
     * equals the form's id_form string, and all of their children. A missing form makes getId_form
     * throw; the error is logged and nothing is deleted.
     */
    public static void deleteCurrentFormAndAllObservations(Activity activity, long idForm) {
        try {
            AppLog.trace("Drareren", "deleteCurrentFormAndAllObservations formId:" + idForm);
            DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
            FormDao formDao = daoSession.getFormDao();
            ObservationDao observationDao = daoSession.getObservationDao();

            Form form = formDao.load(idForm);
            String idFormUnique = form.getId_form();

            QueryBuilder qb = observationDao.queryBuilder();
            qb.where(ObservationDao.Properties.Id_form.eq(idFormUnique));

            List<Observation> list = qb.list();

            for (Observation obs : list) {
                AppLog.trace("Drareren", "deleteCurrentFormAndAllObservations delete observations and children obs.getId():" + obs.getId());

                // Children go first so that deleteRelations can still read the relations module of
                // the observation being removed.
                deleteObservationChildren(daoSession, obs.getId());
                observationDao.delete(obs);
            }
            // The form is removed last, once all of its observations are gone.
            form.delete();
        } catch (Exception e) {
            AppLog.debug("Drareren", "Error on deleteCurrentFormAndAllObservations:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Removes everything attached to one observation, but not the observation row itself. It
     * deletes details, media rows with their files, the reverse relations held by other
     * observations, and then all remaining modules. It catches nothing, so a failure stops partway
     * and reaches the caller.
     */
    public static void deleteObservationChildren(DaoSession daoSession, long obsId) {
        ObservationDetailDao observationDetailDao = daoSession.getObservationDetailDao();
        QueryBuilder observationDetailQueryBuilder = observationDetailDao.queryBuilder();
        observationDetailQueryBuilder.where(ObservationDetailDao.Properties.Id_observation.eq(obsId));
        List observationDetailList = observationDetailQueryBuilder.list();

        //delete record
        for (int i = 0; i < observationDetailList.size(); i++) {
            ((ObservationDetail) observationDetailList.get(i)).delete();
        }

        MediaDao mediaDao = daoSession.getMediaDao();
        QueryBuilder mediaQueryBuilder = mediaDao.queryBuilder();
        mediaQueryBuilder.where(MediaDao.Properties.Id_observation.eq(obsId));
        List mediaList = mediaQueryBuilder.list();
        for (int h = 0; h < mediaList.size(); h++) {
            String sourceFilePath = ((Media) mediaList.get(h)).getImage_url();
            // A null image_url makes the File constructor throw. A file that is already gone is
            // skipped, and the row is still deleted.
            File fileToDelete = new File(sourceFilePath);
            if (fileToDelete.exists()) {
                fileToDelete.delete();
            }
            ((Media) mediaList.get(h)).delete();
        }
        // deleteRelations must run before the module loop. It reads this observation's relations
        // module to undo the links on the targets, and it deletes that module itself.
        deleteRelations(daoSession, obsId);
        ModuleDao moduleDao = daoSession.getModuleDao();
        QueryBuilder moduleQueryBuilder = moduleDao.queryBuilder();
        moduleQueryBuilder.where(ModuleDao.Properties.Id_observation.eq(obsId));
        List moduleList = moduleQueryBuilder.list();
        for (int h = 0; h < moduleList.size(); h++) {
            ((Module) moduleList.get(h)).delete();
        }
    }

    /**
     * Deletes one observation and its children in a new session, then passes the position to the
     * callback. The callback runs only on success; on failure the error is logged and the callback
     * is skipped.
     */
    public static void deleteObservation(FragmentActivity activity, long obsId, ProgressListener observationCallback, int position) {

        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, true);

            deleteObservationWithChildren(daoSession, obsId);
            observationCallback.onProgress(position);
        } catch (Exception e) {
            AppLog.debug("Drareren", "Error in deleteObservation :" + e.getMessage());
            AppLog.debug("Drareren", "Error in deleteObservation in " + ((activity != null) ? activity.getClass().getSimpleName() : ""));
            ObservationUtils.logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Children are removed before the observation row, which is deleted by primary key.
     */
    public static void deleteObservationWithChildren(DaoSession daoSession, long obsId) {
        ObservationDao observationDao = daoSession.getObservationDao();
        deleteObservationChildren(daoSession, obsId);
        observationDao.deleteByKey(obsId);
    }

    /**
     * Like deleteObservation, but also removes the observation's form once no observation refers
     * to it, and then updates the protocol preferences for that form.
     */
    public static void deleteObservationAndForm(FragmentActivity activity, long idObs, ProgressListener observationCallback, int position) {
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
            ObservationDao observationDao = daoSession.getObservationDao();
            FormDao formDao = daoSession.getFormDao();

            // The observation is loaded before the delete because its id_form is needed
            // afterwards. If no row exists, obs is null and getId_form throws after the children
            // were already deleted; the callback is then skipped.
            Observation obs = observationDao.load(idObs);
            deleteObservationWithChildren(daoSession, idObs);
            // If the observation is part of a form, delete the form once no observation is linked to it anymore
            String idForm = obs.getId_form();
            if (idForm != null) {
                QueryBuilder formQueryBuilder = formDao.queryBuilder();
                formQueryBuilder.where(FormDao.Properties.Id_form.eq(idForm));
                Form foundForm = (Form) formQueryBuilder.unique();

                QueryBuilder countQueryBuilder = observationDao.queryBuilder();
                countQueryBuilder.where(ObservationDao.Properties.Id_form.eq(idForm));
                // Counted after the delete, so 0 means this was the form's last observation.
                long count = countQueryBuilder.count();

                if (foundForm != null && count == 0) {
                    formDao.delete(foundForm);
                    // The deleted Form object is still in memory, and checkDeleteStepProtocol only
                    // reads its protocol_data, so it can run after the delete.
                    checkDeleteStepProtocol(activity, foundForm);
                }
            }
            observationCallback.onProgress(position);
        } catch (Exception e) {
            AppLog.debug("Drareren", "Error in deleteObservationAndForm:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Scans the whole database for orphans: forms with no observation, then media, details and
     * modules whose observation no longer exists. Returns true if anything was deleted. Each check
     * loads an observation by key once per row, so the cost grows with the number of rows.
     */
    public static boolean deleteOrphans(DaoSession daoSession) {
        ObservationDao observationDao = daoSession.getObservationDao();
        FormDao formDao = daoSession.getFormDao();

        List<Form> listForms = formDao.loadAll();
        boolean didADeletion = false;
        for (int iForm = 0; iForm < listForms.size(); iForm++) {

            String idForm = listForms.get(iForm).getId_form();
            QueryBuilder queryBuilder = observationDao.queryBuilder();
            queryBuilder.where(ObservationDao.Properties.Id_form.eq(idForm));
            // Matches on the form's id_form string, the same link that
            // deleteCurrentFormAndAllObservations uses.
            if (queryBuilder.count() == 0) {
                AppLog.debug("Drareren", "deleteOrphans idForm(" + idForm + ") must be deleted because no observations are linked = orphan form");
                formDao.delete(listForms.get(iForm));
                didADeletion = true;
            }
        }

        MediaDao mediaDao = daoSession.getMediaDao();
        List<Media> listMedia = mediaDao.loadAll();
        for (int iMedia = 0; iMedia < listMedia.size(); iMedia++) {

            // getId_observation is unboxed into a long, and load then tests whether that
            // observation still exists.
            long idObservation = listMedia.get(iMedia).getId_observation();
            Observation existingObservation = observationDao.load(idObservation);
            if (existingObservation == null) {
                AppLog.debug("Drareren", "deleteOrphans idObservation(" + idObservation + ") media(" + listMedia.get(iMedia).getId() + ") must be deleted because no observations are linked = orphan media");
                // As in deleteObservationChildren, the image file is removed before the row.
                String sourceFilePath = listMedia.get(iMedia).getImage_url();
                File fileToDelete = new File(sourceFilePath);
                if (fileToDelete.exists()) {
                    fileToDelete.delete();
                }
                listMedia.get(iMedia).delete();
                didADeletion = true;
            }
        }

        ObservationDetailDao observationDetailDao = daoSession.getObservationDetailDao();
        List<ObservationDetail> listObservationDetail = observationDetailDao.loadAll();
        for (int i = 0; i < listObservationDetail.size(); i++) {

            long idObservation = listObservationDetail.get(i).getId_observation();
            Observation existingObservation = observationDao.load(idObservation);
            if (existingObservation == null) {
                AppLog.debug("Drareren", "deleteOrphans idObservation(" + idObservation + ") detail(" + listObservationDetail.get(i).getId() + ") must be deleted because no observations are linked = orphan detail");
                listObservationDetail.get(i).delete();
                didADeletion = true;
            }
        }

        ModuleDao moduleDao = daoSession.getModuleDao();
        List<Module> listModules = moduleDao.loadAll();
        for (int h = 0; h < listModules.size(); h++) {

            long idObservation = listModules.get(h).getId_observation();
            Observation existingObservation = observationDao.load(idObservation);
            if (existingObservation == null) {
                AppLog.debug("Drareren", "deleteOrphans idObservation(" + idObservation + ") modules(" + listModules.get(h).getId() + ") must be deleted because no observations are linked = orphan module");
                listModules.get(h).delete();
                didADeletion = true;
            }
        }
        return didADeletion;
    }

    /**
     * Undoes the links that other observations hold back to this one, then deletes this
     * observation's relations module. Only the first relations module is handled; a parse error is
     * logged and the module is kept.
     */
    public static void deleteRelations(DaoSession daoSession, Long idObservation) {
        ModuleDao moduleDao = daoSession.getModuleDao();
        QueryBuilder queryModuleBuilder = moduleDao.queryBuilder();
        queryModuleBuilder.where(ModuleDao.Properties.Module_name.eq("relations"),
                ModuleDao.Properties.Id_observation.eq(idObservation));
        List<Module> list = queryModuleBuilder.list();
        if (list.size() > 0) {
            Module module = (Module) list.get(0);
            String jsonString = module.getJson();
            try {

                ArrayList elements = new ArrayList();

                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tmpObj = jsonArray.getJSONObject(i);
                    String to = tmpObj.getString("to");
                    String rel = tmpObj.getString("rel");

                    // The arguments are swapped: the target (to) becomes the owner and this
                    // observation becomes the target, with the same rel and an empty key.
                    // saveRelation removes an entry that matches both target and rel, so a
                    // mirrored relation on the target pointing back here is dropped.
                    saveRelation(to, String.valueOf(idObservation), rel, "", daoSession);
                }
                // The whole module is deleted, so this observation's own list needs no editing.
                moduleDao.delete(module);
            } catch (Exception e) {
                ErrorReporter.getInstance().log(e.getMessage());
            }
        }

    }

    /**
     * Collects, for one protocol site, the place ids already recorded in protocol forms, grouped
     * by visit number. Example: forms for visit 1 at places A and B and for visit 2 at place A
     * give {1=[A, B], 2=[A]}, up to the order within each list. A place recorded twice for one
     * visit appears twice. On an error, the map built so far is returned.
     */
    public static HashMap getProtocolPlacesDone(Context activity, String idUniversalProtocolSite) {
        Map protocolVisitPlaceDone = new HashMap();
        ObjectMapper mapper = new ObjectMapper();
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
            FormDao formDao = daoSession.getFormDao();
            // A raw WHERE clause for queryRaw: only forms with protocol data and a non-null
            // is_full are read.
            String sql = "WHERE protocol_data is not null and is_full is not null";
            List<Form> formList = formDao.queryRaw(sql);

            // Reversing flips the order the query returned, which sets the order of place ids
            // inside each list.
            Collections.reverse(formList);
            for (Form tmp : formList) {
                String jsonString = tmp.getProtocol_data();
                boolean verifyProtocol = (jsonString != null && !jsonString.isEmpty());
                if (verifyProtocol) {

                    //Detected if protocol saved
                    JsonNode jsonNode = mapper.readTree(jsonString);
                    JsonNode jsonProtocol = jsonNode.get("protocol");

                    String idUniversalProtocolPlace = jsonProtocol.get("id_universal_protocol_place").textValue();
                    String protocolName = jsonProtocol.get("protocol_name").textValue();
                    String idUniversalSite = jsonProtocol.get("id_universal_protocol_site").textValue();

                    // Forms for other sites are skipped. A form whose JSON lacks one of the fields
                    // read above throws and ends the whole scan.
                    if (idUniversalSite.equals(idUniversalProtocolSite)) {
                        String protocolType = jsonProtocol.get("place_type").textValue();
                        int visitNumber = Integer.parseInt(jsonProtocol.get("visit_number").textValue());
                        // The visit number is autoboxed to an Integer key, which matches the
                        // HashMap<Integer, ArrayList<String>> that callers cast the result to.
                        if (!protocolVisitPlaceDone.containsKey(visitNumber)) {
                            protocolVisitPlaceDone.put(visitNumber, new ArrayList<String>());
                        }
                        ArrayList arr = (ArrayList) protocolVisitPlaceDone.get(visitNumber);
                        arr.add(idUniversalProtocolPlace);
                        protocolVisitPlaceDone.put(visitNumber, arr);
                    }
                }
            }

        } catch (Exception e) {
            AppLog.debug("Drareren", "Error get Protocol PlaceDone:" + e.getMessage());
            ObservationUtils.logger.recordException(e);

        } finally {
            DaoSessionHelper.release();
        }
        return (HashMap) protocolVisitPlaceDone;
    }

    /**
     * Make an insert of the keywords and keywords_species
     *
     * @param idSpecies species id
     * @param keywords  keywords string (With multiple element format: value1|value2)
     */
    public static void insertKeywords(SQLiteDatabase localdb, String idSpecies, String lang, String keywords) {
        // A null keywords string leaves the existing links alone. An empty one still runs the
        // delete and stores a single empty keyword.
        if (keywords == null) {
            return;
        }
        try {

            keywords = StringNormalizer.normalize(keywords, false);
            // Splits on single spaces. A token containing "|" becomes its parts plus the
            // combination from ObservationUtils.joinKeywords. Example: "a|b c" gives "a", "b", the joined
            // form of a and b, and "c".
            String[] arrayKeyword = keywords.split("[ ]");
            List<String> arrayStringKeyword = new ArrayList();
            String separatorMultiple = "|";
            for (int i = 0; i < arrayKeyword.length; i++) {
                if (arrayKeyword[i].indexOf(separatorMultiple) != -1) {
                    // The brackets make the pipe a literal character. Without them it is regex
                    // alternation, and split would cut between every character.
                    String[] newArr = arrayKeyword[i].split("[" + separatorMultiple + "]");
                    arrayStringKeyword.addAll(Arrays.asList(newArr));
                    //add combinaison original
                    arrayStringKeyword.add(ObservationUtils.joinKeywords(newArr));
                } else {
                    arrayStringKeyword.add(arrayKeyword[i]);
                }
            }
            String[] strArr = new String[arrayStringKeyword.size()];
            arrayStringKeyword.toArray(strArr);
            //delete old keywords
            String sqlDeleteKeywords = "DELETE FROM mb_species_keywords WHERE _id IN (SELECT sk._id FROM mb_species_keywords sk LEFT JOIN mb_keywords k ON k._id = sk.ID_KEYWORD WHERE sk.id_species = " + idSpecies + " AND k.LANGU = ?)";
            localdb.execSQL(sqlDeleteKeywords, new Object[]{lang});

            //insert new keywords
            String keywordsList = "";
            boolean isFirst = true;
            {
                // One compiled statement is reused for every keyword, with clearBindings resetting
                // it between rows. An INSERT runs for each keyword, and one ? placeholder is added
                // to keywordsList per keyword.
                SQLiteStatement compiledStatement = localdb.compileStatement("INSERT INTO mb_keywords (LANGU, KEYWORD) VALUES (?, ?)");
                for (String keyword : strArr) {
                    if (!isFirst) {
                        keywordsList += ",";
                    }
                    keywordsList += "?";
                    compiledStatement.bindString(1, lang);
                    compiledStatement.bindString(2, keyword);
                    compiledStatement.execute();
                    compiledStatement.clearBindings();
                    isFirst = false;
                }
                compiledStatement.close();
            }
            // Keywords first, then the language
            String[] selectionArgs = Arrays.copyOf(strArr, strArr.length + 1);
            selectionArgs[strArr.length] = lang;
            // The IN list matches by text and language, so it returns every mb_keywords row with
            // those values, including rows that existed before this call. Each one becomes a link
            // for the species.
            final Cursor cursor = localdb.rawQuery("SELECT _id FROM mb_keywords WHERE keyword IN (" + keywordsList + ") AND LANGU = ?", selectionArgs);
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    SQLiteStatement compiledStatement = localdb.compileStatement("INSERT INTO mb_species_keywords (ID_KEYWORD, ID_SPECIES) VALUES (?, ?)");
                    do {
                        compiledStatement.bindString(1, cursor.getString(cursor.getColumnIndex("_id")));
                        compiledStatement.bindString(2, idSpecies);
                        compiledStatement.execute();
                        compiledStatement.clearBindings();
                    } while (cursor.moveToNext());
                    compiledStatement.close();
                }

                cursor.close();
            }

        } catch (Exception e) {
            // Any failure is reported and swallowed. Statements that already ran stay applied,
            // since no transaction is opened here.
            ErrorReporter.getInstance().recordException(e);
        }

    }

    /**
     * True only when the form with this local primary key exists and has non-empty protocol_data;
     * false when it is missing or on any error. The finally block still releases the session when
     * the method returns from inside the try.
     */
    public static boolean isProtocol(Activity activity, long idForm) {
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
            FormDao formDao = daoSession.getFormDao();
            QueryBuilder formQueryBuilder = formDao.queryBuilder();
            formQueryBuilder.where(FormDao.Properties.Id.eq(idForm));
            Form form = (Form) formQueryBuilder.unique();
            if (form != null) {
                String jsonString = form.getProtocol_data();
                boolean verifyProtocol = (jsonString != null && !jsonString.isEmpty());
                if (verifyProtocol) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppLog.debug("Drareren", "Error UtilsDB isProtocol:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
        return false;
    }

    /**
     * Returns the FieldProtocol rows whose website id and protocol name match the form's protocol
     * JSON. The list stays empty when the form is missing, has no protocol data, or its JSON
     * cannot be read.
     */
    public static List listFieldProtocols(Activity activity, long idForm) {
        List list = new ArrayList();
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
            FormDao formDao = daoSession.getFormDao();
            QueryBuilder formQueryBuilder = formDao.queryBuilder();
            formQueryBuilder.where(FormDao.Properties.Id.eq(idForm));
            Form form = (Form) formQueryBuilder.unique();
            if (form != null) {
                String jsonString = form.getProtocol_data();
                boolean verifyProtocol = (jsonString != null && !jsonString.isEmpty());
                if (verifyProtocol) {
                    //check field protocol
                    ObjectMapper mapper = new ObjectMapper();
                    // The inner catch handles JSON and parse errors so they are reported with the
                    // form id; the outer catch covers session and query failures.
                    try {
                        JsonNode jsonNode = mapper.readTree(jsonString);
                        JsonNode jsonProtocol = jsonNode.get("protocol");
                        Integer idWebsite = Integer.parseInt(jsonProtocol.get("id_website").textValue());
                        String protocolName = jsonProtocol.get("protocol_name").textValue();
                        FieldProtocolDao fieldProtocolDao = daoSession.getFieldProtocolDao();
                        QueryBuilder<FieldProtocol> queryFieldProtocolBuilder = fieldProtocolDao.queryBuilder();
                        queryFieldProtocolBuilder.where(FieldProtocolDao.Properties.Id_website.eq(idWebsite),
                                FieldProtocolDao.Properties.Protocol_name.eq(protocolName));
                        list = queryFieldProtocolBuilder.list();
                    } catch (Exception e) {
                        AppLog.debug("Drareren", "Error listFieldProtocol formId(" + idForm + "):" + e.getMessage());
                        ErrorReporter.getInstance().recordException(e);
                    }

                }
            }
        } catch (Exception e) {
            AppLog.debug("Drareren", "Error UtilsDB listFieldProtocol:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
        return list;
    }

    /**
     * Writes the given Place back by its primary key in a new session. Failures are reported and
     * not rethrown.
     */
    public static void updatePlace(Context context, Place place) {
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(context, true);
            PlaceDao placeDao = daoSession.getPlaceDao();
            placeDao.update(place);
        } catch (Exception e) {
            ErrorReporter.getInstance().recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

}
