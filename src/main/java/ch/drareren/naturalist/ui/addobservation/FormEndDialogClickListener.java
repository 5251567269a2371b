/*
 * Answers a button of the dialog shown at the end of a form: action 0 saves through
 * FormEndActivity.saveForm, and any other action aborts. Aborting stops the trace service and
 * cancels a notification. It then deletes the current observation or form and either reopens
 * FormEndActivity for the form that remains or returns home. The dialog's which argument is
 * ignored; only the action fixed at construction decides what happens.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import ch.drareren.naturalist.dao.Form;

public final class FormEndDialogClickListener extends listeners.OneClickListener {
    private final int action;
    private final boolean fromExisting;
    private final long formId;
    private final long observationId;
    private final Activity activity;

    /**
     * activity must be a FormEndActivity when action is 0, since the save branch casts it.
     */
    public FormEndDialogClickListener(Activity activity, boolean fromExisting, long formId, long observationId, int action) {
        this.action = action;
        this.activity = activity;
        this.fromExisting = fromExisting;
        this.formId = formId;
        this.observationId = observationId;
    }

    @Override
    public void onOneClick(DialogInterface dialog, int which) {

        switch (action) {
            /**
             * Save
             */
            case 0: {
                FormEndActivity formEndActivity = (FormEndActivity) activity;
                boolean fromExisting = this.fromExisting;
                long formId = this.formId;
                long observationId = this.observationId;
                // fromExisting, formId and observationId are passed on unchanged from the
                // constructor.
                formEndActivity.saveForm(formId, observationId, fromExisting);
                break;
            }
            /**
             * Abort
             */
            default:
                // Trace
                ch.drareren.naturalist.util.FormNavigator.stopTraceService(activity);
                ch.drareren.naturalist.util.ObservationUtils.cancelNotification(activity, 43423);

                // For a new observation, the deletion returns the remaining form. The form end
                // screen reopens only if that form has no stop time yet; a stopped or missing form
                // leads home.
                if(!fromExisting) {
                    Form finalForm = ch.drareren.naturalist.util.FormNavigator.deleteCurrentObservation(activity, formId);
                    if (finalForm != null && finalForm.getTime_stop() == null) {
                        Intent taxonomyIntent = new Intent(activity, FormEndActivity.class);
                        taxonomyIntent.putExtra("FORM_ID", finalForm.getId());
                        // CLEAR_TOP with SINGLE_TOP brings an existing FormEndActivity forward and
                        // clears what is above it. finish() closes this screen so the back stack
                        // does not keep it.
                        taxonomyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(taxonomyIntent);
                        activity.finish();
                    } else {
                        ch.drareren.naturalist.util.FormNavigator.goToHome(activity);
                    }
                } else if(formId != 0) {
                    Form finalForm = ch.drareren.naturalist.util.FormNavigator.deleteCurrentObservation(activity, formId);

                    if (finalForm != null) {
                        Intent taxonomyIntent = new Intent(activity, FormEndActivity.class);
                        taxonomyIntent.putExtra("FORM_ID", finalForm.getId());
                        taxonomyIntent.putExtra("IS_PREVIOUS_OBSERVATION", true);
                        taxonomyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(taxonomyIntent);
                        activity.finish();
                    } else {
                        ch.drareren.naturalist.util.FormNavigator.goToHome(activity);
                    }
                } else {
                    // With formId 0, deleteCurrentForm is called with observationId instead, and
                    // its result is handled as in the branch above.
                    Form finalForm = ch.drareren.naturalist.util.FormNavigator.deleteCurrentForm(activity, observationId);

                    if (finalForm != null) {
                        Intent taxonomyIntent = new Intent(activity, FormEndActivity.class);
                        taxonomyIntent.putExtra("FORM_ID", finalForm.getId());
                        taxonomyIntent.putExtra("IS_PREVIOUS_OBSERVATION", true);
                        taxonomyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(taxonomyIntent);
                        activity.finish();
                    } else {
                        ch.drareren.naturalist.util.FormNavigator.goToHome(activity);
                    }
                }
                break;
        }
    }
}
