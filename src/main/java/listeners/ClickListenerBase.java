/*
 * Lets a tap through only if at least interval milliseconds have passed since the last tap that
 * reached onSingleClick. The time comes from the elapsed-realtime clock, so changing the wall
 * clock does not move the window.
 */
package listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * A View.OnClickListener that ignores a tap coming sooner than the interval after the last one it
 * passed on, so a double tap does not run the action twice. Subclasses implement onSingleClick; one
 * that overrides onClick itself handles every tap.
 */
public abstract class ClickListenerBase implements View.OnClickListener {
    public final long interval;
    public long lastClickTime;

    public ClickListenerBase() {
        this(1000L);
    }

    public ClickListenerBase(long interval) {
        this.interval = interval;
    }

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        // lastClickTime is 0 until a first tap passes, so that tap always runs. Dropped taps do
        // not restart the window: with interval 1000, taps at 5000, 5600 and 6000 ms run the first
        // and the last, because 6000 - 5000 is not below 1000.
        if (lastClickTime != 0 && now - lastClickTime < interval) {
            return;
        }
        lastClickTime = now;
        onSingleClick(view);
    }

    public abstract void onSingleClick(View view);
}
