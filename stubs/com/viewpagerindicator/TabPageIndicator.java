/*
 * Stand-in for ViewPagerIndicator's TabPageIndicator (Maven Central serves that library only as an
 * apklib built on the old support library's ViewPager). A horizontal strip of tabs bound to an
 * androidx ViewPager: one tab per page with the adapter's page title and, from an IconPagerAdapter,
 * its icon. Tapping a tab shows its page; the tab of the shown page is selected and scrolled into
 * view.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private static final int SELECTED_BACKGROUND = 0x40000000;

    private final LinearLayout tabs;
    private ViewPager viewPager;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager view) {
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /** Builds one tab per page of the pager's adapter. */
    public void notifyDataSetChanged() {
        tabs.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // Each tab is a plain TextView with fixed 8dp padding and, once selected, a fixed
        // translucent background. The library's TabPageIndicator instead styles its tabs from a
        // theme attribute and limits how wide each tab may grow.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            if (adapter instanceof IconPagerAdapter) {
                tab.setCompoundDrawablesWithIntrinsicBounds(0, ((IconPagerAdapter) adapter).getIconResId(i), 0, 0);
            }
            tab.setFocusable(true);
            tab.setOnClickListener(v -> viewPager.setCurrentItem(index));
            tabs.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        selectTab(viewPager.getCurrentItem());
        requestLayout();
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        selectTab(item);
    }

    private void selectTab(int item) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            final View tab = tabs.getChildAt(i);
            tab.setSelected(i == item);
            tab.setBackgroundColor(i == item ? SELECTED_BACKGROUND : Color.TRANSPARENT);
            if (i == item) {
                post(() -> smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0));
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    /**
     * This and onPageScrollStateChanged do nothing in this stub. The library's TabPageIndicator
     * passes both events on to a listener set with setOnPageChangeListener, which this stub does
     * not offer.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
