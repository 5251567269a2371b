package ch.drareren.naturalist.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Family;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.MediaDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.Specie;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns a list of Observation objects into one display map per observation. When the list mode
 * shows a map, it also groups those maps by date title and then by species.
 */
public final class ObservationListBuilder {

    public final Activity activity;
    /** The observations that should be inserted in the list. */
    public List observations = null;
    /** The list of items built from the observations. */
    public final ArrayList<Map<String,Object>> items = new ArrayList<>();
    /**
     * Outer index is one date title and runs parallel to dateHeaders. The next level is one list
     * per species. Each innermost list starts with a header clone (TYPE_ITEM false), followed by
     * the observation maps (TYPE_ITEM true).
     */
    public final ArrayList<ArrayList<ArrayList<HashMap<String,Object>>>> groupedItems = new ArrayList<>();
    public final ArrayList<HashMap<String,String>> dateHeaders = new ArrayList<>();
    /** Day mode flag, false by default. */
    public boolean showDateOnly;
    /** The utmost insert_date of all the observations found up to now */
    public long latestInsertDate = Long.parseLong("0");
    /**
     *  The mode defines the content of the list (see {@link DrawerSection}).
     */
    public final DrawerSection listMode;
    /** Server observations inserted after this date are marked as new. */
    public final Long lastSeenInsertDate;
    public final PermissionRequester storagePermission;
    public boolean needsPermissionCheck;

    /**
     * Creates a new ObservationListBuilder from the observations given in <code>allObservations</code>.
     * Obs details may come from local data (not yet uploaded) or from server.
     * @param activity activity
     * @param allObservations the observations that should be inserted in the list
     * @param mode the mode defines the content of the list (see {@link DrawerSection}).
     */
    public ObservationListBuilder(Activity activity, List allObservations, DrawerSection mode, Long latestSeenInsertDate) {
        this.activity = activity;
        observations = allObservations;
        this.listMode = mode;
        this.lastSeenInsertDate  = latestSeenInsertDate;
        showDateOnly = false;
        // From API 33 reading images needs READ_MEDIA_IMAGES; older levels ask for
        // WRITE_EXTERNAL_STORAGE instead.
        String perm = android.os.Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The preference key lets the requester stop prompting once its rationale dialog has been
        // shown.
        storagePermission = new PermissionRequester(activity, R.string.plus_ask_external_storage_title, R.string.observationscanner_ask_external_storage_message, new String[]{perm}, "display_permission_dialog_storage_obs_scan");
        // Cleared after the first check, so one build asks for storage access at most once.
        needsPermissionCheck = true;
    }

