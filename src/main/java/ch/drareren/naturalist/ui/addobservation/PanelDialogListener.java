/*
 * Handles a dialog button press for a TwoPanelsDetailFragment through onOneClick, with the state
 * from construction choosing the action. State 0 deletes the selected shortcut group and refreshes
 * the group spinner, and state 1 does nothing. State 2 removes the observation being edited and
 * returns to insert mode. Any other state puts the shortcut spinner back on the row of the
 * selected group.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.DialogInterface;
import android.view.View;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.ShortcutGroup;

import listeners.OneClickListener;

import java.util.Objects;

import logging.AppLog;

import app.shortcut.ShortcutManager;

public final class PanelDialogListener extends OneClickListener {
    public final int state;
    public final TwoPanelsDetailFragment fragment;

    public PanelDialogListener(TwoPanelsDetailFragment twoPanelsDetailFragment, int i) {
        this.state = i;
        this.fragment = twoPanelsDetailFragment;
    }

    @Override // dialog.OneClickListener
    public final void onOneClick(DialogInterface dialogInterface, int i) {
        TwoPanelsDetailFragment twoPanelsDetailFragment = this.fragment;
        int i2 = this.state;
        if (i2 == 0) {
            ShortcutManager.deleteGroup(twoPanelsDetailFragment.activity, twoPanelsDetailFragment.selectedGroup, twoPanelsDetailFragment.preferences);
            // The group list is reloaded after the delete, so the spinner is repopulated from what
            // ShortcutManager now returns rather than from the old list.
            twoPanelsDetailFragment.groups = ShortcutManager.getShortcutGroups(twoPanelsDetailFragment.groupIds, twoPanelsDetailFragment.activity, false, twoPanelsDetailFragment.protocolList);
            twoPanelsDetailFragment.populateShortcutSpinner(twoPanelsDetailFragment.shortcutSpinner);
            // With no group left, the spinner is hidden, selectedGroup is cleared and the shortcut
            // species list reloads with false; otherwise the first remaining group is selected.
            if (twoPanelsDetailFragment.groups.isEmpty()) {
                twoPanelsDetailFragment.shortcutSpinner.setVisibility(View.GONE);
                twoPanelsDetailFragment.selectedGroup = null;
                twoPanelsDetailFragment.shortcutSpecieFragment.loadShortcuts(false);
                return;
            }
            twoPanelsDetailFragment.shortcutSpinner.setSelection(0);
        } else if (i2 != 1) {
            if (i2 != 2) {
                int i3 = 0;
                // Finds the position of the group whose id equals selectedGroup's id, keeping the
                // last match and falling back to 0 when none matches. selectedGroup must be
                // non-null here.
                for (int i4 = 0; i4 < twoPanelsDetailFragment.groups.size(); i4++) {
                    if (Objects.equals(((ShortcutGroup) twoPanelsDetailFragment.groups.get(i4)).id, twoPanelsDetailFragment.selectedGroup.id)) {
                        i3 = i4;
                    }
                }
                twoPanelsDetailFragment.shortcutSpinner.setSelection(i3);
                return;
            }
            // selectedObsRelation must parse as a long; a non-numeric value throws
            // NumberFormatException before any database work.
            Long valueOf = Long.valueOf(Long.parseLong(twoPanelsDetailFragment.selectedObsRelation));
            // A stored observation is removed only in update mode, with its children deleted
            // before the observation row. Any failure is logged, the session is released either
            // way, and the fragment still goes back to insert mode.
            if (twoPanelsDetailFragment.activity.editMode.equals("update")) {
                try {
                    DaoSession openSession = DaoSessionHelper.openSession(twoPanelsDetailFragment.activity, true);
                    ObservationSaver.deleteObservationChildren(openSession, valueOf);
                    openSession.getObservationDao().load(valueOf).delete();
                } catch (Exception e) {
                    AppLog.d("Drareren", "Error DeleteObs:" + e.getMessage());
                    twoPanelsDetailFragment.logger.logException(e);
                } finally {
                    DaoSessionHelper.release();
                }
            }
            twoPanelsDetailFragment.goBackToInsert();
        }
    }
}
