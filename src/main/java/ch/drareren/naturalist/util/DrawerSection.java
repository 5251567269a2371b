/*
 * Enumerates the six navigation-drawer sections, each bound to a fixed position, a title string
 * resource, a fragment id and a menu item id, plus five display flags. The values are set once in
 * the constructor and exposed as public final fields for lookup by callers.
 */
package ch.drareren.naturalist.util;

import ch.drareren.naturalist.R;

/**
 * One navigation-drawer section: position, title, fragment and menu item,
 * together with its display flags.
 */
public enum DrawerSection {
    /**
     * index runs 0 through 5 in declaration order, so it equals each constant's ordinal().
     */
    MINE_LOCAL(0, R.string.menu_navigation_drawer_local_mine, R.id.fragment_mine_local, R.id.nav_mine_local,
            false, false, false, false, false),
    MINE(1, R.string.menu_navigation_drawer_server_mine, R.id.fragment_mine, R.id.nav_mine_server,
            false, false, false, true, false),
    /**
     * AROUND and RARE are the only sections with isServer, showsMap and showsList all true;
     * MINE_OBJECT_LOCAL is the only one with isObjects set.
     */
    AROUND(2, R.string.menu_navigation_drawer_around, R.id.fragment_around, R.id.nav_around,
            true, true, true, true, false),
    RARE(3, R.string.menu_navigation_drawer_rare, R.id.fragment_rare, R.id.nav_rare,
            true, true, true, true, false),
    MINE_VERIF(4, R.string.menu_navigation_drawer_in_verification, R.id.fragment_mine_in_verif, R.id.nav_in_verification,
            false, false, false, true, false),
    MINE_OBJECT_LOCAL(5, R.string.menu_navigation_drawer_title_objects, R.id.fragment_object_local, R.id.nav_objects_local,
            false, false, false, false, true),;

    /**
     * The three resource fields hold ids from the generated R class: a string, a fragment view id
     * and a menu item id.
     */
    public final int index, titleRes, fragmentRes, menuItemRes;
    public final boolean isServer, showsMap, showsList, isPublic, isObjects;

    DrawerSection(int index, int titleRes, int fragmentRes, int menuItemRes,
            boolean isServer, boolean showsMap, boolean showsList, boolean isPublic, boolean isObjects) {
        this.index = index; this.titleRes = titleRes; this.fragmentRes = fragmentRes; this.menuItemRes = menuItemRes;
        this.isServer = isServer; this.showsMap = showsMap; this.showsList = showsList;
        this.isPublic = isPublic; this.isObjects = isObjects;
    }
}
