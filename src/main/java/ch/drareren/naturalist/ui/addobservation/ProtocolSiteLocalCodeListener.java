/*
 * Reorders the activity's site list by local site code on a click. orderProperty is set first and
 * loadSiteList is called afterwards, so the reload runs with the new sort key in place.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import ch.drareren.naturalist.dao.SiteDao;

import listeners.ClickListenerBase;

public final class ProtocolSiteLocalCodeListener extends ClickListenerBase
{
    public final ProtocolSiteActivity activity;

    public ProtocolSiteLocalCodeListener(ProtocolSiteActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSingleClick(View v)
    {
        activity.orderProperty = SiteDao.Properties.Local_site_code;
        activity.loadSiteList();
    }
}
