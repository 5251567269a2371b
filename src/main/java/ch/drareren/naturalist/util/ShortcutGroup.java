/*
 * Mutable holder whose public fields are set by the constructor. ShortcutGroupLongClickListener
 * reads name and editable, and copies a group whose editable is false before its shortcuts can be
 * changed.
 */
package ch.drareren.naturalist.util;

/**
 * One species shortcut group as ShortcutManager reads it from mb_config: id (e.g. "0_1234567890"),
 * the protocol it belongs to ("" for none), the shown name, whether the user may change it, and
 * the site whose "shortcut_list_group_<siteId>" row lists it.
 */
public class ShortcutGroup {
    public String id;
    public String protocolName;
    public String name;
    public boolean editable;
    public Long siteId;

    public ShortcutGroup(String id, String protocolName, String name, boolean editable, Long siteId) {
        this.id = id;
        this.protocolName = protocolName;
        this.name = name;
        this.editable = editable;
        this.siteId = siteId;
    }
}
