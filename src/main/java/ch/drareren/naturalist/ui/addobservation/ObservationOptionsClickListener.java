/*
 * Carries out the option chosen in the observation dialog opened by MapItemClickListener. Indexes
 * 0 to 2 start an activity for result from the map fragment, passing the observation id and
 * IS_UPDATE. Index 0 starts NumberActivity, index 1 starts DetailAddActivityV2 (which also
 * receives the species' taxonomic group and the form id), and index 2 starts AtlasActivity. Index
 * 3 asks to delete the observation at the stored position.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.DialogInterface;
import android.content.Intent;

import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.ui.addobservation.plus.AtlasActivity;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;
import ch.drareren.naturalist.util.ObservationUtils;

import listeners.OneClickListener;

public final class ObservationOptionsClickListener extends OneClickListener {
    public final MapItemClickListener owner;
    public final Observation observation;
    /**
     * Index of the observation in the fragment's lastObservations list at the time the dialog was
     * opened.
     */
    public final int position;

    public ObservationOptionsClickListener(MapItemClickListener owner, Observation observation, int pos) {
        super();
        this.owner = owner;
        this.observation = observation;
        this.position = pos;
    }

    @Override
    public final void onOneClick(DialogInterface dialog, int which) {
        Observation obs = observation;
        long observationId = obs.getId();

        switch (which) {
            case 0:
                //Modify number observation
                Intent intent = new Intent(owner.fragment.activity, NumberActivity.class);
                intent.putExtra("OBSERVATION_ID", observationId);
                intent.putExtra("IS_UPDATE", true);
                // Request code 0 is shared with the edit option; only the atlas option uses 2.
                owner.fragment.startActivityForResult(intent, 0);
                break;
            case 1:
                //Modify observation
                Intent intent2 = new Intent(owner.fragment.activity, DetailAddActivityV2.class);
                intent2.putExtra("OBSERVATION_ID", observationId);
                intent2.putExtra("IS_UPDATE", true);
                intent2.putExtra("TAXONOMIC_ID", ObservationUtils.getTaxoGroupIdOfSpecie(owner.fragment.activity, obs.getId_specie()));
                intent2.putExtra("FORM_ID", obs.getId_form());
                owner.fragment.startActivityForResult(intent2, 0);
                break;
            case 2:
                // Atlas Tracker
                Intent intent3 = new Intent(owner.fragment.activity, AtlasActivity.class);
                intent3.putExtra("OBSERVATION_ID", observationId);
                intent3.putExtra("IS_UPDATE", true);
                owner.fragment.startActivityForResult(intent3, 2);
                break;
            case 3:
                // The observation counts as a plus form only when its form id string equals the
                // one ObservationUtils derives from the fragment's formId; a null form id is never
                // a plus form.
                boolean isPlusForm = obs.getId_form() != null && obs.getId_form().equals(ObservationUtils.getFormIdStr(owner.fragment.activity, owner.fragment.formId));
                // Deletion is driven by the stored position, which refers to lastObservations as
                // it was when the row was tapped.
                ObservationUtils.askDeleteObservation(owner.fragment.activity, owner.fragment.activity, owner.fragment.lastObservations, position, isPlusForm);
                break;
            // Any other index does nothing.
            default:
                break;
        }
    }
}
