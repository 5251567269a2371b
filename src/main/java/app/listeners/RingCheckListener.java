/*
 * Keeps the ring types chosen for each observation detail in step with one checkbox. Each listener
 * is bound to one detail and one ring type. Checking adds the type under the detail's id in the
 * activity's typesByDetail map and records the id in detailIds, and unchecking removes the type
 * again.
 */
package app.listeners;

import android.widget.CompoundButton;

import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.ui.addobservation.plus.RingActivity;
import ch.drareren.naturalist.util.RingType;

import java.util.ArrayList;
import java.util.HashMap;

public final class RingCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final RingActivity activity;
    public final ObservationDetail detail;
    public final RingType item;

    public RingCheckListener(RingActivity param1, ObservationDetail param2, RingType param3) {
        super();
        this.activity = param1;
        this.detail = param2;
        this.item = param3;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        RingType item = this.item;
        ObservationDetail detail = this.detail;
        RingActivity activity = this.activity;
        // A detail with no list yet gets a new one on its first check, which is then stored under
        // its id.
        if (isChecked) {
            HashMap types = activity.typesByDetail;
            ArrayList selected;
            if (activity.typesByDetail.containsKey(detail.getId_detail())) {
                selected = (ArrayList) types.get(detail.getId_detail());
            } else {
                selected = new ArrayList();
            }
            selected.add(item);
            types.put(detail.getId_detail(), selected);
            activity.detailIds.add(detail.getId_detail());
        } else {
            // Unchecking never touches detailIds, so a detail whose list ends up empty is still
            // listed there and is still handed to the JSON builder on save.
            if (activity.typesByDetail.containsKey(detail.getId_detail())) {
                HashMap types = activity.typesByDetail;
                ArrayList selected = (ArrayList) activity.typesByDetail.get(detail.getId_detail());
                // remove(Object) drops only the first equal element. Without a list for this
                // detail the uncheck does nothing.
                if (selected.contains(item)) {
                    selected.remove(item);
                }
                types.put(detail.getId_detail(), selected);
            }
        }
    }
}
