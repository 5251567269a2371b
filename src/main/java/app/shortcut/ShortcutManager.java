/*
 * Keeps species shortcut groups and their shortcut lists as JSON text in mb_config rows, and also
 * picks and remembers the group last used per protocol or site. Each database method opens a DAO
 * session through DaoSessionHelper and releases it in its finally block, so these calls must not
 * be nested; copyGroup lets createDefaultGroup finish before it opens its own session.
 * renameGroup, copyGroup, addShortcut and deleteGroup can set the preferences_sync flag after
 * writing. syncShortcutsFromPreferences folds JSON held in default SharedPreferences back into the
 * table, and importGroups writes imported data through a DAO the caller supplies.
 */
package app.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.MbConfig;
import ch.drareren.naturalist.dao.MbConfigDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ShortcutGroup;
import ch.drareren.naturalist.util.ObservationUtils;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import logging.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups live in mb_config rows coded shortcut_list_group_<siteId>, holding
 * {"shortcut_groups":[...]}. Each group's shortcuts live in shortcut_list_<groupId>, holding
 * {"shortcuts":[...]}. Flags are stored as the strings "1" and "0". Instances carry a kind.
 */
public class ShortcutManager
{
    /**
     * Fixed for each instance by the constructor; none of the static methods below read it.
     */
    public final int kind;

