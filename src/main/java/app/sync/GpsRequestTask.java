/*
 * A timer task that asks the shared timer's location manager for GPS updates when it runs, unless
 * the timer's requestingUpdates flag shows that they are already on. The flag is raised before the
 * request so that later runs don't register the listener again, and it is lowered if the request
 * throws so that a later run tries again.
 */
package app.sync;

import android.os.Looper;

import ch.drareren.naturalist.service.TraceServiceLMTimer;

import java.util.TimerTask;

public final class GpsRequestTask extends TimerTask {

    /**
     * Picks the switch branch; 0 and every other value run the same request logic.
     */
    public final int type;

    public final TraceServiceLMTimer timer;

    public GpsRequestTask(TraceServiceLMTimer timer, int i) {
        this.type = i;
        this.timer = timer;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                int i = TraceServiceLMTimer.DEFAULT_VALUE;
                try {
                    if (!this.timer.requestingUpdates) {
                        this.timer.requestingUpdates = true;
                        // Asks for updates at most every 1000 ms and only after 5 metres of
                        // movement, with callbacks on the main thread.
                        this.timer.locationManager.requestLocationUpdates("gps", 1000L, 5.0f, this.timer.locationListener, Looper.getMainLooper());
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // Missing permission or provider: skip this attempt, the next one asks again.
                    this.timer.requestingUpdates = false;
                }
                return;
            default:
                try {
                    if (!this.timer.requestingUpdates) {
                        this.timer.requestingUpdates = true;
                        this.timer.locationManager.requestLocationUpdates("gps", 1000L, 5.0f, this.timer.locationListener, Looper.getMainLooper());
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // Missing permission or provider: skip this attempt, the next one asks again.
                    this.timer.requestingUpdates = false;
                }
                return;
        }
    }
}
