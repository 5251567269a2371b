/*
 * Reacts to a view being attached or detached according to a mode fixed at construction. In mode
 * 0, attaching clears ObservationUtils.isDebugMode, and detaching reports a new exception through
 * ObservationUtils.logger if the flag is true by then. In every other mode the listener removes
 * itself on the first attach and requests insets once, and it ignores detach.
 */
package ch.drareren.naturalist.util;

import android.view.View;

import androidx.core.view.ViewCompat;

public
final class AttachStateListener implements View.OnAttachStateChangeListener {

    public final int mode;

    public AttachStateListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        switch (mode) {
            default: {
                v.removeOnAttachStateChangeListener(this);
                ViewCompat.requestApplyInsets(v);
                return;
            }
            case 0: {
                ObservationUtils.isDebugMode = false;
                return;
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        switch (mode) {
            case 0: {
                if (ObservationUtils.isDebugMode) {
                    ObservationUtils.logger.reportException(new Exception());
                }
                return;
            }
            default: {
                return;
            }
        }
    }
}
