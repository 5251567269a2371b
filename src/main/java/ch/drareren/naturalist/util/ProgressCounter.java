/*
 * Keeps a countdown progress bar tied to a start timestamp and duration stored in default shared
 * preferences under keys ending in prefKeySuffix, so restoring places the bar by wall-clock time.
 * restoreCounter works out how far the countdown has run, shows the total duration, sets the bar
 * and starts a ProgressCountDownTimer. That timer then updates this object's public fields every
 * second.
 */
package ch.drareren.naturalist.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.listeners.ClickDispatcher;

import java.util.Date;

public final class ProgressCounter {

	public final LinearLayout layout;
	public final ProgressBar progressBar;
	public final Context context;
	public final TextView timeText;
	public final TextView statusText;
	public final SharedPreferences prefs;
	public long totalMillis;
	/**
	 * Updated by the timer on each tick; restoreCounter reads the saved remaining value from
	 * preferences, not from this field.
	 */
	public long remainingMillis;
	public CountDownTimer timer;
	public final String prefKeySuffix;
	public final ImageView toggleButton;
	/**
	 * Starts as STATE_STOPPED and becomes STATE_STARTED once restoreCounter starts a timer.
	 */
	public int state;

	public ProgressCounter(LinearLayout layout, ProgressBar progressBar, long totalMillis, Context context, TextView timeText, TextView statusText, ImageView toggleButton, String prefKeySuffix) {
		this.progressBar = progressBar;
		this.totalMillis = totalMillis;
		this.context = context;
		this.prefKeySuffix = prefKeySuffix;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.timeText = timeText;
		this.statusText = statusText;
		this.layout = layout;
		this.toggleButton = toggleButton;
		this.state = STATE_STOPPED;
	}

	private static final int STATE_STOPPED = 1;
	private static final int STATE_STARTED = 2;

	public void restoreCounter() {
		// A stored max overrides the constructor's totalMillis. If neither is above zero, nothing
		// is shown.
		long savedMax = prefs.getLong("pref_progress_bar_counter_max_" + prefKeySuffix, 0);
		if (savedMax > 0) totalMillis = savedMax;
		if (totalMillis > 0) {
			long startTime = prefs.getLong("pref_progress_bar_counter_start_timestamp_" + prefKeySuffix, 0);
			// The first restore stores the current time, but the local startTime stays 0, so this
			// call starts from the full duration.
			if (startTime == 0) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("pref_progress_bar_counter_start_timestamp_" + prefKeySuffix, new Date().getTime());
				editor.commit();
			}

			long savedRemaining= prefs.getLong("pref_progress_bar_counter_finished_" + prefKeySuffix, -1);
			int percentage = 0;
			// A stored remaining value takes precedence over the wall-clock estimate. A stored 0,
			// or any negative value other than -1, leaves the counter hidden.
			if(savedRemaining != -1) {
				percentage = (int) (((totalMillis - savedRemaining) * 100) / totalMillis);
			} else {
				long timeElapsed = 0;
				if(startTime != 0) {
					timeElapsed = new Date().getTime() - startTime;
					// Counter has not yet reached the end
					if(timeElapsed < totalMillis) {
						savedRemaining = totalMillis - timeElapsed;
						percentage = (int) (((totalMillis - savedRemaining) * 100) / totalMillis);
					}
					// Counter has reached the end, display the bar area until the max
					else {
						percentage = 100;
						// With one millisecond left, the timer starts and reaches onFinish almost
						// at once, which shows the completed state.
						savedRemaining = 1;
					}
				} else {
					percentage = 0;
					savedRemaining = totalMillis;
				}
			}

			if(savedRemaining > 0) {
				// Time and text
				long savedMaxSeconds = totalMillis / 1000;
				int elapsedSeconds = (int) (savedMaxSeconds);
				int elapsedMinutes = (int) (savedMaxSeconds / 60);
				elapsedSeconds -= elapsedMinutes * 60;
				String elapsedTimeStr = String.format("%02d", elapsedMinutes) + ":" + String.format("%02d", elapsedSeconds);
				statusText.setText(    		
						elapsedTimeStr
				);
				layout.setVisibility(View.VISIBLE);
				// Slide bar fills the area matching the elapsed time
				progressBar.setProgress(percentage);

				timer = new ProgressCountDownTimer(this, savedRemaining);
				timer.start();
				state = STATE_STARTED;

				ClickDispatcher paUserClickListener = new ClickDispatcher(this, 1);
				toggleButton.setOnClickListener(paUserClickListener);
			}
		}
	}
}
