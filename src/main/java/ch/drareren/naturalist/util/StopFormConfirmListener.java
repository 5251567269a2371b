/*
 * Stops the current form when the user confirms, then opens FormEndActivity. If the host is a
 * PlusActivity it first saves that observation and marks it ready; for SpeciesWithNumberActivity
 * it clears the stored open observation id. Next, in one DAO session it resolves the form to
 * continue: it deletes the current observation through FormNavigator, or marks it ready, or falls
 * back to the latest unfinished ready observation. For simultaneous forms it may switch to the
 * first existing linked form and create an observation there. The results travel as intent extras
 * and the calling activity is finished.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.ui.addobservation.FormEndActivity;
import ch.drareren.naturalist.ui.addobservation.PlusActivity;
import ch.drareren.naturalist.ui.addobservation.SpeciesWithNumberActivity;

import de.greenrobot.dao.query.QueryBuilder;

import listeners.OneClickListener;
import logging.AppLog;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

// Stops the current form after confirmation and opens the form end screen.
public final class StopFormConfirmListener extends OneClickListener {
    public final int websiteProjectId;
    public final long observationId;
    public final Activity activity;
    public final Boolean simultaneous;
    public final String projectId;

    public StopFormConfirmListener(final int websiteProjectId, final long observationId,
                                   final Activity activity, final Boolean simultaneous,
                                   final String projectId) {
        this.activity = activity;
        this.observationId = observationId;
        this.simultaneous = simultaneous;
        this.projectId = projectId;
        this.websiteProjectId = websiteProjectId;
    }

    @Override
    public void onOneClick(final DialogInterface dialog, final int which) {
        // Local copies of the fields; the logic behaves the same as reading the fields directly.
        final Activity mActivity = activity;
        final long mObservationId = observationId;
        final Boolean mSimultaneous = simultaneous;
        final String mProjectId = projectId;
        final int mWebsiteProjectId = websiteProjectId;
        //delete current observation and stop form
        boolean updated = false;

        // Default preferences supply user_id below and receive the cleared
        // SpeciesWithNumberActivity key.
        SharedPreferences saved_values = PreferenceManager.getDefaultSharedPreferences(mActivity);

        ObservationUtils.cancelNotification(mActivity, 43423);

        // in case we finished an observation which was created from PlusActivity, we set the observation to READY
        if(mActivity.getClass() == PlusActivity.class) {
            // Disable buttons
            ((PlusActivity)mActivity).buttonsDisabled = true;

            // The exact-class check above excludes subclasses; the save uses the activity's own
            // ids, not this listener's fields.
            ObservationUtils.saveObservationFromPlus(((PlusActivity)mActivity), false,
                    ((PlusActivity)mActivity).observationId,
                    ((PlusActivity)mActivity).taxonomicId, true, false,
                    ((PlusActivity)mActivity).formId, true, false, 0L,
                    ((PlusActivity)mActivity).projectIdUniversal,
                    ((PlusActivity)mActivity).projectWebsiteId,
                    ((PlusActivity) mActivity).isSimultaneousForm);

            // Set this observation to ready
            try {
                // Reloads the observation by the activity's id and marks it ready; a failure is
                // logged and reported, but updated still becomes true afterwards.
                DaoSession daoSession = DaoSessionHelper.openSession( ((PlusActivity)mActivity), true);
                Observation currentObservation = daoSession.getObservationDao().load(((PlusActivity)mActivity).observationId);
                currentObservation.setForm_ready(true);
            currentObservation.update();
            } catch (Exception e) {
                AppLog.d("FieldApp","Error FinalizeObs:" + e.getMessage());
                ((PlusActivity)mActivity).errorReporter.report(e);
            }
            finally {
              // Released here so the second openSession below starts after this session is
              // released.
              DaoSessionHelper.release();
            }

            // updated = true makes the later branch mark the observation ready instead of deleting
            // it, even when other ready observations exist.
            updated = true;
        }

        // Exact class match; storing an empty string clears the open observation id, and apply
        // writes asynchronously.
        if(mActivity.getClass() == SpeciesWithNumberActivity.class) {
            SharedPreferences.Editor editor = saved_values.edit();
            editor.putString("species_with_number_open_obs_id", "");
            editor.apply();
        }

        // Bring up the form end screen
        final Intent intent = new Intent(mActivity, FormEndActivity.class);

        // Stays null if any lookup fails or no form is found, in which case FORM_ID is omitted.
        Long idFormContinue = null;
        Observation currentObservation = null;

        DaoSession daoSession = null;
        ObservationDao observationDao = null;
        Form currentForm = null;
        Form form = null;

        try {
            daoSession = DaoSessionHelper.openSession(mActivity,true);
            observationDao = daoSession.getObservationDao();
            // greenDAO load returns null for an unknown id, so the getId_form call then throws and
            // is caught below, leaving no form resolved.
            currentObservation = observationDao.load(mObservationId);
            FormDao formDao = daoSession.getFormDao();

            if( currentObservation.getId_form() != null )
            {

                // Lists the ready observations sharing the current one's form; this list is
                // fetched before any update below.
                QueryBuilder<Observation> qb = observationDao.queryBuilder();
                qb.where(ObservationDao.Properties.Id_form.eq(currentObservation.getId_form()),
                        ObservationDao.Properties.Form_ready.eq(true));
                List<Observation> observations = qb.list();

                // Example: two ready observations and a host other than PlusActivity deletes the
                // current observation and uses the form FormNavigator returns; zero ready
                // observations, or updated being true, takes the else branch.
                if((observations.size() != 0) && (!updated)) {
                    form = FormNavigator.deleteCurrentObservation(mActivity, mObservationId);
                }
                else {
                    // Load current form.
                    QueryBuilder<Form> qbf = formDao.queryBuilder();
                    qbf.where(FormDao.Properties.Id_form.eq(currentObservation.getId_form()));
                    currentForm = qbf.unique();

                    form = currentForm;

                    // Set current observation ready
                    currentObservation.setForm_ready(true);
                    // Marks the current observation ready so later queries count it as ready.
                    currentObservation.update();

                    // The list was read before the update above, so an empty list means no
                    // observation of this form was ready beforehand.
                    if( observations.size() == 0)
                        intent.putExtra("EXTRA_NULL_COUNT", true);

                }
            }
            else
            {
                // No form id: take the latest unfinished ready observation with a specie
                QueryBuilder<Observation> qb2 = observationDao.queryBuilder();
                // Unfinished, ready observations with a species set; descending Id with limit 1
                // selects the newest.
                qb2.where(ObservationDao.Properties.Finished.eq(false),
                        ObservationDao.Properties.Form_ready.eq(true),
                        ObservationDao.Properties.Id_specie.notEq(0));
                qb2.orderDesc(ObservationDao.Properties.Id);
                qb2.limit(1);

                currentObservation = qb2.unique();

                // A null result leaves form null, so no FORM_ID is added.
                if( currentObservation != null)
                {
                    // Get form.
                    QueryBuilder<Form> qbf = formDao.queryBuilder();
                    qbf.where(FormDao.Properties.Id_form.eq(currentObservation.getId_form()));
                    form = qbf.unique();
                }
            }

            // Get latest form
            if(form != null)
            {
                // The continuation id is the form's row id (getId), not the Id_form value used in
                // the queries.
                idFormContinue = form.getId();

                // simultaneous is unboxed here and again when building the intent, so it must be
                // non-null.
                if(mSimultaneous) {
                    LinkedHashMap hashProtocols = ObservationUtils.getSimultaneousForms(idFormContinue,
                            mActivity);

                    // Map values are cast to Long and loaded as form row ids.
                    if(hashProtocols != null) {
                        // Only the first existing simultaneous form is handled
                        for (Object protocol_id : hashProtocols.values()) {
                            // Ids with no stored form are skipped; the first form that loads ends
                            // the loop through the break below.
                            Form simultaneous_form = formDao.load((Long) protocol_id);
                            if (simultaneous_form == null) {
                                continue;
                            }
                            // From here FORM_ID points at the linked form, whether or not an
                            // observation is created for it.
                            idFormContinue = simultaneous_form.getId();

                            // Skip when the simultaneous form is the current one
                            if (!idFormContinue.equals(form.getId())) {
                                // Looks for ready observations of the linked form by its Id_form.
                                QueryBuilder<Observation> qbo = observationDao.queryBuilder();
                                qbo.where(ObservationDao.Properties.Id_form.eq(simultaneous_form.getId_form()),
                                        ObservationDao.Properties.Form_ready.eq(true));
                                List<Observation> all_observations_form = qbo.list();

                                if (all_observations_form.size() == 0) {
                                    // user_id falls back to 0 when it was never stored.
                                    int userId = saved_values.getInt("user_id", 0);

                                    // Create observation for this form since no ready one was found
                                    ObservationSaver.createObservation(saved_values, daoSession, observationDao, userId, 3, true, simultaneous_form, (new Date()).getTime(), mProjectId);

                                    // The newly created observation was the only one for this
                                    // form, so the end screen is told the count was empty.
                                    intent.putExtra("EXTRA_NULL_COUNT", true);
                                }
                            }
                            // Leaves the loop after the first linked form that exists, even when
                            // it is the current form.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and reported, and the end screen still opens with whatever extras
            // were set before the failure.
            AppLog.d("FieldApp","Error askConfirmationStopForm:" + e.getMessage());
            ObservationUtils.logger.report(e);
        } finally {
            // Released whether or not the queries succeeded.
            DaoSessionHelper.release();
        }

        if(idFormContinue != null)
            intent.putExtra("FORM_ID", idFormContinue);
        // projectId must be non-null; an empty string omits the extra.
        if(!mProjectId.equals(""))
            intent.putExtra("EXTRA_PROJECT_ID", mProjectId);
        // Zero means no website project, so the extra is omitted.
        if(mWebsiteProjectId != 0)
            intent.putExtra("PROJECT_ID_WEBSITE", mWebsiteProjectId);
        if(mSimultaneous)
            intent.putExtra("PROTOCOL_IS_SIMULTANEOUS_FORM", mSimultaneous);

        // If FormEndActivity is already in the task, the activities above it are cleared and the
        // existing instance gets the intent in onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        mActivity.startActivity(intent);
        // The calling screen is finished so that it does not stay behind the end screen.
        mActivity.finish();
    }
}
