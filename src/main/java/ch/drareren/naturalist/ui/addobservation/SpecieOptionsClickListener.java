/*
 * Handles a dialog choice for SpecieFragmentActivity. The action is fixed by mode, and the clicked
 * index is ignored. Mode 0 opens the preference screen, mode 1 sets the group spinner back to the
 * current group, and any other mode deletes the current shortcut group and rebuilds the spinner.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;

import listeners.OneClickListener;

public final class SpecieOptionsClickListener extends OneClickListener {
    public final int mode;
    public final SpecieFragmentActivity activity;

    public SpecieOptionsClickListener(SpecieFragmentActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onOneClick(DialogInterface mDialog, int which) {
        switch (mode) {
            case 0:
                activity.startActivity(new Intent(activity, PreferenceScreenActivity.class));
                break;
            case 1:
                int itemToSelect = 0;
                // The loop does not break, so with repeated ids the last match wins; with no
                // match, the first item is selected. currentSelectedGroup must not be null here.
                for (int i = 0, size = activity.shortcutGroups.size(); i < size; i++) {
                    if (activity.shortcutGroups.get(i).id == activity.currentSelectedGroup.id) {
                        itemToSelect = i;
                    }
                }
                activity.spinner.setSelection(itemToSelect);
                break;
            default:
                activity.shortcutHelper.deleteGroup(activity.activity,
                        activity.currentSelectedGroup, activity.sharedPref);
                // The group list is loaded again from the helper rather than edited in place, and
                // the spinner is then refilled from it.
                activity.shortcutGroups = activity.shortcutHelper.getShortcutGroups(
                        activity.groupIds, activity.activity, false, activity.protocol_names_list);
                activity.populateGroupSpinner(activity.spinner);
                // With no groups left, the spinner is hidden, the selection is cleared and the
                // shortcuts are hidden; otherwise the first group is selected.
                if (activity.shortcutGroups.isEmpty()) {
                    activity.spinner.setVisibility(View.GONE);
                    activity.currentSelectedGroup = null;
                    activity.shortcutFragment.setShortcutsVisible(false);
                } else {
                    activity.spinner.setSelection(0);
                }
                break;
        }
    }
}