    /**
     * Iterates on the logs and creates a map for each one containing all the infos (species, hidden or not, date/time, place, pictures).
     */
    public void buildItems(DaoSession session) {

        // Map mode only: the date titles (header of expandable list)
        ArrayList<String> listTitles = new ArrayList<>();
        // Map mode only: the id_specie, for each date title
        ArrayList<ArrayList<Long>> listSpecies = new ArrayList<>();

        // Get info for each observation
        AbstractDao speciesDao = session.getSpecieDao();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing user_id reads as 0, which counts as logged out.
        boolean isUserLoggedIn = pref.getInt("user_id", 0) > 0;
        // Every element must be an Observation, or the cast below throws.
        for(int o=0; o<observations.size(); o++) {
            Observation observation = (Observation) observations.get(o);

            Map<String,Object> item = new HashMap<>();
            item.put("ID", observation.getId());
            item.put("ID_UNIVERSAL", observation.getId_universal());

            if (observation.getIs_server()) {
                item.put("OBS_DETAILS",observation.getObjectObservationDetail());
            } else {
                item.put("OBS_DETAILS",observation.getObservationDetail());
            }

            // A skipped observation is never added to items and never raises latestInsertDate.
            Specie specie = (Specie) speciesDao.load(observation.getId_specie());
            if (specie == null) {
                continue; // specie not found: don't show the observation
            }

            long familyId = specie.getId_family();
            Family family = session.getFamilyDao().load(familyId);
            if (family == null) {
                continue; // family not found: don't show the observation
            }

            // The name language is chosen per taxo group and defaults to the device language. The
            // value is parsed as an int, so the stored preference must be numeric.
            String pref_lang = pref.getString("preference_key_species_lang_" + family.getId_taxo_group(), ObservationUtils.getLanguageId(Locale.getDefault().getLanguage()));
            String specie_name = specie.getName(Integer.parseInt(pref_lang));
            // Falls back to name 1, the same name shown in parentheses as SPECIE_LATIN_NAME.
            if(specie_name.equals("")){
                //Se il nome specie non esiste in quella lingua
                specie_name = specie.getName(1);
            }
            item.put("SPECIE_NAME", " " + specie_name);
            item.put("ID_TAXO_GROUP", String.valueOf(family.getId_taxo_group()));
            item.put("SPECIE_LATIN_NAME", " (" + specie.getName(1) + ")");

            String observation_string = "";

            // A null estimation code counts as an exact value. An exact quantity of 0 strikes the
            // species through.
            if (observation.getEstimation_code() == null || observation.getEstimation_code().equals("EXACT_VALUE")) {
                observation_string += observation.getQuantity();
                if (observation.getQuantity() == 0){
                    item.put("STRIKE_SPECIE", true);
                }
            } else {
                // A non-null code other than the ones handled here leaves the quantity text empty.
                if (observation.getEstimation_code().equals("NO_VALUE")) {
                    // Rimuovo ind. dalla stringa quando non c'è quantità specificata
                    observation_string += "x";
                }
                else if (observation.getEstimation_code().equals("ESTIMATION")) {
                    observation_string += "~" + observation.getQuantity();
                }
                else if (observation.getEstimation_code().equals("MINIMUM")) {
                    observation_string += "\u2265" + observation.getQuantity();
                }
            }
            if(listMode.showsMap) {
                // NO_VALUE or a quantity below 2 takes the singular word: 1 gives singular, 3
                // gives plural.
                if ("NO_VALUE".equals(observation.getEstimation_code()) || observation.getQuantity() < 2) {
                    observation_string += " " + activity.getText(R.string.home_species_individual).toString();
                }
                else {
                    observation_string += " " + activity.getText(R.string.home_species_individual_plurial).toString();
                }
            }
            item.put("QUANTITY", observation_string);
            // An empty value on the observation falls back to the species value, and the same
            // applies to CATEGORY.
            item.put("RARITY", observation.getRarity().equals("") ? specie.getRarity() : observation.getRarity());
            item.put("CATEGORY", observation.getCategory().equals("") ? specie.getCategory() : observation.getCategory());
            // Making a date string from timestamp
            final RelativeDateFormatter relativeDateFormatter = new RelativeDateFormatter(activity, observation.getObservated_at(), observation.getNo_time());
            final boolean hideTime = relativeDateFormatter.hidden;
            final long timeStampLong = relativeDateFormatter.timestamp;
            // In day mode we show only the time for today's observations
            if (showDateOnly) {
                // ex: TODAY, 9:30 AM
                if (DateUtils.isToday(timeStampLong)) {
                    // add No TIME (Day mode)
                    if(observation.getNo_time()){
                        item.put("DATETIME","");
                    } else {
                        item.put("DATETIME", ", " + relativeDateFormatter.formatTime());
                    }
                }
                // 09/10/2014, 9:30 AM
                else {
                    // date string
                    final StringBuilder sbDate = new StringBuilder(", ");

                    Date date = new Date(timeStampLong);
                    SimpleDateFormat formatter = new SimpleDateFormat();
                    // Without a time only the long date is shown; otherwise the long date is
                    // followed by the short time.
                    String formatted = hideTime ?
                            DateFormat.getDateInstance(DateFormat.LONG).format(date) :
                            DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date);
                    // add the date
                    sbDate.append(formatted);

                    item.put("DATETIME", sbDate.toString());
                }
            }
            // in the other lists we show the date
            else if(!listMode.showsMap) {
                // synchronized observation > full date
                if (observation.getIs_server()) {
                    // relative date and formatted time text
                    item.put("DATETIME", relativeDateFormatter.formatRelativeDate() + " " + relativeDateFormatter.formatTime());
                }
                // local observation > relative time string or date string (max 1 week ago)
                else {
                    Context mCon = relativeDateFormatter.context;
                    String dateTimeString = "";
                    // TODAY
                    if (hideTime && DateUtils.isToday(timeStampLong)){
                        dateTimeString = mCon.getString(R.string.home_today);
                    }
                    // only date
                    else if(timeStampLong < (System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7)) {
                        Date date = new Date(timeStampLong);
                        SimpleDateFormat formatter = new SimpleDateFormat();
                        dateTimeString = hideTime ?
                                DateFormat.getDateInstance(DateFormat.LONG).format(date) :
                                DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date);
                    }
                    // date and time
                    else {
                        // relative time string
                        dateTimeString = DateUtils.getRelativeTimeSpanString(timeStampLong).toString();

                        if(!hideTime) {
                            // time string
                            dateTimeString = new StringBuilder(dateTimeString)
                                    .append(", ")
                                    .append(DateUtils.formatDateTime(mCon, timeStampLong, DateUtils.FORMAT_SHOW_TIME))
                                    .toString();
                        }
                    }
                    // show the date text / or time / no time
                    item.put("DATETIME", dateTimeString);
                }
            }
            // in map mode only the time is shown
            else {
                // Map mode shows only the time, and nothing at all when the observation has no
                // time.
                if(observation.getNo_time()){
                    item.put("DATETIME","");
                } else {
                    item.put("DATETIME",", "+ relativeDateFormatter.formatTime());
                }
            }

