/*
 * On a long press in the shortcut grid, looks up the species id at that position and fetches its
 * name in the language chosen for its taxonomic group. It then asks for confirmation with a dialog
 * whose two buttons both go to one ShortcutDeleteListener. Returning true marks the long press as
 * consumed.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;

import java.util.Locale;

public final class ShortcutLongClickListener implements AdapterView.OnItemLongClickListener {
    public final ShortcutFragment fragment;

    public ShortcutLongClickListener(ShortcutFragment shortcutFragment) {
        this.fragment = shortcutFragment;
    }

    @Override // android.widget.AdapterView.OnItemLongClickListener
    public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long j) {
        ShortcutFragment shortcutFragment = this.fragment;
        Long l = (Long) shortcutFragment.speciesIds.get(i);
        ShortcutDeleteListener shortcutDeleteListener = new ShortcutDeleteListener(this, l);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(shortcutFragment.requireContext());
        Long l2 = ObservationUtils.getTaxoGroupIdOfSpecie(shortcutFragment.getActivity(), l);
        String languageId = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
        // The language preference is keyed by the group id and falls back to the id for the device
        // language; the stored string must parse as an int or parseInt throws.
        int parseInt = Integer.parseInt(defaultSharedPreferences.getString("preference_key_species_lang_" + l2, languageId));
        String str = "";
        // If the species cannot be loaded, the name stays empty and the dialog shows empty
        // parentheses; the session is released either way.
        try {
            str = DaoSessionHelper.openSession(shortcutFragment.getActivity(), false).getSpecieDao().load(l).getName(parseInt);
        } catch (Exception e) {
            shortcutFragment.logger.logMessage(e.getMessage());
        } finally {
            DaoSessionHelper.release();
        }
        new AlertDialog.Builder(shortcutFragment.getActivity()).setMessage(shortcutFragment.getString(R.string.delete_shortcut) + " (" + str + ")").setPositiveButton(R.string.popup_yes, shortcutDeleteListener).setNegativeButton(R.string.cancel, shortcutDeleteListener).show();
        return true;
    }
}
