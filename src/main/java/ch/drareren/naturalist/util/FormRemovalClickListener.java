/*
 * Dialog click handler that deletes a stored observation through ObservationSaver, sometimes
 * together with its form. It passes along the activity, observation id, progress callback and
 * request code held in its final fields. The mode given at construction decides the action: mode 0
 * and modes above 1 delete only the observation, while mode 1 checks deleteDirectly and
 * confirmFirst. When mode 1 needs the user to decide, it opens a second dialog whose buttons are
 * ObservationRemovalClickListener instances that point back to this object and read its fields.
 */
package ch.drareren.naturalist.util;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import ch.drareren.naturalist.R;

import listeners.OneClickListener;

public final class FormRemovalClickListener extends OneClickListener {

    public final int mode;
    public final FragmentActivity activity;
    public final Long observationId;
    public final ProgressListener callback;
    public final int requestCode;
    public final boolean deleteDirectly;
    public final boolean confirmFirst;

    public FormRemovalClickListener(int mode, FragmentActivity activity, Long localObservationId, ProgressListener callback, int requestCode, boolean deleteDirectly, boolean confirmFirst) {
        this.mode = mode;
        this.activity = activity;
        observationId = localObservationId;
        this.callback = callback;
        this.requestCode = requestCode;
        this.deleteDirectly = deleteDirectly;
        this.confirmFirst = confirmFirst;
    }

    @Override
    public void onOneClick(DialogInterface dialog, int which) {
        FragmentActivity activity;
        Long observationId;
        ProgressListener callback;
        int requestCode;
        activity = this.activity;
        observationId = this.observationId;
        callback = this.callback;
        requestCode = this.requestCode;
        switch (mode) {
            case 0: {
                ObservationSaver.deleteObservation(activity, observationId, callback, requestCode);
                break;
            }
            case 1: {
                // deleteDirectly wins over confirmFirst. When both are false, a dialog asks the
                // user: OK (child mode 1) deletes both the observation and its form, and Cancel
                // (child mode 0) rewrites the observation instead of deleting it.
                if (deleteDirectly)
                    ObservationSaver.deleteObservation(activity, observationId, callback, requestCode);
                else if (confirmFirst)
                    ObservationSaver.deleteObservationAndForm(activity, observationId, callback, requestCode);
                else new AlertDialog.Builder(activity)
                        .setMessage(R.string.home_dialog_removeform_title)
                        .setPositiveButton(android.R.string.ok,
                                new ObservationRemovalClickListener(this, 1))
                        .setNegativeButton(android.R.string.cancel,
                                new ObservationRemovalClickListener(this, 0))
                        .create()
                        .show();
                break;
            }
            default: {
                // Negative modes do nothing
                if (mode > 1) {
                    ObservationSaver.deleteObservation(activity, observationId, callback, requestCode);
                }
                break;
            }
        }
    }
}
