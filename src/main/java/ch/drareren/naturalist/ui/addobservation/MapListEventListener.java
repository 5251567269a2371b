/*
 * Reacts to progress callbacks on a MapActivity's observation list, with mode choosing the
 * reaction. In mode 0, each reported position is removed from both observations and the adapter
 * items, and onFinished reloads the last observations. In other modes, a reported position removes
 * the observation, unselects it by id, shows the form observations and hides the pin circle on the
 * web map; onFinished then does nothing.
 */
package ch.drareren.naturalist.ui.addobservation;

import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.util.ProgressListener;

public final class MapListEventListener implements ProgressListener {
    public final MapActivity activity;
    public final int mode;

    public MapListEventListener(MapActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onFinished() {
        switch (mode) {
            case 0:
                activity.loadLastObservations(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(int position) {
        MapActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Both lists lose the same index so that rows stay aligned with observations;
                // removing from only one would shift every later row.
                activity.observations.remove(position);
                activity.observationAdapter.items.remove(position);
                activity.observationAdapter.notifyDataSetChanged();
                break;
            default:
                // The id is read before removal, because the element at this position is gone
                // afterwards.
                long observation1Id = ((Observation) activity.observations.get(position)).getId();
                activity.observations.remove(position);

                activity.unselectOtherObservation(String.valueOf(observation1Id));
                activity.showFormObservations();
                activity.webView.loadUrl("javascript: setPinCircleVisibility('hidden')");
        }
    }
}
