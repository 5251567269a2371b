/*
 * Holds the arguments needed to stop a form and, each time it runs, shows a confirmation dialog.
 * The OK button hands these values unchanged to a new StopFormConfirmListener, which does the
 * actual stopping; Cancel has no listener and only dismisses.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;

// Shows the confirmation dialog before stopping the current form.
public final class StopFormConfirmDialog implements Runnable {
    /**
     * Public final values copied into the listener on every run.
     */
    public final int websiteProjectId;
    public final long observationId;
    public final Activity activity;
    public final Boolean simultaneous;
    public final String projectId;

    public StopFormConfirmDialog(final int websiteProjectId, final long observationId,
                                 final Activity activity, final Boolean simultaneous,
                                 final String projectId) {
        this.activity = activity;
        this.observationId = observationId;
        this.simultaneous = simultaneous;
        this.projectId = projectId;
        this.websiteProjectId = websiteProjectId;
    }

    @Override
    public void run() {
        // A new dialog is built and shown per call; nothing is stopped until the user presses OK.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.home_confirmation)
        .setMessage(R.string.home_areyousure_form)
                .setPositiveButton(android.R.string.ok, new StopFormConfirmListener(websiteProjectId, observationId, activity, simultaneous, projectId))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }
}
