/*
 * The dialog counterpart of ClickListenerBase. It uses the same elapsed-realtime window, held as
 * an int, and passes the dialog and the button index on to onOneClick.
 */
package listeners;

import android.content.DialogInterface;
import android.os.SystemClock;

/**
 * A dialog button listener that ignores a click coming sooner than the interval (ms) after the last
 * one it passed on. Subclasses implement onOneClick.
 */
public abstract class OneClickListener implements DialogInterface.OnClickListener {
    public final int interval;
    public long lastClickTime;

    public OneClickListener() {
        this(1000);
    }

    public OneClickListener(int interval) {
        this.interval = interval;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long now = SystemClock.elapsedRealtime();
        // The first click always passes because lastClickTime starts at 0. Dropped clicks do not
        // move the window: with interval 1000, clicks at 2000, 2500 and 3000 ms run the first and
        // the last.
        if (lastClickTime != 0 && now - lastClickTime < interval) {
            return;
        }
        lastClickTime = now;
        onOneClick(dialog, which);
    }

    public abstract void onOneClick(DialogInterface dialog, int which);
}