            // A null or empty place gives an empty string, so no stray comma is shown.
            item.put("PLACE", ((observation.getPlace_name() != null)
                    && (!observation.getPlace_name().equals(""))) ? ", " + observation.getPlace_name().trim() : "");
            // The observer name appears only in list-showing modes and only for a logged-in user.
            item.put("OBSERVER", ((listMode.showsList)
                    && isUserLoggedIn) ? observation.getObserver_name().trim() : "");
            if (observation.getHidden() != null && observation.getHidden() == true) {
                item.put("HIDDEN", true);
            }
            if (observation.getAdmin_hidden() != null && observation.getAdmin_hidden() == true) {
                item.put("ADMIN_HIDDEN", true);
            }
            if (observation.getAdmin_hidden_type() != null && Boolean.TRUE.equals(observation.getAdmin_hidden())) {
                item.put("ADMIN_HIDDEN", true);
            }
            item.put("ADMIN_HIDDEN_TYPE", observation.getAdmin_hidden_type());
            if (observation.getId_form() != "") {
                item.put("ID_FORM", observation.getId_form());
                if (observation.isFull_form()) {
                    item.put("FULL_FORM", true);
                }
            }

            // The comparison unboxes lastSeenInsertDate, so it must be non-null whenever server
            // observations are present. "New" means strictly after that date.
            if(observation.getIs_server() && observation.getInsert_date() > lastSeenInsertDate){
                item.put("IS_NEW", true);
            }

            // Explicit marker of local data //
            item.put("LOCAL_DATA", !observation.getIs_server());

            item.put("PICTURES", observation.getObjectImages());
            // The first observation with pictures triggers the permission check; later ones skip
            // it.
            if (observation.getObjectImages().size() > 0) {
                if (needsPermissionCheck) {
                    storagePermission.checkAndRequest(0);
                    needsPermissionCheck = false;
                }
            }

            // The map is added before grouping, and groupedItems holds the same instance. Later
            // puts such as TYPE_ITEM or PICTURES therefore show in both lists.
            items.add(item);

            //Set latest insert date if not just from local data
            if (observation.getIs_server() && observation.getInsert_date() > latestInsertDate) {
                latestInsertDate = observation.getInsert_date();
            }

            // ++++++ Building groupedItem list ++++++ //

