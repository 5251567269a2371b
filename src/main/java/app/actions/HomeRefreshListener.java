/*
 * Connects a pull-to-refresh gesture to a HomeFragment, with kind set once at construction to
 * choose which of the fragment's reloads runs; the refreshView argument is not read.
 */
package app.actions;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-to-refresh of a home list: kind 0 reloads the local places, any other kind reloads the
 * fragment's section.
 */
public final class HomeRefreshListener implements PullToRefreshBase.OnRefreshListener {
    public final HomeFragment fragment;
    public final int kind;

    public HomeRefreshListener(HomeFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onRefresh(PullToRefreshBase refreshView) {
        // Any kind other than 0, negative values included, falls through to refresh().
        if (kind == 0) {
            fragment.loadPlaces();
        } else {
            fragment.refresh();
        }
    }
}
