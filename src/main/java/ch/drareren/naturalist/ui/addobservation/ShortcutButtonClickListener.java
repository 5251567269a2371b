/*
 * Handles the OK button of the shortcut dialog opened by ShortcutGroupLongClickListener. The
 * shortcut text is read from that dialog's layout. With no group chosen, a second dialog opens to
 * name a new group, and the typed shortcut is handed to ShortcutSaveClickListener. With a group,
 * the shortcut is added through the fragment's adapter; on success the keyboard is hidden, the
 * dialog closes and the fragment's listener is told that a shortcut was created and the species
 * selected.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.ShortcutGroup;

import listeners.ClickListenerBase;

public final class ShortcutButtonClickListener extends ClickListenerBase {
    public final AlertDialog dialog;
    public final ShortcutGroupLongClickListener owner;
    public final EditText text;
    public final ShortcutGroup group;
    public final View view;
    public final long id;

    public ShortcutButtonClickListener(ShortcutGroupLongClickListener owner, View view, ShortcutGroup group, long id, EditText text, AlertDialog dialog) {
        super();
        this.owner = owner;
        this.view = view;
        this.group = group;
        this.id = id;
        this.text = text;
        this.dialog = dialog;
    }

    @Override
    public final void onSingleClick(View view) {
        // The text comes from the dialog layout passed in at construction, not from the clicked
        // button's view.
        String shortcut = ((EditText) this.view.findViewById(R.id.shortcut_txt)).getText().toString();
        ShortcutGroupLongClickListener owner = this.owner;
        // A null group means the user asked for a new group rather than picking an existing one.
        if (this.group == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.fragment.getActivity(), R.style.Theme_AppCompat_Dialog_Alert);
            SpecieListFragment specieListFragment = owner.fragment;
            View groupView = specieListFragment.getLayoutInflater().inflate(R.layout.species_shortcut_group, null);
            builder.setView(groupView);
            builder.setTitle(specieListFragment.getString(R.string.create_new_shortcut_group));
            AlertDialog groupDialog = builder.create();
            View okButton = (Button) groupView.findViewById(R.id.ok_shortcut_group);
            EditText groupText = (EditText) groupView.findViewById(R.id.shortcut_txt_grp);
            groupText.requestFocus();
            // The save listener gets this listener, the group-name field, the group dialog and the
            // already typed shortcut, so the shortcut is not lost while the group is being named.
            okButton.setOnClickListener(new ShortcutSaveClickListener(this, groupText, groupDialog, shortcut));
            // 48 is Gravity.TOP, so the group dialog sits at the top of the window.
            groupDialog.getWindow().getAttributes().gravity = 48;
            groupDialog.show();
            return;
        }
        SpecieListFragment specieListFragment2 = owner.fragment;
        // When addShortcut returns false, nothing happens and the dialog stays open. On success,
        // the soft keyboard ("input_method" is the input-method service) is hidden using the text
        // field's window token before the dialog is dismissed.
        if (specieListFragment2.adapter.addShortcut(specieListFragment2.getActivity(), shortcut, this.group.id, specieListFragment2.initialFilter, this.id, specieListFragment2.preferences)) {
            ((InputMethodManager) specieListFragment2.getActivity().getSystemService("input_method")).hideSoftInputFromWindow(this.text.getWindowToken(), 0);
            this.dialog.dismiss();
            // The listener hears about the new shortcut first, then about the species being
            // selected.
            specieListFragment2.listener.onShortcutCreated();
            specieListFragment2.listener.onSpeciesSelected(this.id, "selector");
        }
    }

}
