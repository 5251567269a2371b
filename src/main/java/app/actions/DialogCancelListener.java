/*
 * Handles the cancelling of a dialog according to kind. Kind 0 treats the target as a LoginTask
 * and clears its stored preferences. Any other kind treats the target as a MapActivity, cancels
 * its formObservationHelper and then posts a MapActivityUiRunnable with code 9 to the UI thread.
 */
package app.actions;

import android.content.DialogInterface;
import android.os.AsyncTask;

import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.addobservation.MapActivityUiRunnable;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
  public final int kind;
  public final Object target;

  public DialogCancelListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    int kind = this.kind;
    Object target = this.target;
    switch (kind) {
        case 0:
          ((LoginTask) target).clearPreferences();
          return;
    default:  
          MapActivity mapActivity = (MapActivity) target;
          Object task = mapActivity.formObservationHelper;
          // The helper is cancelled only when it is an AsyncTask, and instanceof is false for
          // null, so a null helper is skipped.
          if (task instanceof AsyncTask) {
              ((AsyncTask) task).cancel(true);
          }
          mapActivity.runOnUiThread(new MapActivityUiRunnable(mapActivity, 9));
          return;
      }
  }
}
