/*
 * Does UI-thread follow-up work for a MapLayerUpdateTask, chosen by the variant given at
 * construction: variant 0 shows the generic status error toast, and every other value dismisses
 * the task's progress dialog.
 */
package app.mapdownload;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.ObservationUtils;

public final class DialogDismissRunnable implements Runnable {
    public final int variant;

    public final  MapLayerUpdateTask owner;

    public DialogDismissRunnable(MapLayerUpdateTask owner, int variant) {
        this.variant = variant;
        this.owner = owner;
    }

    @Override
    public void run() {
        int cur_vari;
        MapLayerUpdateTask self;
        cur_vari = this.variant;
        self = this.owner;
        switch (cur_vari) {
            case 0:
                // The toast is skipped once the activity is null or finishing, so a failure that
                // arrives after the user has left the screen shows nothing.
                if (self.activity != null
                        && !self.activity.isFinishing()) {
                    ObservationUtils.showToast(self.activity, self.activity
                            .getString(R.string.home_textview_status_error));
                }
                break;
            default:
                if (self.progressDialog != null && self.progressDialog.isShowing()) {
                    self.progressDialog.dismiss();
                }
                break;
        }
        
    }

}
