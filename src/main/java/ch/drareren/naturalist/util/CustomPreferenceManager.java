/*
 * Copies app settings out of SharedPreferences into a plain map and writes such a map back.
 * readAll keeps entries whose keys contain "preference_key" and turns strings holding a brace into
 * parsed maps. It then adds shortcut lists read from MbConfig rows through DaoSessionHelper.
 * writeAll queues removal of every existing "preference_key" entry before queuing the given
 * values, so those keys are replaced rather than merged.
 */
package ch.drareren.naturalist.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.drareren.naturalist.dao.MbConfig;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import reporting.ErrorReporter;

public final class CustomPreferenceManager {

    public final ErrorReporter logger = ErrorReporter.getInstance();

    public final SharedPreferences preferences; // done in the constructor
    public final Context context;
	public CustomPreferenceManager(final Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    /**
     * A JSON parse failure is logged and drops only that key. A database failure ends the shortcut
     * part but keeps the preferences already collected.
     */
    public final HashMap readAll() {
        final ObjectMapper objectMapper = new ObjectMapper();

        final Map<String, ?> readPrefs = preferences.getAll();
        final HashMap writePrefs = new HashMap<String, Object>();
        for (Map.Entry<String, ?> entry : readPrefs.entrySet()) {
            final String key = entry.getKey();
            if (key.contains("preference_key")) {
	            if (!key.equals("preference_key_species_shortcuts")) {
		            if (entry.getValue() instanceof String) {
			            final String strValue = (String) entry.getValue();
			            // For example {"a":1} becomes a map with a -> 1, while a plain string such
			            // as say "hi" gets a backslash before each double quote.
			            if (strValue.contains("{")) {
				            try {
					            writePrefs.put(key, objectMapper.readValue(strValue, new TypeReference<HashMap<String, Object>>() {
					            }));
				            } catch (Exception e) {
					            logger.logException(e);
				            }
			            } else {
				            writePrefs.put(key, strValue.replace("\"", "\\\""));
			            }
		            } else {
			            writePrefs.put(key, entry.getValue());
		            }
	            }
            }
        }
	    // SHORTCUTS
	    try {
		    // Opened read-only; the release in the finally block balances this open so the shared
		    // database can close.
		    final AbstractDao mbConfigDao = DaoSessionHelper.openSession(context, false).getMbConfigDao();

			// Row "shortcut_list_group_0" lists groups in its "shortcut_groups" array, and each
			// entry's id names another row, so id 7 gives "shortcut_list_7". Each row found is
			// stored under its code, and ids with no row are skipped.
			Integer groupCode = 0;
			String code = "shortcut_list_group_"+groupCode;
			List<MbConfig> mbConfig = mbConfigDao.queryRaw("WHERE code = ?", code);
			if (!mbConfig.isEmpty()) {
				String shortcutData = mbConfig.get(0).getJson_value();
				JSONObject shortcutJSON = new JSONObject(shortcutData);
				TypeReference shortcutReference =new TypeReference<HashMap<String, Object>>() {};
				writePrefs.put(code, objectMapper.readValue(shortcutData, shortcutReference));

				ArrayList<String> shortcutGroupIds = new ArrayList<String>();
				for(int i = 0; i < shortcutJSON.getJSONArray("shortcut_groups").length(); i++) {
					shortcutGroupIds.add(shortcutJSON.getJSONArray("shortcut_groups").getJSONObject(i).getString("id"));
				}
				for (String shortcutGroupId : shortcutGroupIds) {
					code = "shortcut_list_"+shortcutGroupId;
					mbConfig = mbConfigDao.queryRaw("WHERE code = ?", code);
					if (!mbConfig.isEmpty()) {
						shortcutData = mbConfig.get(0).getJson_value();
						writePrefs.put(code, objectMapper.readValue(shortcutData, shortcutReference));
					}
				}
			}
	    } catch (Exception e) {
		    logger.logException(e);
	    } finally {
		    DaoSessionHelper.release();
	    }

        return writePrefs;
    }

    /**
     * Keys are cast to String, so a non-string key throws ClassCastException. On one editor a
     * later put overrides a queued removal of the same key, so restored keys survive the removal
     * pass.
     */
    public final void writeAll(Map customPrefs) {
        final SharedPreferences.Editor editor = preferences.edit();
        final Map<String, ?> currPrefs = preferences.getAll();

        // first, remove all stored preferences
        for(Map.Entry<String, ?> entry : currPrefs.entrySet()) {
            if (entry.getKey().contains("preference_key")) {
                editor.remove(entry.getKey());
            }
        }

        // then write all preferences from the backup
        for(Object entryObj : customPrefs.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            final String key = (String) entry.getKey();
            final Object value = entry.getValue();
            // Only String, Boolean, Integer, Long and LinkedHashMap values are stored, with maps
            // saved as JSON text. Any other type, such as Double, is dropped.
            if (value instanceof String) {
                editor.putString(key, value.toString());
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof LinkedHashMap) {
                JSONObject shortcutObj = new JSONObject((LinkedHashMap) value);
		        editor.putString(key, shortcutObj.toString());
            }
        }

        // and commit changes
        editor.apply();
    }
}
