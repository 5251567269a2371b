/*
 * Handles the two buttons of the form-removal dialog opened by FormRemovalClickListener, reading
 * the activity, observation id, callback and request code from that parent. Mode 0 keeps the
 * observation but turns it into a placeholder with no quantity. Its species id is derived from the
 * taxonomic group of its form, and completion is then reported through the callback. Any other
 * mode deletes the observation together with its form through ObservationSaver.
 */
package ch.drareren.naturalist.util;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Observation;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import listeners.OneClickListener;
import logging.AppLog;

public
final class ObservationRemovalClickListener extends OneClickListener {

    public final int mode;
    public final FormRemovalClickListener parent;

    public ObservationRemovalClickListener(FormRemovalClickListener parent, int mode) {
        this.mode = mode;
        this.parent = parent;
    }

    @Override
    public void onOneClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                FragmentActivity activity = parent.activity;
                final long observationId = parent.observationId;
                ProgressListener callback = parent.callback;
                try {
                    DaoSession session = DaoSessionHelper.openSession(activity, true);
                    AbstractDao obsDao = session.getObservationDao();
                    AbstractDao formDao = session.getFormDao();
                    Observation obs = (Observation) obsDao.load(observationId);
                    // Nothing changes, and the callback is not called, when the observation has no
                    // form id, no form matches, or the form's taxonomic group is null.
                    if (obs.getId_form() != null) {
                        QueryBuilder<Form> qb = formDao.queryBuilder();
                        qb.where(FormDao.Properties.Id_form.eq(obs.getId_form()));
                        // unique returns null when no form matches; more than one match throws,
                        // and the catch below logs and reports it.
                        Form form = qb.unique();
                        if (form != null) {
                            Long taxoGroupId = form.getId_taxo_group();
                            if (taxoGroupId != null) {
                                // Group ids other than 1 are offset by 10000, so group 3 gives
                                // species 10003, while group 1 maps to 10000.
                                if (taxoGroupId.intValue() != 1) {
                                    obs.setId_specie(taxoGroupId + 10000L);
                                } else {
                                    obs.setId_specie(10000L);
                                }
                                obs.setQuantity(0);
                                obs.setEstimation_code("NO_VALUE");
                                obs.setAtlas_code(0);
                                obsDao.update(obs);
                                callback.onFinished();
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.d("Drareren", "Error in removeObservation onOneClick yes:" + e.getMessage());
                    ObservationUtils.logger.reportException(e);
                } finally {
                    // Runs on every path, including exceptions, so the session opened above is
                    // always released.
                    DaoSessionHelper.release();
                }
                break;
            }
            default: {
                ObservationSaver.deleteObservationAndForm(parent.activity, parent.observationId, parent.callback, parent.requestCode);
                break;
            }
        }
    }
}
