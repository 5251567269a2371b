/*
 * Builds the shortcut dialog for a long-pressed species. It reads the selected group from
 * fragment.listener. When that group is not editable, it either asks for a new group (if
 * getShortcutGroups finds none) or saves a copy under a name made unique against the stored list
 * and selects that copy. The dialog then edits the shortcut text of the species whose adapter id
 * was pressed, starting from ObservationUtils.getSpecieShortcut, and ShortcutButtonClickListener
 * handles its OK button with the target group. Each database access opens a DaoSessionHelper
 * session that a finally block releases.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.MbConfig;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.ShortcutGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import logging.AppLog;
import app.shortcut.ShortcutManager;

/**
 * A long press opens the shortcut dialog for the selected group. A non-editable group is first
 * replaced by an editable copy. If getShortcutGroups returns nothing, the dialog opens with no
 * group, so a new group is asked for.
 */
public final class ShortcutGroupLongClickListener implements AdapterView.OnItemLongClickListener {
    /**
     * Supplies the listener, adapter, preferences and activity used throughout; the delayed
     * runnable also reaches the activity through it.
     */
    public final SpecieListFragment fragment;

    public ShortcutGroupLongClickListener(SpecieListFragment specieListFragment) {
        this.fragment = specieListFragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        // Every branch sets both flags before they are used: newGroup picks a null group (ask for
        // a name), and showDialog is false only when copying fails.
        boolean newGroup;
        boolean showDialog;
        SpecieListFragment specieListFragment = this.fragment;
        // Only a non-null group whose editable is false goes through the copy path; an editable
        // group is edited in place.
        ShortcutGroup currentSelectedGroup = specieListFragment.listener.getCurrentSelectedGroup();
        // A null selected group skips this block and reaches the dialog with no group, which also
        // leads to the new-group prompt.
        if (currentSelectedGroup != null && !currentSelectedGroup.editable) {
            ArrayList arrayList = new ArrayList();
            arrayList.add(0L);
            // An empty result puts the dialog in new-group mode without copying, and the
            // non-editable group stays selected.
            if (specieListFragment.adapter.getShortcutGroups(arrayList, specieListFragment.getActivity(), true, specieListFragment.listener.getProtocolList()).isEmpty()) {
                showDialog = true;
                newGroup = true;
            } else {
                FragmentActivity activity = specieListFragment.getActivity();
                // If the lookup fails, uniqueName stays at this value, because the candidate is
                // written back only after the loop ends.
                String uniqueName = currentSelectedGroup.name + " copy";
                // Appends "(n)" until the name differs from every stored shortcut group name
                try {
                    // Only the row with code shortcut_list_group_0 is checked. If it is absent,
                    // "<name> copy" is used unchecked.
                    List<MbConfig> configs = DaoSessionHelper.openSession(activity, false).getMbConfigDao().queryRaw("WHERE code = 'shortcut_list_group_0'");
                    if (!configs.isEmpty()) {
                        JSONObject config = new JSONObject(configs.get(0).getJson_value());
                        List<String> names = new ArrayList<>();
                        for (int index = 0; index < config.getJSONArray("shortcut_groups").length(); index++) {
                            // Names come from the shortcut_groups array of the stored JSON; a
                            // missing key or bad JSON throws into the catch below.
                            names.add(config.getJSONArray("shortcut_groups").getJSONObject(index).getString("name"));
                        }
                        String candidate = uniqueName;
                        int suffix = 1;
                        // Suffixes go on the base name. For example, with "Birds copy" and "Birds
                        // copy(1)" stored, the result is "Birds copy(2)".
                        while (names.contains(candidate)) {
                            candidate = uniqueName + "(" + suffix + ")";
                            suffix++;
                        }
                        uniqueName = candidate;
                    }
                } catch (Exception e) {
                    AppLog.d("Drareren", "Error checkUniqueName:" + e.getMessage());
                    ObservationUtils.logger.report(e);
                } finally {
                    // Runs on success and on error, so the session opened above is always
                    // released.
                    DaoSessionHelper.release();
                }
                ShortcutManager shortcutManager2 = specieListFragment.adapter;
                FragmentActivity activity2 = specieListFragment.getActivity();
                SharedPreferences sharedPreferences = specieListFragment.preferences;
                // If the copy fails, no dialog is shown, but the long press is still consumed.
                ShortcutGroup copyGroup = ShortcutManager.copyGroup(currentSelectedGroup, activity2, uniqueName, sharedPreferences);
                // A null result leaves the non-editable group selected and shows no toast.
                if (copyGroup != null) {
                    specieListFragment.listener.setNewSelectedGroup(copyGroup);
                    ObservationUtils.showToast(specieListFragment.getActivity(), specieListFragment.getActivity().getString(R.string.shortcut_selected_is_not_editable_copy_created) + uniqueName);
                    showDialog = true;
                    currentSelectedGroup = copyGroup;
                    newGroup = false;
                } else {
                    newGroup = false;
                    showDialog = false;
                }
            }
        } else {
            showDialog = true;
            newGroup = false;
        }
        if (showDialog) {
            // A null group makes the OK button ask for a new group name before saving.
            ShortcutGroup shortcutGroup = newGroup ? null : currentSelectedGroup;
            // id is the adapter id of the long-pressed item, used as the species id for both the
            // lookup and the save.
            final long speciesId = id;
            // The returned map supplies the current shortcut text, shown for editing, and the
            // species name, used in the title.
            HashMap specieShortcut = ObservationUtils.getSpecieShortcut(specieListFragment.getActivity(), Long.valueOf(id));
            String shortcut = (String) specieShortcut.get("shortcut");
            String name = (String) specieShortcut.get("name");
            AlertDialog.Builder builder = new AlertDialog.Builder(specieListFragment.getActivity(), R.style.Theme_AppCompat_Dialog_Alert);
            View dialogView = specieListFragment.getLayoutInflater().inflate(R.layout.species_shortcut, null);
            SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekBarColor);
            seekBar.setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-16777216, -16776961, -16711936, -16711681, -65536, -65281, -256, -1}));
            seekBar.setMax(1791);
            seekBar.setOnSeekBarChangeListener(new ColorRadiusSeekBarListener(seekBar, 0, this));
            // The listener is attached before the initial progress is set, so it also receives the
            // starting value.
            seekBar.setProgress(1510);
            builder.setView(dialogView);
            builder.setTitle(String.format(specieListFragment.getString(R.string.create_new_shortcut), name));
            final EditText editText = (EditText) dialogView.findViewById(R.id.shortcut_txt);
            editText.setText(shortcut);
            // The dialog is created before the OK listener is attached, because
            // ShortcutButtonClickListener receives the dialog itself along with the group, the
            // species id and the text field.
            final AlertDialog dialog = builder.create();
            ((Button) dialogView.findViewById(R.id.ok_shortcut)).setOnClickListener(new ShortcutButtonClickListener(this, dialogView, shortcutGroup, speciesId, editText, dialog));
            dialog.getWindow().getAttributes().gravity = 48;
            dialog.show();
            editText.requestFocus();
            final View shortcutView = dialogView;
            // Selecting the text and showing the keyboard are deferred 20 ms, until after show()
            // and requestFocus(). Selecting everything means typing replaces the existing
            // shortcut.
            dialogView.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    // The fragment is reached through the outer listener when the runnable runs.
                    // If no input method manager is returned, the text is still selected but no
                    // keyboard is requested.
                    InputMethodManager inputMethodManager = (InputMethodManager) ShortcutGroupLongClickListener.this.fragment.getActivity().getSystemService("input_method");
                    EditText shortcutText = (EditText) shortcutView.findViewById(R.id.shortcut_txt);
                    shortcutText.setSelection(0, shortcutText.getText().length());
                    shortcutText.setCursorVisible(true);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(shortcutText, 0);
                    }
                }
            }, 20L);
        }
        // Always true, so the long press does not also trigger an item click.
        return true;
    }
}
