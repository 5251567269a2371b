/*
 * Handles the answer to the delete-shortcut dialog built by ShortcutLongClickListener. On the
 * positive button it loads the shortcut JSON for the fragment's filterKey and marks the first
 * shortcut whose id_species equals the given id as inactive instead of removing it. It then writes
 * the whole JSON back into the MbConfig row whose code is "shortcut_list_" plus the filterKey.
 * Finally it hides the collapse button if no active shortcut remains and notifies the fragment's
 * speciesListener.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.MbConfig;

import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;

import de.greenrobot.dao.AbstractDao;

import java.util.List;

import logging.AppLog;

import org.json.JSONObject;

public final class ShortcutDeleteListener implements DialogInterface.OnClickListener {
    public final ShortcutLongClickListener owner;
    public final Long shortcutId;

    public ShortcutDeleteListener(ShortcutLongClickListener shortcutLongClickListener, Long l) {
        this.owner = shortcutLongClickListener;
        this.shortcutId = l;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // -1 is DialogInterface.BUTTON_POSITIVE; the cancel button uses this same listener and
        // falls through with no effect.
        if (i == -1) {
            ShortcutLongClickListener shortcutLongClickListener = this.owner;
            ShortcutFragment shortcutFragment = shortcutLongClickListener.fragment;
            ShortcutFragment shortcutFragment2 = shortcutLongClickListener.fragment;
            String str = shortcutFragment.filterKey;
            String shortcutJson = ObservationUtils.getShortcutJson(shortcutFragment.getActivity(), str);
            // An empty JSON string means nothing is stored for this filter, so there is nothing to
            // mark.
            if (shortcutJson.equals("")) {
                return;
            }
            try {
                JSONObject jSONObject = new JSONObject(shortcutJson);
                // Ids are compared as strings, so the decimal text of shortcutId must match the
                // stored id_species exactly. If nothing matches, the JSON is still written back
                // unchanged.
                for (int i2 = 0; i2 < jSONObject.getJSONArray("shortcuts").length(); i2++) {
                    if (jSONObject.getJSONArray("shortcuts").getJSONObject(i2).getString("id_species").equals(String.valueOf(this.shortcutId))) {
                        jSONObject.getJSONArray("shortcuts").getJSONObject(i2).put("is_active", "0");
                        break;
                    }
                }
                try {
                    AbstractDao mbConfigDao = DaoSessionHelper.openSession(shortcutFragment2.getActivity(), true).getMbConfigDao();
                    String str2 = "shortcut_list_" + shortcutFragment2.filterKey;
                    List queryRaw = mbConfigDao.queryRaw("WHERE code = ?", str2);
                    // Only an existing config row is updated; when no row has that code the change
                    // is not stored, yet the UI steps below still run.
                    if (queryRaw.size() > 0) {
                        MbConfig mbConfig = (MbConfig) queryRaw.get(0);
                        mbConfig.setJson_value(jSONObject.toString());
                        mbConfigDao.insertOrReplace(mbConfig);
                    }
                } catch (Exception e) {
                    AppLog.d("Drareren", "Error deleting shortcut:" + e.getMessage());
                    shortcutFragment2.logger.logException(e);
                } finally {
                    DaoSessionHelper.release();
                }
                // These steps run even when the save failed, because that exception is caught
                // above; only a JSON error skips them.
                if (!shortcutFragment2.hasActiveShortcuts()) {
                    ((ImageButton) shortcutFragment2.rootView.findViewById(R.id.two_panels_shortcut_collapse)).setVisibility(View.GONE);
                }
                shortcutFragment2.speciesListener.onShortcutDeleted();
                return;
            } catch (Exception e2) {
                shortcutFragment2.logger.logMessage(e2.getMessage());
            }
        }
    }
}
