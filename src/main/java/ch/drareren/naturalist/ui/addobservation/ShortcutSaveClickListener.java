/*
 * Saves a new shortcut from the category dialog. It creates a default group named after the typed
 * text and, if that works, adds a shortcut for the chosen species with the fragment's initial
 * filter. On success it hides the keyboard and closes the owner's dialog. It then tells the
 * fragment's listener that a shortcut was created and the species selected.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.util.ShortcutGroup;

import listeners.ClickListenerBase;
import app.shortcut.ShortcutManager;

/**
 * @see ShortcutButtonClickListener
 */
public final class ShortcutSaveClickListener extends ClickListenerBase
{
    /**
     * owner.owner is the ShortcutGroupLongClickListener whose fragment holds the adapter, the
     * preferences and the listener.
     */
    public final ShortcutButtonClickListener owner;
    public final EditText input;
    public final AlertDialog dialog;
    public final String name;

    @Override
    public void onSingleClick(View view)
    {
        String categoryName = input.getText().toString();

        ShortcutGroupLongClickListener longClickListener = owner.owner;
        ShortcutManager manager = longClickListener.fragment.adapter;
        ShortcutGroup group = manager.createDefaultGroup(longClickListener.fragment.getContext(), categoryName);
        // A null group leaves both dialogs open and saves nothing.
        if (group != null)
        {
            // The category dialog closes as soon as the group exists, even if adding the shortcut
            // then fails.
            dialog.dismiss();
            SpecieListFragment fragment = longClickListener.fragment;
            if (fragment.adapter.addShortcut(fragment.getActivity(), name, group.id, fragment.initialFilter, owner.id, fragment.preferences))
            {
                InputMethodManager imm = (InputMethodManager) longClickListener.fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(owner.text.getWindowToken(), 0);
                owner.dialog.dismiss();
                longClickListener.fragment.listener.onShortcutCreated();
                longClickListener.fragment.listener.onSpeciesSelected(owner.id, "selector");
            }
            // The group is remembered as last used for the protocol whenever it was created,
            // whether or not the shortcut was added.
            longClickListener.fragment.adapter.saveLastUsedGroup(group, longClickListener.fragment.preferences, longClickListener.fragment.protocolName);
        }
    }

    public ShortcutSaveClickListener(ShortcutButtonClickListener owner, EditText input, AlertDialog dialog, String name)
    {
        this.owner = owner;
        this.input = input;
        this.dialog = dialog;
        this.name = name;
    }
}
