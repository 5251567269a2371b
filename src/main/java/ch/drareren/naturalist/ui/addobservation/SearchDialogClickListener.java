/*
 * Handles the confirm button of the shortcut-group name dialog: mode 0 creates a group, mode 1
 * copies the selected group, and any other mode renames it, each using the typed text as the name.
 * When the shortcut manager returns a group, the fragment's group list is reread, the spinner is
 * repopulated and moved to the group with that name, the keyboard is hidden and the dialog
 * dismissed. A null result leaves the dialog open so a different name can be entered.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.util.ShortcutGroup;

import listeners.ClickListenerBase;

public final class SearchDialogClickListener extends ClickListenerBase {
	public final EditText searchText;
	public final AlertDialog dialog;

	public final TwoPanelsDetailFragment detailFragment;

	public SearchDialogClickListener(TwoPanelsDetailFragment detailFragment, EditText searchText, AlertDialog dialog, int mode) {
		super();
		this.mode = mode;
		this.detailFragment = detailFragment;
		this.searchText = searchText;
		this.dialog = dialog;
	}

	/**
	 * 0 creates, 1 copies, any other value renames.
	 */
	public final int mode;

	@Override
	public void onSingleClick(View view) {
		ShortcutGroup group;
		String name;

		switch (mode) {
			case 0:
				name = searchText.getText().toString();
				group = detailFragment.shortcutManager.createDefaultGroup(detailFragment.activity, name);


				if (group != null) {
					// The list is reread so that it contains the new group before the name search
					// below.
					detailFragment.groups = detailFragment.shortcutManager.getShortcutGroups(detailFragment.groupIds, detailFragment.activity, false, detailFragment.protocolList);
					detailFragment.populateShortcutSpinner(detailFragment.shortcutSpinner);
					// Matches by name and stops at the first hit; if no group has that name the
					// spinner selection is not set here.
					for (int i = 0; i < detailFragment.groups.size(); i++) {
						if (((ShortcutGroup) detailFragment.groups.get(i)).name.equals(group.name)) {
							detailFragment.shortcutSpinner.setSelection(i);
							break;
						}
					}
					InputMethodManager imm = (InputMethodManager) detailFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden through the text field's window token before the
					// dialog closes.
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					dialog.dismiss();
				}
				break;
			case 1:
				name = searchText.getText().toString();
				// Copying and renaming act on the fragment's selectedGroup, so a group must be
				// selected before these modes are used.
				group = detailFragment.shortcutManager.copyGroup(detailFragment.selectedGroup, detailFragment.activity, name, detailFragment.preferences);
				if (group != null) {
					detailFragment.groups = detailFragment.shortcutManager.getShortcutGroups(detailFragment.groupIds, detailFragment.activity, false, detailFragment.protocolList);
					detailFragment.populateShortcutSpinner(detailFragment.shortcutSpinner);
					for (int i = 0; i < detailFragment.groups.size(); i++) {
						if (((ShortcutGroup) detailFragment.groups.get(i)).name.equals(group.name)) {
							detailFragment.shortcutSpinner.setSelection(i);
							break;
						}
					}
					InputMethodManager imm = (InputMethodManager) detailFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					dialog.dismiss();
				}
				break;
			default:

				name = searchText.getText().toString();
				group = detailFragment.shortcutManager.renameGroup(detailFragment.selectedGroup, detailFragment.activity, name, detailFragment.preferences);
				if (group != null) {
					detailFragment.groups = detailFragment.shortcutManager.getShortcutGroups(detailFragment.groupIds, detailFragment.activity, false, detailFragment.protocolList);
					searchText.requestFocus();
					detailFragment.populateShortcutSpinner(detailFragment.shortcutSpinner);
					for (int i = 0; i < detailFragment.groups.size(); i++) {
						if (((ShortcutGroup) detailFragment.groups.get(i)).name.equals(group.name)) {
							detailFragment.shortcutSpinner.setSelection(i);
							break;
						}
					}
					InputMethodManager imm = (InputMethodManager) detailFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					dialog.dismiss();
				}
		}
	}
}
