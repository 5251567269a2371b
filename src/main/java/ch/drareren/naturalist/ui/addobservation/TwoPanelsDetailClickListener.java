/*
 * Routes clicks in the two-panel detail view by mode. The actions are saving or confirming the
 * position, going back to insertion, posting a PanelActionRunnable in mode 1 on the UI thread, or
 * toggling between precise and place map precision. Switching to place precision also looks in the
 * same form for an observation of the selected species at the place's coordinates. If one exists,
 * the map switches into update mode on it.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.MapPositionUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import listeners.ClickListenerBase;
import logging.AppLog;

/**
 * @see TwoPanelsDetailFragment
 */
public final class TwoPanelsDetailClickListener extends ClickListenerBase
{
    /**
     * Values 0, 1 and 2 pick fixed actions; the single-argument constructor sets 3, and any other
     * value uses the precision toggle.
     */
    public final int mode;
    public final TwoPanelsDetailFragment fragment;

    @Override
    public void onSingleClick(View v)
    {
        switch (mode)
        {
            case 0:
                fragment.saveOrConfirmPosition();
                break;
            case 1:
                fragment.goBackToInsert();
                break;
            case 2:
                fragment.activity.runOnUiThread(new PanelActionRunnable(fragment, 1));
                break;
            default:
                // isPlaceSelected flips on every click, and the button colour and precision string
                // follow it.
                if (fragment.isPlaceSelected) {
                    fragment.isPlaceSelected =false;
                    fragment.sumButton.setBackgroundColor(ContextCompat.getColor(fragment.activity, R.color.colorAccent));
                    fragment.activity.applyMapPrecision("precise");
                } else {
                    fragment.isPlaceSelected =true;
                    fragment.sumButton.setBackgroundColor(ContextCompat.getColor(fragment.activity, R.color.canvasdrawer_frame));
                    fragment.activity.applyMapPrecision("place");

                    DaoSession daoSession = null;
                    try {
                        daoSession = DaoSessionHelper.openSession(fragment.activity, false);
                        final ObservationDao observationDao = daoSession.getObservationDao();
                        final Observation original = observationDao.load(fragment.observationId);

                        // The place's coordinates are read as text and compared to the latitude
                        // and longitude columns as strings.
                        JsonNode place = MapPositionUtils.findPlaceJson(fragment.activity, fragment.observationId);
                        String lon = place.get("lon").textValue();
                        String lat = place.get("lat").textValue();
                        // Only observations in the current observation's form with the selected
                        // species match, and the first match is used.
                        final List<Observation> existingObservations = observationDao.queryRaw(" where id_form=?"
                                + " AND latitude = ? AND longitude = ? AND id_specie = " + fragment.selectedSpeciesId,
                                String.valueOf(original.getId_form()), String.valueOf(lat), String.valueOf(lon));
                        // Without a match, only the precision and the button colour change.
                        if (!existingObservations.isEmpty()) {
                            long observationId =  existingObservations.get(0).getId();

                            // editMode must be set before setMapMode runs, because it reads the new
                            // value; editing can then be cancelled.
                            fragment.activity.editMode =  "update";

                            fragment.rootView.findViewById(R.id.cancel_edit_mode_button).setVisibility(View.VISIBLE);
                            fragment.activity.mapFragment.setMapMode(fragment.activity.editMode);

                            // The map keeps the current observation's id, while the matched
                            // observation's id goes to onOtherObservationSelected.
                            fragment.activity.mapFragment.setObservationId(fragment.observationId);

                            fragment.onOtherObservationSelected(String.valueOf(observationId));

                        }

                    } catch (Exception e) {
                        AppLog.error("FieldNotes", "Error TwoPanelsDetailFragment onCreateView:" + e.getMessage());
                        fragment.logger.report(e);
                    } finally {
                        // Released whether or not the lookup succeeded.
                        DaoSessionHelper.release();
                    }
                }
                break;
        }
    }

    public TwoPanelsDetailClickListener(TwoPanelsDetailFragment fragment, int mode)
    {
        super();
        this.mode = mode;
        this.fragment = fragment;
    }

    public TwoPanelsDetailClickListener(TwoPanelsDetailFragment fragment)
    {
        // Passes 100L to the base class, unlike the mode constructor, which uses the no-argument
        // base constructor.
        super(100L);
        this.mode = 3;
        this.fragment = fragment;
    }
}
