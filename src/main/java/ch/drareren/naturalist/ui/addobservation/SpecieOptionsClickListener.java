package ch.drareren.naturalist.ui.addobservation;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;

import listeners.OneClickListener;

/**
 * Dialog handler for the species screen. The mode picks the action, and which is ignored.
 */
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
                // If no group matches the current group's id, the spinner goes back to item 0.
                // When ids repeat, the last match wins.
                int itemToSelect = 0;
                for (int i = 0, size = activity.groups.size(); i < size; i++) {
                    if (activity.groups.get(i).id == activity.currentGroup.id) {
                        itemToSelect = i;
                    }
                }
                activity.shortcutSpinner.setSelection(itemToSelect);
                break;
            default:
                activity.shortcutHelper.deleteGroup(activity.activity,
                        activity.currentGroup, activity.preferences);
                // Groups are reloaded after the deletion and the spinner refilled, so the deleted
                // group no longer appears.
                activity.groups = activity.shortcutHelper.getShortcutGroups(
                        activity.groupIds, activity.activity, false, activity.protocolList);
                activity.populateGroupSpinner(activity.shortcutSpinner);
                // With no groups left, the spinner is hidden, currentGroup is cleared and
                // shortcuts are turned off. Otherwise the first group is selected.
                if (activity.groups.isEmpty()) {
                    activity.shortcutSpinner.setVisibility(View.GONE);
                    activity.currentGroup = null;
                    activity.specieFragment.setShortcutsVisible(false);
                } else {
                    activity.shortcutSpinner.setSelection(0);
                }
                break;
        }
    }
}
