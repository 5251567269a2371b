/*
 * Calls a host gives to group and shortcut screens: reading and changing the selected
 * ShortcutGroup, supplying the protocol list, and being told when a species is selected or a
 * shortcut is created, selected or deleted.
 */
package app.adapters;

import ch.drareren.naturalist.util.ShortcutGroup;

import java.util.List;

public interface GroupSelectionCallbacks  {

    ShortcutGroup getCurrentSelectedGroup();
    void setNewSelectedGroup(ShortcutGroup group);
    List getProtocolList();
    void onSpeciesSelected(Long shortcutId, String groupLabel);
    void onShortcutCreated();
    void onShortcutSelected(Long id);
    void onShortcutDeleted();
}
