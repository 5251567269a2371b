/*
 * Vibrates the device once, or twice when repeat is set, each time it runs. It gets the Vibrator
 * from VibratorManager on SDK 31+ and from the older service before that. It builds a timing
 * pattern from duration and plays it as a VibrationEffect on SDK 26+, or through the older vibrate
 * call.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

public final class VibrationTask implements Runnable {
    public final Activity activity;
    public final boolean repeat;
    public final long duration;

    public VibrationTask(Activity activity, boolean repeat, long duration) {
        super();
        this.activity = activity;
        this.repeat = repeat;
        this.duration = duration;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void run() {
        Vibrator vibrator;
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vibratorManager = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }

        long[] pattern = null;
        if (repeat) {
            // Timings alternate between off and on: a duration of 200 gives no delay, 200 ms on,
            // 100 ms off, then 200 ms on.
            pattern = new long[]{0, duration, 100, duration};
        } else {
            pattern = new long[]{0, duration};
        }

        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationUtils.createWaveform(pattern));
        } else {
            // -1 plays the pattern once without repeating.
            vibrator.vibrate(pattern, -1);
        }
    }
}
