/*
 * Forwards the dismissal of a popup window to the host fragment's listener through
 * onPopupDirectionDismiss.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final DetailShortcutFragment host;

    public PopupDismissListener(DetailShortcutFragment host) {
        this.host = host;
    }

    @Override
    public void onDismiss() {
        host.listener.onPopupDirectionDismiss();
    }
}
