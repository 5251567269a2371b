/*
 * Sorts the site list by square number on click. It sets the activity's ordering property to
 * Square_number first and then reloads the list, so the reload uses the new order.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import ch.drareren.naturalist.dao.SiteDao;

import listeners.ClickListenerBase;

public final class SquareNumberClickListener extends ClickListenerBase {
    public SquareNumberClickListener(ProtocolSiteActivity activity) {
        this.activity = activity;
    }

    public final ProtocolSiteActivity activity;

    @Override
    public final void onSingleClick(View view) {
        activity.orderProperty = SiteDao.Properties.Square_number;
        activity.loadSiteList();
    }
}
