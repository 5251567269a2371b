/*
 * Opens an options dialog when a row of the map fragment's observation list is tapped. The tapped
 * position indexes fragment.lastObservations. An ObservationOptionsClickListener, given this
 * listener, the observation and the position, handles the option chosen in the dialog.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Observation;

import java.util.HashMap;

import logging.AppLog;

public final class MapItemClickListener implements AdapterView.OnItemClickListener {

    public final TwoPanelsMapFragment fragment;

    public MapItemClickListener(TwoPanelsMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, final int position, long rowId) {
        // A negative position only writes a debug log.
        if (position >= 0) {
            //Observation selected
            HashMap<String, String> selectedItem = (HashMap<String, String>)
                    fragment.observationAdapter.getItem(position);
            // The row index is used directly on lastObservations, so that list must be in the same
            // order as the adapter's rows.
            final Observation observation = (Observation) fragment.lastObservations.get(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
            // Item order in map_observation_list_array_two_panels decides the which index seen by
            // ObservationOptionsClickListener.
            AlertDialog alert = builder.setItems(R.array.map_observation_list_array_two_panels,
                    new ObservationOptionsClickListener(this, observation, position)).create();
            alert.show();
        } else {
            AppLog.d("Drareren", "MapActivity listView.setOnItemClickListener position:" + position);
        }
    }
}
