/*
 * Adds no behaviour to ViewPager; the (Context, AttributeSet) constructor is the one used when the
 * view is inflated from XML.
 */
package ch.drareren.naturalist.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The species screen's pager (layout activity_specie), one page per species group.
 */
public class ViewPagerFixed extends ViewPager {
    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