    /**
     * Scans each site id in list order and reads its shortcut_list_group_<siteId> row. It returns
     * groups whose is_active is "1" and whose protocol_name is absent, empty or one of
     * siteProtocolNames; when onlyEditable is set, editable must also be "1". For example, an
     * entry with protocol_name "X" and siteProtocolNames ["Y"] is skipped, while one with no
     * protocol_name passes. Any exception ends the whole scan, so the caller gets only the groups
     * collected before it.
     */
    public static ArrayList getShortcutGroups(
            List<Long>         list,
            Context         context,
            boolean            onlyEditable,
            List<String>    siteProtocolNames)
    {
        ArrayList listShortcutGroup = new ArrayList<ShortcutGroup>();

        try {
            AbstractDao<MbConfig, Long> dao = DaoSessionHelper.openSession(context, false).getMbConfigDao();
            String                      code;
            MbConfig                    config;

            for (Long siteId : list) {

                code = "shortcut_list_group_" + siteId;

                // A site without a group row adds nothing, and only the first matching row is read
                // at 61.
                List<MbConfig> listConfig = dao.queryRaw("WHERE code = '"+code+"'");

                if (!listConfig.isEmpty()) {
                    config = listConfig.get(0);

                    JSONObject getObj = new JSONObject(config.getJson_value());
                    for (int i = 0; i < getObj.getJSONArray("shortcut_groups").length(); i++) {
                        // A missing protocol_name is kept as "", which the check at 73 treats as
                        // allowed for every protocol.
                        String siteProtocolName = "";
                        if (getObj.getJSONArray("shortcut_groups").getJSONObject(i).has("protocol_name"))
                        {
                            siteProtocolName = getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("protocol_name");
                        }
                        // getString throws when is_active is missing; the catch at 96 then stops
                        // the scan for all remaining sites, not just this entry.
                        boolean isActive = (getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("is_active").equals("1"));
                        boolean protocolNameAllowed = false;

                        if (!siteProtocolName.equals(""))
                        {
                            for (String protocolName : siteProtocolNames) {
                                if (protocolName.equals(siteProtocolName)) {
                                    protocolNameAllowed = true;
                                }
                            }
                        } else {
                            protocolNameAllowed = true;
                        }

                        if (isActive && protocolNameAllowed) {
                            // When onlyEditable is false the editable flag is ignored. Either way,
                            // it is read again at 87 to fill the group.
                            if (onlyEditable == false || (onlyEditable == true && getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("editable").equals("1"))) {
                                String         name     = getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("name");
                                boolean        editable = getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("editable").equals("1");
                                String         id       = getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("id");
                                // The loop's siteId is stored in the group; deleteGroup and
                                // saveLastUsedGroup later use it to build row codes and preference
                                // keys.
                                ShortcutGroup myShortcutGroup = new ShortcutGroup(id, siteProtocolName, name, editable, siteId);
                                listShortcutGroup.add(myShortcutGroup);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so an empty result can mean no groups or a
            // failure.
            AppLog.error("FieldLog", "Error getShortcutGroups:" + e.getMessage());
        } finally {
            DaoSessionHelper.release();
        }

        return listShortcutGroup;
    }

    /**
     * Adds a group to the site-0 row, or revives an inactive entry with the same name. It returns
     * null when an active group already has that name, after a toast and with nothing written, or
     * when any exception occurs. This method does not set the preferences_sync flag.
     */
    public static ShortcutGroup createDefaultGroup(Context context, String groupName)
    {
        // The id is "0_" followed by the current Unix time in seconds. For example, 1700000000123
        // ms gives "0_1700000000", so two groups created within the same second get the same id.
        String         groupId = String.valueOf(0) + "_" + Long.valueOf(System.currentTimeMillis() / 1000).toString();
        ShortcutGroup shortcutGroup = new ShortcutGroup(groupId, "", groupName, true, 0L);
        try {
            AbstractDao<MbConfig, Long> dao = DaoSessionHelper.openSession(context, true).getMbConfigDao();

            List<MbConfig> listConfig = dao.queryRaw("WHERE code = 'shortcut_list_group_0'");
            // On first use the site-0 row is created holding a one-element shortcut_groups array.
            if (listConfig.isEmpty()) {
 
				// create shortcut group
				JSONObject groupObj = groupToJson(shortcutGroup);
				JSONArray  groupArr = new JSONArray();
				groupArr.put(groupObj);
				JSONObject groupArrObj = new JSONObject();
				groupArrObj.put("shortcut_groups", groupArr);

				MbConfig config = new MbConfig();
				config.setCode("shortcut_list_group_0");
				config.setJson_value(groupArrObj.toString());
				config.setIs_deleted(false);
				dao.insert(config);
           } else {
				MbConfig config = listConfig.get(0);
				JSONObject getObj = new JSONObject(config.getJson_value());

				// The name check stops at the first entry with that name. It either revives that
				// entry or returns at 146.
				Boolean    groupAlreadyExists = false;
				for (int i = 0; i < getObj.getJSONArray("shortcut_groups").length(); i++)
                {

					if (getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("name").equals(groupName))
                    {
						if (getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("is_active").equals("0"))
                        {
							groupAlreadyExists = true;
							// The inactive entry is overwritten in place with the new id, name,
							// protocol and editable flag, and is_active becomes "1". The caller
							// gets the new ShortcutGroup, whose id matches the rewritten entry.
							fillGroupJson(getObj.getJSONArray("shortcut_groups").getJSONObject(i), shortcutGroup);
							break;
						}
                        else
                        {
							ObservationUtils.showToast(context, context.getString(R.string.shortcut_group_already_exists));
							// The early return still runs the finally block, so the session is
							// released.
							return null;
						}
					}
				}

				// update json field
				if (groupAlreadyExists) {
					config.setJson_value(getObj.toString());
					// insertOrReplace writes the loaded row back under its existing key, replacing
					// its JSON.
					dao.insertOrReplace(config);
				} else {
				    JSONObject groupObj = groupToJson(shortcutGroup);
					getObj.getJSONArray("shortcut_groups").put(groupObj);
					config.setJson_value(getObj.toString());
					dao.insertOrReplace(config);
				}
			}
        } catch (Exception e) {
            AppLog.error("FieldLog", "Error createDefaultShortcutGroup:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
            return null;
        } finally {
            DaoSessionHelper.release();
        }

        return shortcutGroup;
    }

    /**
     * Works only on the site-0 group row. It first rejects the rename with a toast and null if any
     * active entry already has groupName; this includes the group's own current name. Inactive
     * entries with that name do not block it. Then every entry whose id equals the group's id gets
     * the new name, and the sync flag is set. A missing site-0 row makes get(0) throw, which the
     * catch turns into a null result.
     */
    public static ShortcutGroup renameGroup(final ShortcutGroup shortcutGroup, final AppCompatActivity context, String groupName, SharedPreferences preferences)
    {
        try {
            AbstractDao<MbConfig, Long> dao = DaoSessionHelper.openSession(context, true).getMbConfigDao();

            List<MbConfig> listConfig = dao.queryRaw("WHERE code = 'shortcut_list_group_0'");

            MbConfig config = listConfig.get(0);
            JSONObject getObj = new JSONObject(config.getJson_value());
            for (int i = 0; i < getObj.getJSONArray("shortcut_groups").length(); i++)
            {
                if (getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("name").equals(groupName))
                {
                    if (getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("is_active").equals("1"))
                    {
                        ObservationUtils.showToast(context, context.getString(R.string.shortcut_group_already_exists));
                        return null;
                    }
                }
            }

            // modify group name
            for (int i = 0; i < getObj.getJSONArray("shortcut_groups").length(); i++)
            {
                if (getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("id").equals(shortcutGroup.id))
                {
                    // The caller's object is changed here, before the write at 204. A later
                    // failure returns null, but the object keeps the new name.
                    shortcutGroup.name = groupName;
                    getObj.getJSONArray("shortcut_groups").getJSONObject(i).put("name", groupName);
                }
            }
            config.setJson_value(getObj.toString());
            dao.insertOrReplace(config);
            // The flag is set only after the row has been written.
            markPreferencesSync(preferences);
        } catch (Exception e) {
            AppLog.error("FieldLog", "Error renameGroup:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
            return null;
        } finally {
            DaoSessionHelper.release();
        }

        return shortcutGroup;
    }

    /**
     * createDefaultGroup opens and releases its own session, so it has to finish before this
     * method opens one. The source list JSON is copied unchanged under the new id. If the source
     * has no list, the new group stays empty and no sync flag is set. A failure while copying is
     * logged, and the new group is still returned.
     */
    public static ShortcutGroup copyGroup(final ShortcutGroup shortcutGroupSrc, final FragmentActivity context, String groupName, SharedPreferences preferences)
    {
        ShortcutGroup shortcutGroupDest = createDefaultGroup(context, groupName);

        if (shortcutGroupDest == null) {
            return null;
        }

        try {
            AbstractDao<MbConfig, Long> dao = DaoSessionHelper.openSession(context, true).getMbConfigDao();

            // The source list is looked up with a bound parameter under shortcut_list_<source id>.
            List<MbConfig> listConfig = dao.queryRaw("WHERE code = ?", "shortcut_list_"+shortcutGroupSrc.id);
            if (!listConfig.isEmpty()) {
                MbConfig configGroupSrc = listConfig.get(0);

                MbConfig config = new MbConfig();
                // The new group's id has the form "0_<seconds>", so this code fits the
                // shortcut_list_0_% pattern that syncShortcutsFromPreferences rebuilds.
                config.setCode("shortcut_list_"+shortcutGroupDest.id);
                config.setJson_value(configGroupSrc.getJson_value());
                config.setIs_deleted(false);
                dao.insert(config);
                markPreferencesSync(preferences);
            }
        } catch (Exception e) {
            AppLog.error("FieldLog", "Error copySaveGroup:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

        return shortcutGroupDest;

    }

    /**
     * Adds or updates one shortcut in shortcut_list_<groupId>. The first case applies when no list
     * row exists: a row is created holding just this shortcut. The second case is an entry that
     * already has the same shortcut text: if it is for the same species it is reactivated and
     * recolored, and otherwise a toast is shown and false is returned with nothing written. The
     * third case is an entry for the same species under other text: it gets the new text.
     * Otherwise a new entry is appended. For example, color "#FF0000" with specieCode 42 is stored
     * as "FF0000" and "42".
     */
    public static boolean addShortcut(Context context, String shortcut, String groupId, String color, long specieCode, SharedPreferences preferences)
    {
        boolean isSaved = true;

        // remove #
        String color_substituted = color.replaceAll("#", "");

        try {
            AbstractDao<MbConfig, Long> dao = DaoSessionHelper.openSession(context, true).getMbConfigDao();

            // find all shortcut group if exist
            String                      code     = "shortcut_list_" + groupId;
            List<MbConfig> listConfig = dao.queryRaw("WHERE code = ?", code);
            MbConfig       config;

            // if shortcuts are empty create a new obj
            Boolean shortcutAlreadyExists = false;
            Boolean specieAlreadyExists   = false;
            JSONObject getObj = null;

            if (listConfig.size() <= 0) {
                JSONObject object = new JSONObject();
                object.put("id_species", String.valueOf(specieCode));
                object.put("shortcut", shortcut);
                object.put("is_active", "1");
                object.put("color", color_substituted);
                // New entries store order as the number 0. importGroups stores the order string
                // read from the import data.
                object.put("order", 0);

                JSONArray  arr    = new JSONArray();
                arr.put(object);
                JSONObject objArr = new JSONObject();
                objArr.put("shortcuts", arr);

                config = new MbConfig();
                config.setCode(code);
                config.setJson_value(objArr.toString());
                config.setIs_deleted(false);
                dao.insert(config);
                markPreferencesSync(preferences);
                // The early return skips the later branches, and finally still releases the
                // session.
                return isSaved = true;
            }
            else
            {
                // if shortcuts exist
                config = listConfig.get(0);
                String json_value = config.getJson_value();
                getObj = new JSONObject(json_value);

                for (int i = 0; i < getObj.getJSONArray("shortcuts").length(); i++)
                {
                    // The text match uses equals, so it is case-sensitive. The break at 318 stops
                    // at the first entry with that text.
                    if (getObj.getJSONArray("shortcuts").getJSONObject(i).getString("shortcut").equals(shortcut))
                    {
                        shortcutAlreadyExists = true;
                        if (getObj.getJSONArray("shortcuts").getJSONObject(i).getString("id_species").equals(String.valueOf(specieCode)))
                        {
                            specieAlreadyExists = true;
                            getObj.getJSONArray("shortcuts").getJSONObject(i).put("is_active", "1");
                            getObj.getJSONArray("shortcuts").getJSONObject(i).put("color", color_substituted);
                        } else {
                            ObservationUtils.showToast(context, context.getString(R.string.shortcut_already_exists));
                            // A text already used by another species is refused, and the existing
                            // entry is left unchanged.
                            return isSaved = false;
                        }
                        break;
                    }
                }
            }

            // update json field
            if (shortcutAlreadyExists && specieAlreadyExists) {
                config.setJson_value(getObj.toString());
                dao.insertOrReplace(config);
                markPreferencesSync(preferences);
            }

            // getObj is set here, because the branch with no list row has already returned.
            if (!shortcutAlreadyExists) {
                boolean found = false;
                for (int i = 0; i < getObj.getJSONArray("shortcuts").length(); i++)
                {
                    // The species is compared as text, so specieCode 42 matches the stored "42".
                    if (getObj.getJSONArray("shortcuts").getJSONObject(i).getString("id_species").equals(String.valueOf(specieCode))) {
                        getObj.getJSONArray("shortcuts").getJSONObject(i).put("shortcut", shortcut);
                        getObj.getJSONArray("shortcuts").getJSONObject(i).put("is_active", "1");
                        getObj.getJSONArray("shortcuts").getJSONObject(i).put("color", color_substituted);
                        found = true;
                        break;
                    }
                }

                // Without a match on text or species, the shortcut is appended to the end of the
                // array.
                if (!found) {
                    JSONObject object = new JSONObject();
                    object.put("id_species", String.valueOf(specieCode));
                    object.put("shortcut", shortcut);
                    object.put("is_active", "1");
                    object.put("color", color_substituted);
                    object.put("order", 0);
                    getObj.getJSONArray("shortcuts").put(object);
                }

                config.setJson_value(getObj.toString());
                dao.insertOrReplace(config);
                markPreferencesSync(preferences);
            }
        } catch (Exception e) {
            AppLog.error("FieldLog", "Error creating shortcut:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
            // Any failure, including malformed stored JSON, makes the method return false.
            isSaved = false;
        } finally {
            DaoSessionHelper.release();
        }

        return isSaved;
    }

    /**
     * Removes the group's shortcut list row, then sets is_active "0" on its entry in
     * shortcut_list_group_<siteId>. The entry itself stays, which lets createDefaultGroup revive a
     * group of the same name.
     */
    public static void deleteGroup(final Activity context, final ShortcutGroup shortcutGroup, SharedPreferences preferences)
    {
        try {
            AbstractDao<MbConfig, Long> dao = DaoSessionHelper.openSession(context, true).getMbConfigDao();
            String                      code;
            MbConfig                    config;

            // delete shortcut in mb_config for each group
            code = "shortcut_list_" + shortcutGroup.id;

            // The shortcut list row is deleted outright, so the group's shortcuts cannot be
            // restored later.
            List<MbConfig> listConfig = dao.queryRaw("WHERE code = ?", code);

            if (!listConfig.isEmpty()) {
                config = listConfig.get(0);

                dao.delete(config);
            }

            // update is_active to 0 for group in mb_config
            code = "shortcut_list_group_" + shortcutGroup.siteId;

            listConfig = dao.queryRaw("WHERE code = '"+code+"'");

            if (!listConfig.isEmpty()) {
                config = listConfig.get(0);
                JSONObject getObj = new JSONObject(config.getJson_value());
                for (int i = 0; i < getObj.getJSONArray("shortcut_groups").length(); i++)
                {
                    // Every entry carrying this id is flagged, not just the first one.
                    if (getObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("id").equals(shortcutGroup.id))
                    {
                        getObj.getJSONArray("shortcut_groups").getJSONObject(i).put("is_active", "0");
                    }
                }

                config.setJson_value(getObj.toString());
                dao.insertOrReplace(config);
				markPreferencesSync(preferences);
            }
            // This is reached whether or not the group row existed, so the flag is set even when
            // only the list row was removed.
            markPreferencesSync(preferences);
        } catch (Exception e) {
            AppLog.error("FieldLog", "Error deleteGroup:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Merges shortcut data kept in default SharedPreferences into mb_config. Group entries from
     * preferences replace database entries with the same id, and unknown ones are appended. For
     * each merged group, a list from preferences beats the database list. The merged group row is
     * written first. Then, in one transaction, every shortcut_list_0_% row is flagged deleted,
     * each merged list is upserted with the flag cleared, and rows still flagged are deleted. So
     * site-0 lists that belong to no merged group disappear.
     */
    public static void syncShortcutsFromPreferences(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String    code;
        MbConfig  config;
        String    configObject                   = "";
        JSONObject shortcut_list_group_json_obj   = new JSONObject();
        JSONObject shortcut_list_group_db_obj     = new JSONObject();
        JSONObject shortcut_list_group_merge_obj  = new JSONObject();
        JSONObject shortcut_list_json_obj         = new JSONObject();
        JSONObject shortcut_list_db_obj           = new JSONObject();
        JSONObject shortcut_list_merge_obj        = new JSONObject();

        // group
        code = "shortcut_list_group_0";

        // An empty string stands for no stored group JSON, and the method then returns without
        // touching the database.
        configObject = sharedPref.getString(code, "");

        if (configObject.equals("")) {
            return;
        }

        try {
            config = new MbConfig();
            shortcut_list_group_json_obj = new JSONObject(configObject);

            AbstractDao<MbConfig, Long> dao     = DaoSessionHelper.openSession(context, true).getMbConfigDao();
            // Without a database row, the database object stays an empty JSONObject.
            // mergeShortcutGroupJson then uses the preference groups alone.
            List<MbConfig> listConfig = dao.queryRaw("WHERE code = '"+code+"'");
            if (!listConfig.isEmpty()) {
                config = listConfig.get(0);
                shortcut_list_group_db_obj = new JSONObject(config.getJson_value());
            }
            // If the merge fails it returns an empty object. getJSONArray at 460 then throws, the
            // outer catch handles it, and nothing is written.
            shortcut_list_group_merge_obj = mergeShortcutGroupJson(shortcut_list_group_json_obj, shortcut_list_group_db_obj);

            AppLog.debug("FieldLog", "shortcut_list_group_json_obj:" + shortcut_list_group_json_obj);
            AppLog.debug("FieldLog", "shortcut_list_group_db_obj:" + shortcut_list_group_db_obj);
            AppLog.debug("FieldLog", "shortcut_list_group_merge_obj (merged):" + shortcut_list_group_merge_obj);

            // shortcut shortcut_list_X_X
            JSONArray shortcut_groups = shortcut_list_group_merge_obj.getJSONArray("shortcut_groups");
            // One "?" placeholder is added per group, joined by commas. Three groups give "?,?,?",
            // with group_code_args holding the three codes in the same order.
            StringBuilder group_codes = new StringBuilder();
            List<String> group_code_args = new ArrayList<>();
            int groups_list_length = shortcut_groups.length();
            for (int i=0; i < groups_list_length; ++i) {
                code = "shortcut_list_" + shortcut_groups.getJSONObject(i).getString("id");
                group_codes.append("?");
                group_code_args.add(code);
                if (i < groups_list_length - 1) {
                    group_codes.append(",");
                }
                // Only lists present in preferences are added. Groups without one fall back to
                // their database list in mergeShortcutJson.
                configObject = sharedPref.getString(code, "");
                if (!configObject.equals("")) {
                    shortcut_list_json_obj.put(code, new JSONObject(configObject));
                }
            }

            List<MbConfig> listShortcutConfig = dao.queryRaw("WHERE code IN (" + group_codes + ")", group_code_args.toArray(new String[0]));

            if (!listShortcutConfig.isEmpty()) {
                for (MbConfig dbConfig : listShortcutConfig) {
                    JSONObject jsonObject = new JSONObject(dbConfig.getJson_value());
                    shortcut_list_db_obj.put(dbConfig.getCode(), jsonObject);
                }
            }

            shortcut_list_merge_obj = mergeShortcutJson(shortcut_list_group_merge_obj, shortcut_list_json_obj, shortcut_list_db_obj);

            AppLog.debug("FieldLog", "shortcut_list_json_obj: " + shortcut_list_json_obj);
            AppLog.debug("FieldLog", "shortcut_list_db_obj: " +  shortcut_list_db_obj);
            AppLog.debug("FieldLog", "shortcut_list_merge_obj (merged):" + shortcut_list_merge_obj);

            // save
            try {

                // config is either the fresh MbConfig from 444 or the loaded row. Insert is used
                // for the first and insertOrReplace for the second.
                if (listConfig.isEmpty()) {
                    config.setCode("shortcut_list_group_0");
                    config.setJson_value(shortcut_list_group_merge_obj.toString());
                    config.setIs_deleted(false);
                    dao.insert(config);
                } else {
                    config.setJson_value(shortcut_list_group_merge_obj.toString());
                    config.setIs_deleted(false);
                    dao.insertOrReplace(config);
                }

                // mark all shortcut lists rows (shortcut_list_0_x) as deleted before inserting merged data
                DaoSessionHelper.database.beginTransaction();
                // In LIKE each '_' matches any one character. The literal '0' after
                // "shortcut_list_" excludes shortcut_list_group_* rows, because 'g' stands at that
                // position.
                DaoSessionHelper.database.execSQL("UPDATE mb_config SET IS_DELETED = 1 WHERE code LIKE 'shortcut_list_0_%'");

                JSONArray keysArray = shortcut_list_merge_obj.names();
                if (keysArray != null) {
                    for (int i = 0; i < keysArray.length(); i++) {
                        String myKey = keysArray.getString(i);
                        JSONObject json_value = shortcut_list_merge_obj.getJSONObject(myKey);
                        // MAX makes the SELECT an aggregate, so it yields exactly one row even
                        // when the outer WHERE filters out every row. When a row with this code
                        // exists, COALESCE takes its _id: an existing _id 7 means row 7 is
                        // replaced with IS_DELETED 0. When none exists, the new id is MAX(_id)+1,
                        // so a largest _id of 12 gives 13.
                        DaoSessionHelper.database.execSQL("INSERT OR REPLACE INTO mb_config (_id, code, JSON_VALUE, IS_DELETED) SELECT COALESCE((SELECT _id FROM mb_config WHERE code LIKE ?), MAX(_id) + 1), ?, ?, 0 FROM mb_config WHERE NOT EXISTS (SELECT _id FROM mb_config WHERE code LIKE ?)",
                                new Object[] {myKey, myKey, json_value.toString(), myKey});
                    }
                }

                // delete rows not replaced by merged data
                DaoSessionHelper.database.execSQL("DELETE FROM mb_config WHERE IS_DELETED = 1");
                // Without this call, endTransaction at 528 rolls back the flagging, the upserts
                // and the delete together. The group row written above is not part of the
                // transaction.
                DaoSessionHelper.database.setTransactionSuccessful();

            } catch (IllegalStateException e) {
                AppLog.error("FieldLog", "Error mergeShortcuts update table mb_config:" + e.getMessage());
                ObservationUtils.logger.recordException(e);
            } finally {
                DaoSessionHelper.database.endTransaction();
            }
        } catch (JSONException e) {
            AppLog.error("FieldLog", "Error mergeShortcuts:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    // merge json shortcut_list_group_X
    public static JSONObject mergeShortcutGroupJson(JSONObject object1, JSONObject object2)
    {
        // object1 holds the groups from preferences and object2 the database groups. When both
        // exist, each preference entry replaces the database entry with the same id or is
        // appended, and database-only entries stay. For example, database [a, b] and preferences
        // [b', c] give [a, b', c].
        try {
            JSONArray array_json      = object1.getJSONArray("shortcut_groups");
            int       array_json_size = array_json.length();
            JSONArray array_db;
            // if new install, not exists in db
            if (object2.length() == 0) {
                // An empty database object counts as a new install, so the preference array is
                // taken unchanged.
                array_db = object1.getJSONArray("shortcut_groups");
            }
            // else, exists in db
            else {
                array_db = object2.getJSONArray("shortcut_groups");
                for (int i = 0; i < array_json_size; i++) {
                    JSONObject cur      = array_json.getJSONObject(i);
                    String     cur_id   = cur.getString("id");
                    int        found_id = 0;
                    int        db_json_size_loop = array_db.length();
                    for (int t = 0; t < db_json_size_loop; t++) {
                        if (array_db.getJSONObject(t).getString("id").equals(cur_id)) {
                            found_id = 1;
                            array_db.put(t, cur);
                            break;
                        }
                    }
                    if (found_id == 0) {
                        array_db.put(cur);
                    }
                }
            }

            // The result is rebuilt from the array's JSON text, wrapped under shortcut_groups.
            return new JSONObject("{\"shortcut_groups\":" + array_db + "}");

        } catch (JSONException e) {
            AppLog.error("FieldLog", "Error mergeShortcutGroups:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
            // A missing shortcut_groups key or an entry without id ends here with an empty object.
            // Callers that then read shortcut_groups will throw.
            return new JSONObject();
        }
    }

    // merge json shortcut_list_X-X
    public static JSONObject mergeShortcutJson(JSONObject json_group, JSONObject json1, JSONObject json2)
    {
        try {

            JSONArray shortcut_groups = json_group.getJSONArray("shortcut_groups");
            int group_list_size = shortcut_groups.length();
            JSONObject new_json = new JSONObject();

			for (int i = 0; i < group_list_size; i++) {
                String code = "shortcut_list_" + shortcut_groups.getJSONObject(i).getString("id");
                boolean existInDb = json2.has(code);
                if (json1.has(code)) {
                    new_json.put(code, json1.getJSONObject(code));
                } else if (existInDb) {
                    new_json.put(code, json2.getJSONObject(code));
                }
            }
            return new_json;
		} catch (JSONException e) {
			AppLog.error("FieldLog", "Error mergeShortcut:" + e.getMessage());
            ObservationUtils.logger.recordException(e);
            return new JSONObject();
		}
    }

    /**
     * Picks a default group from a list that must hold ShortcutGroup items; an empty list gives
     * null. With a protocol it tries, in order: the id saved under
     * pref_last_shortcut_group_used_<protocol>, then the first group with that protocol, then the
     * id saved under pref_last_shortcut_group_used_0, then the first group. Without a protocol it
     * tries the _0 key, then the first site-0 group with no protocol, then the first group.
     * protocolName must not be null.
     */
    public static ShortcutGroup findLastUsedGroup(SharedPreferences sharedPref, ArrayList shortcutGroups, String protocolName)
    {
        ShortcutGroup lastShortcutGroup = null;
        boolean foundPreviousGroup = false;

        if (shortcutGroups.size() > 0) {
            // if protocol specified
            if (!protocolName.equals("")) {
                // The empty default matches no group unless some group has an empty id.
                String lastProtocolShortcutGroup = sharedPref.getString("pref_last_shortcut_group_used_"+protocolName, "");
                for (ShortcutGroup shortcutGroup : (ArrayList<ShortcutGroup>)shortcutGroups) {
                    if (shortcutGroup.id.equals(lastProtocolShortcutGroup)) {
                        lastShortcutGroup = shortcutGroup;
                        foundPreviousGroup = true;
                        break;
                    }
                }

                // select first group with same protocol
                if (!foundPreviousGroup) {
                    for (ShortcutGroup shortcutGroup : (ArrayList<ShortcutGroup>)shortcutGroups) {
                        if (shortcutGroup.protocolName.equals(protocolName)) {
                            lastShortcutGroup = shortcutGroup;
                            foundPreviousGroup = true;
                            break;
                        }
                    }
                }
                // select last group used with empty group protocol
                if (!foundPreviousGroup) {
                    String lastShortcutGroupUsed = sharedPref.getString("pref_last_shortcut_group_used_0", "");
                    for (ShortcutGroup shortcutGroup : (ArrayList<ShortcutGroup>)shortcutGroups) {
                        if (shortcutGroup.id.equals(lastShortcutGroupUsed)) {
                            lastShortcutGroup = shortcutGroup;
                            foundPreviousGroup = true;
                            break;
                        }
                    }
                }

                if (!foundPreviousGroup) {
                    lastShortcutGroup = (ShortcutGroup) shortcutGroups.get(0);
                }

            // if protocol is empty
            } else {
                String lastShortcutGroupUsed = sharedPref.getString("pref_last_shortcut_group_used_0", "");
                for (ShortcutGroup shortcutGroup : (ArrayList<ShortcutGroup>)shortcutGroups) {
                    if (shortcutGroup.id.equals(lastShortcutGroupUsed)) {
                        lastShortcutGroup = shortcutGroup;
                        foundPreviousGroup = true;
                        break;
                    }
                }

                if (!foundPreviousGroup) {
                    for (ShortcutGroup shortcutGroup : (ArrayList<ShortcutGroup>)shortcutGroups) {
                        // Both tests are needed: a group with no protocol but a non-zero siteId
                        // comes from another site's row.
                        if (shortcutGroup.protocolName.equals("") && shortcutGroup.siteId == 0) {
                            lastShortcutGroup = shortcutGroup;
                            foundPreviousGroup = true;
                            break;
                        }
                    }
                }

                if (!foundPreviousGroup) {
                    lastShortcutGroup = (ShortcutGroup) shortcutGroups.get(0);
                }
            }
        }
        return lastShortcutGroup;
    }

    /**
     * Writes the keys that findLastUsedGroup reads. A group without a protocol is saved under its
     * site id; for site 0 the key is pref_last_shortcut_group_used_0. It is also saved under
     * specificProtocolName when one is given. A group with a protocol is saved only under that
     * protocol. apply() writes in the background, so the value may not yet be on disk when this
     * method returns.
     */
    public static void saveLastUsedGroup(ShortcutGroup shortcutGroupSelected, SharedPreferences sharedPref, String specificProtocolName)
    {
        if (shortcutGroupSelected.protocolName.equals("")) {
            SharedPreferences.Editor editor2 = sharedPref.edit();
            // save group used for the site
            editor2.putString("pref_last_shortcut_group_used_" + shortcutGroupSelected.siteId, shortcutGroupSelected.id);
            // save group used for specified protocol name
            if (specificProtocolName != null && !specificProtocolName.equals("")) {
                editor2.putString("pref_last_shortcut_group_used_" + specificProtocolName, shortcutGroupSelected.id);
            }
            editor2.apply();
        } else {
            SharedPreferences.Editor editor2 = sharedPref.edit();
            editor2.putString("pref_last_shortcut_group_used_" + shortcutGroupSelected.protocolName, shortcutGroupSelected.id);
            editor2.apply();
        }
    }

    public static void markPreferencesSync(SharedPreferences sharedPref)
    {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("preferences_sync", 1);
        // commit() writes synchronously, so the flag is on disk before the caller goes on; its
        // boolean result is not checked.
        editor.commit();
    }

    /**
     * Readers compare flags with equals("1"), hence the string values. is_active is always set to
     * "1", which is what revives a group in createDefaultGroup. A null protocolName is stored as
     * the text "null".
     */
    public static void fillGroupJson(final JSONObject object, final ShortcutGroup shortcutGroup) throws JSONException
    {
        object.put("name", shortcutGroup.name);
        object.put("protocol_name", "" + shortcutGroup.protocolName);
        object.put("editable", shortcutGroup.editable ? "1" : "0");
        object.put("id", shortcutGroup.id);
        object.put("is_active", "1");
    }

    /**
     * Returns a new object filled by fillGroupJson, so the same defaults apply, with is_active set
     * to "1".
     */
    public static JSONObject groupToJson(final ShortcutGroup shortcutGroup) throws JSONException
    {
        JSONObject object = new JSONObject();
        fillGroupJson(object, shortcutGroup);
        return object;
    }

    /**
     * Replaces the group row of siteId, keeping only existing entries whose editable is "1" and
     * appending each imported group as editable "0" and active. Then it rewrites, from scratch,
     * the list row of every imported group with the shortcuts whose id_group matches. It uses the
     * caller's DAO, opens no session, sets no sync flag and passes JSONException on to the caller.
     * A name comes from name, then name_<preferredLanguage>, then name_<english>, then
     * name_english; if none exist, the entry has no name.
     */
    public static void importGroups(Context context, MbConfigDao mbConfigDao, JSONArray importGroups, String siteId, String preferredLanguage, String english, JSONArray importShortcuts) throws JSONException
    {

        // enregistrement des données
        // 1. groupes
        //    a. enregistre les groupes non éditable
        //    b. conserve les groupes editable
        // 3. génère une liste de groupes
        // 4. pour chaque groupe
        //    a. enregistre la liste de shortcuts


        // 1. groupes
        //    a. enregistre les groupes non éditable
        //    b. conserve les groupes editable
        String                      code = "shortcut_list_group_"+siteId;
        // The code is bound as a parameter, and only the first matching row is reused.
        List<MbConfig> listMbConfigForGroups = mbConfigDao.queryRaw("WHERE code = ?", code);
        JSONArray                   shortcutGroups = new JSONArray();
        JSONObject                  shortcutGroupsObj;
        MbConfig                    mbConfigForGroups = new MbConfig();

        if (!listMbConfigForGroups.isEmpty())
        {
            mbConfigForGroups = listMbConfigForGroups.get(0);
            String json_value = mbConfigForGroups.getJson_value();
            shortcutGroupsObj = new JSONObject(json_value);
            for (int i = 0; i < shortcutGroupsObj.getJSONArray("shortcut_groups").length(); i++) {
                // Non-editable entries, earlier imports included, are dropped here, so
                // re-importing replaces them rather than adding duplicates. An entry without
                // editable throws.
                if (shortcutGroupsObj.getJSONArray("shortcut_groups").getJSONObject(i).getString("editable").equals("1"))
                {
                    shortcutGroups.put(shortcutGroupsObj.getJSONArray("shortcut_groups").getJSONObject(i));
                }
            }
        }

		// 3. génère une liste de groupes
        ArrayList importGroupsList = new ArrayList();
        for (int i = 0; i < importGroups.length(); i++) {


            JSONObject shortcutGroup = new JSONObject();

            // Unlike the shortcut text below, a present but empty name is accepted as it is.
            if (importGroups.getJSONObject(i).has("name"))
            {
                shortcutGroup.put("name", importGroups.getJSONObject(i).getString("name"));
            } else {
                if (importGroups.getJSONObject(i).has("name_"+preferredLanguage))
                {
                    shortcutGroup.put("name", importGroups.getJSONObject(i).getString("name_"+preferredLanguage));
                }
                else {
                    if (importGroups.getJSONObject(i).has("name_"+english))
                    {
                        shortcutGroup.put("name", importGroups.getJSONObject(i).getString("name_"+english));
                    } else if (importGroups.getJSONObject(i).has("name_english"))
                    {
                        shortcutGroup.put("name", importGroups.getJSONObject(i).getString("name_english"));
                    }
                }
            }
            shortcutGroup.put("protocol_name", importGroups.getJSONObject(i).has("protocol_name")?importGroups.getJSONObject(i).getString("protocol_name"):"");
            // The stored id gets the site as a prefix. siteId "3" and import id "12" give "3_12",
            // and that list is written at 806 as shortcut_list_3_12.
            shortcutGroup.put("id", siteId+"_"+importGroups.getJSONObject(i).getString("id"));
            // The raw import id is kept because shortcuts refer to their group by that id in
            // id_group.
            importGroupsList.add(importGroups.getJSONObject(i).getString("id"));
            shortcutGroup.put("editable", "0");
            shortcutGroup.put("is_active", "1");
            shortcutGroups.put(shortcutGroup);
        }

        shortcutGroupsObj = new JSONObject();
        shortcutGroupsObj.put("shortcut_groups", shortcutGroups);

        if (listMbConfigForGroups.isEmpty()) {
            mbConfigForGroups.setCode(code);
            mbConfigForGroups.setJson_value(shortcutGroupsObj.toString());
            mbConfigForGroups.setIs_deleted(false);
            // A group row is created when the site had none; otherwise the loaded row is replaced
            // under its key.
            mbConfigDao.insert(mbConfigForGroups);
        } else {
            mbConfigForGroups.setJson_value(shortcutGroupsObj.toString());
            mbConfigDao.insertOrReplace(mbConfigForGroups);
        }

        // 4. pour chaque groupe
        //    a. enregistre la liste de shortcuts
        for (String groupId : ((ArrayList<String>)importGroupsList)) {
            code = "shortcut_list_" + siteId + "_" + groupId;

            List<MbConfig> listMbConfigShortcutsForGroup = mbConfigDao.queryRaw("WHERE code = ?", code);
            JSONArray shortcutList = new JSONArray();
            JSONObject shortcutListObj;
            MbConfig mbConfigForShortcutList = new MbConfig();

            // Reusing the loaded row keeps its key for insertOrReplace at 871. Its previous
            // shortcuts are discarded, not merged.
            if (!listMbConfigShortcutsForGroup.isEmpty()) {
                mbConfigForShortcutList = listMbConfigShortcutsForGroup.get(0);
            }

            for (int i = 0; i < importShortcuts.length(); i++) {

                // Every import shortcut must carry id_group, or getString throws and aborts the
                // import. Shortcuts naming no imported group are never written.
                if (importShortcuts.getJSONObject(i).getString("id_group").equals(groupId))
                {
                    JSONObject shortcut = new JSONObject();
                    String idSpecies = importShortcuts.getJSONObject(i).getString("id_species");
                    shortcut.put("id_species",idSpecies);
                    shortcut.put("id_group", importShortcuts.getJSONObject(i).getString("id_group"));
                    shortcut.put("color", importShortcuts.getJSONObject(i).getString("color"));
                    // order is copied as a string from the import data.
                    shortcut.put("order", importShortcuts.getJSONObject(i).getString("order"));


                    // Each fallback level needs the key present and non-empty before it is used.
                    // Only when all four fail is the text taken from getSpecieShortcut for the
                    // species.
                    if (importShortcuts.getJSONObject(i).has("shortcut")
                            && !importShortcuts.getJSONObject(i).getString("shortcut").equals(""))
                    {
                        shortcut.put("shortcut", importShortcuts.getJSONObject(i).getString("shortcut"));
                    } else {
                        if (importShortcuts.getJSONObject(i).has("shortcut_" + preferredLanguage)
                                && !importShortcuts.getJSONObject(i).getString("shortcut_" + preferredLanguage).equals(""))
                        {
                            shortcut.put("shortcut", importShortcuts.getJSONObject(i).getString("shortcut_" + preferredLanguage));
                        } else {
                            if (importShortcuts.getJSONObject(i).has("shortcut_" + english)
                                    && !importShortcuts.getJSONObject(i).getString("shortcut_" + english).equals(""))
                            {
                                shortcut.put("shortcut", importShortcuts.getJSONObject(i).getString("shortcut_" + english));
                            } else {
                                if (importShortcuts.getJSONObject(i).has("shortcut_english")
                                        && !importShortcuts.getJSONObject(i).getString("shortcut_english").equals(""))
                                {
                                    shortcut.put("shortcut", importShortcuts.getJSONObject(i).getString("shortcut_english"));
                                } else {
                                    // id_species must parse as a long here; otherwise
                                    // NumberFormatException, not JSONException, reaches the
                                    // caller.
                                    shortcut.put("shortcut", ObservationUtils.getSpecieShortcut(context, Long.parseLong(idSpecies)).get("shortcut"));
                                }
                            }
                        }
                    }


                    // Imported shortcuts are always active, whatever the import data says.
                    shortcut.put("is_active", "1");
                    shortcutList.put(shortcut);
                }
            }

            shortcutListObj = new JSONObject();
            shortcutListObj.put("shortcuts", shortcutList);

            if (listMbConfigShortcutsForGroup.isEmpty()) {
                mbConfigForShortcutList.setCode(code);
                mbConfigForShortcutList.setJson_value(shortcutListObj.toString());
                mbConfigForShortcutList.setIs_deleted(false);
                mbConfigDao.insert(mbConfigForShortcutList);
            } else {
                mbConfigForShortcutList.setJson_value(shortcutListObj.toString());
                mbConfigDao.insertOrReplace(mbConfigForShortcutList);
            }
        }
    }

    /**
     * Only stores the value in kind; all other behavior here is static.
     */
    public ShortcutManager(int i) {
        this.kind = i;
    }
}
