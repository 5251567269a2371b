/*
 * Sorts the site list by reference place on click. It sets the activity's ordering property to
 * Ref_place first and then reloads the list, so the reload uses the new order.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import ch.drareren.naturalist.dao.SiteDao;

import listeners.ClickListenerBase;

public final class RefPlaceClickListener extends ClickListenerBase {
    public RefPlaceClickListener(ProtocolSiteActivity activity) {
        this.activity = activity;
    }

    public final ProtocolSiteActivity activity;

    @Override
    public final void onSingleClick(View view) {
        activity.orderProperty = SiteDao.Properties.Ref_place;
        activity.loadSiteList();
    }
}
