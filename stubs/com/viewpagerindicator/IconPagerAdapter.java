/*
 * Stand-in for ViewPagerIndicator's IconPagerAdapter (Maven Central serves that library only as an
 * apklib built on the old support library): a pager adapter that gives each page an icon, which
 * TabPageIndicator shows on the page's tab.
 */
package com.viewpagerindicator;

public interface IconPagerAdapter {
    /** Drawable resource of the page's icon, 0 for none. */
    int getIconResId(int index);

    int getCount();
}