            if(listMode.showsMap) {
                item.put("TYPE_ITEM", true); //Only items

                // Get datetitle and id_specie for each observation
                long specieId = observation.getId_specie();   //SPECIES (key for subitems)
                // The relative date text is the grouping key, so observations with the same text
                // share a header.
                String dateTitle = relativeDateFormatter.formatRelativeDate(); //DATE TITLE (key for headers)

                if (dateTitle != null) { //Check for possible null text
                    // listTitles, listSpecies, groupedItems and dateHeaders are kept parallel:
                    // index i refers to the same date in all four.
                    if (listTitles.contains(dateTitle)) {
                        //Title found

                        // Inserting inside the matching title
                        int index = listTitles.indexOf(dateTitle);

                        if (listSpecies.get(index).contains(specieId)) { //Title found with same species
                            //add the item to the existing list of this species
                            int indexSpecieId = (listSpecies.get(index)).indexOf(specieId);
                            // The header clone at position 0 keeps the data of the first
                            // observation in this group.
                            groupedItems.get(index).get(indexSpecieId).add((HashMap<String, Object>) item);

                        } else {
                            //title found with different species (add new child-leaf)
                            //we add the new id_specie inside -> i need duplicating to fake Header

                            //clone the map for the new item
                            final Map<String, Object> itemHeadClone = new HashMap<>(item);
                            itemHeadClone.put("TYPE_ITEM", false); //Header

                            listSpecies.get(index).add(specieId); //for reference in search

                            ArrayList<HashMap<String, Object>> childList = new ArrayList<>();
                            childList.add((HashMap<String, Object>) itemHeadClone);
                            childList.add((HashMap<String, Object>) item);

                            groupedItems.get(index).add(childList); //We add the insert child to the family

                        }
                    }

                    // After the branch above the title is always present, so this block runs only
                    // for a title seen for the first time.
                    if (!listTitles.contains(dateTitle)) { //Title NOT found

                        //Generate new title
                        listTitles.add(dateTitle); //to keep track of the generated headers (date)
                        //create new species list (array) inside
                        ArrayList<Long> childSpeciesKeys = new ArrayList<>();
                        childSpeciesKeys.add(specieId);
                        listSpecies.add(childSpeciesKeys);

                        //Adding the header date
                        HashMap<String, String> itemHead = new HashMap<>();
                        itemHead.put("DATETITLE", dateTitle);
                        dateHeaders.add(itemHead);


                        //create a fake item to add as child inside header
                        final Map<String, Object> itemHeadClone = new HashMap<>(item); // clone the map and change "type_item"
                        itemHeadClone.put("TYPE_ITEM", false); //Header

                        //create DataList with all subitems
                        ArrayList<HashMap<String, Object>> childList = new ArrayList<>();
                        childList.add((HashMap<String, Object>) itemHeadClone);
                        childList.add((HashMap<String, Object>) item);

                        //Everything to one main lists
                        ArrayList<ArrayList<HashMap<String, Object>>> mainList = new ArrayList<>();
                        mainList.add(childList);

                        //Add the header - "groupItem" ->  "listItems"
                        groupedItems.add(mainList);
                    }
                }
            }

            // Updating linked medias
            if(listMode.equals(DrawerSection.MINE_LOCAL) && !observation.getIs_server()){
                // Update items from db
                QueryBuilder qb = session.getMediaDao().queryBuilder();
                qb.where(MediaDao.Properties.Id_observation.eq(observation.getId()));

                List<Media> mediasList = qb.list();
                if(mediasList != null && mediasList.size() > 0) {
                    ArrayList<Media> pictures = new ArrayList<>(mediasList.size());
                    pictures.addAll(mediasList);
                    // This replaces PICTURES after the item was cloned, so header clones keep the
                    // getObjectImages() value.
                    item.put("PICTURES", pictures);
                }
            }
        } // for loop
    }

    public ArrayList<HashMap<String, String>> getDateHeaders() { return dateHeaders; }

    /**
     * Returns the live lists, not copies. The same holds for getDateHeaders and getItems.
     */
    public ArrayList<ArrayList<ArrayList<HashMap<String, Object>>>> getGroupedItems(){ return groupedItems; }

    /**
     * Returns the greatest insert_date found while iterating on the logs.
     * @return the latest insert_date
     */
    public long getLatestInsertDate() {
        // Stays 0 until buildItems has seen a server observation.
        return latestInsertDate;
    }

    /** Returns the list of items. */
    public ArrayList<Map<String, Object>> getItems() {
        return items;
    }
}
