/*
 * Builds and shows a popup menu that lists the fragment's map layers as checkable items, with the
 * current layer checked, and hands choices to a MapMenuItemClickListener.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import ch.drareren.naturalist.util.ObservationUtils;
import listeners.ClickListenerBase;
import logging.AppLog;

import java.util.ArrayList;
import java.util.Iterator;

public final class LayerPopupClickListener extends ClickListenerBase
{
    public final TwoPanelsMapFragment fragment;

    public LayerPopupClickListener(TwoPanelsMapFragment fragment)
    {
        super(100L);
        this.fragment = fragment;
    }

    @Override
    public final void onSingleClick(View view)
    {
        AppLog.log("ExampleApp", "Open layer popup");

        PopupMenu popupMenu = new PopupMenu(fragment.activity, fragment.layerChangeButton);

        // i walks layerNames and layerIds in parallel, while j counts only the items actually
        // added, so getItem(j) addresses the item just added. For example, layers A, special B and
        // C with connection mode 0 give A at 0 and C at 1.
        int i = 0;
        int j = 0;
        Iterator<String> itLayerNames = ((ArrayList<String>) fragment.layerNames).iterator();
        while (itLayerNames.hasNext())
        {
            String layerName = itLayerNames.next();
            long layerId = (Long) fragment.layerIds.get(i);
            // Special taxonomic groups are listed only when the connection mode is 1; all other
            // layers are always listed.
            if ((ObservationUtils.isSpecialTaxoGroup(layerId) && ObservationUtils.getConnectionMode(fragment.activity) == 1) || !ObservationUtils.isSpecialTaxoGroup(layerId))
            {
                // The item id is the layer id cast to int, which is how a chosen item identifies
                // its layer.
                popupMenu.getMenu().add(1, (int) layerId, j, layerName);
                popupMenu.getMenu().getItem(j).setCheckable(true);
                if (layerId == fragment.layerType)
                {
                    popupMenu.getMenu().getItem(j).setChecked(true);
                }
                j++;
            }
            i++;
        }
        // Exclusive checking makes group 1 behave like radio buttons, so at most one layer is
        // checked.
        popupMenu.getMenu().setGroupCheckable(1, true, true);

        popupMenu.setOnMenuItemClickListener(new MapMenuItemClickListener(this));

        popupMenu.show();
    }
}
