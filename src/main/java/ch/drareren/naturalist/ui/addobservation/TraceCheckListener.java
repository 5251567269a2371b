/*
 * Writes a check box's state into the mobile_ask_trace preference of a
 * DateTimeFormIsPreviousActivity. It stores the inverse, so 1 keeps the trace warning popup
 * showing and 0 stops it.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CompoundButton;

/**
 * Mode 0 saves the popup's "don't ask again" choice.
 */
public final class TraceCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    /**
     * Typed as KeyEvent.Callback, so any activity can be passed in, but mode 0 casts it to
     * DateTimeFormIsPreviousActivity.
     */
    public final KeyEvent.Callback target;

    public TraceCheckListener(KeyEvent.Callback callback, int i) {
        this.mode = i;
        this.target = callback;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.mode;
        KeyEvent.Callback callback = this.target;
        switch (i) {
            case 0:
                SharedPreferences.Editor edit = ((DateTimeFormIsPreviousActivity) callback).preferences.edit();
                edit.putInt("mobile_ask_trace", z ? 0 : 1);
                edit.apply();
                return;
            // Any mode other than 0 ignores the change.
            default:
                return;
        }
    }
}
