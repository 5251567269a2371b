/*
 * Drives a ProgressCounter's bar and elapsed-time label once per second until the remaining time
 * runs out. It then switches the bar to its end drawable, copies the status text into the time
 * label and hides the toggle button.
 */
package ch.drareren.naturalist.util;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.View;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;

public final class ProgressCountDownTimer extends CountDownTimer {
	
	public final ProgressCounter counter;

	public ProgressCountDownTimer(ProgressCounter progressCounter, long millisInFuture) {
		super(millisInFuture, 1000);
		counter = progressCounter;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		counter.remainingMillis = millisUntilFinished;
		// Elapsed share of totalMillis in whole percent. With totalMillis 300000 and 180000 left,
		// 120000 ms have elapsed, which gives 40 and a label of 02:00. totalMillis must be above
		// zero.
		int progress = (int) (((counter.totalMillis - millisUntilFinished) * 100) / counter.totalMillis);
		long elapsedMillis = counter.totalMillis - millisUntilFinished;
		long elapsedSeconds = elapsedMillis / 1000;
		int elapsedMinutes = (int) (elapsedSeconds / 60);
		elapsedSeconds -= elapsedMinutes * 60;
		String elapsedTimeStr = String.format("%02d", elapsedMinutes) + ":" + String.format("%02d", elapsedSeconds);
		counter.timeText.setText(elapsedTimeStr);
		counter.progressBar.setProgress(progress);
	}

	@Override
	public void onFinish() {
		counter.progressBar.setProgress(100);
		Drawable d = ContextCompat.getDrawable(counter.context, R.drawable.customprogressbar_end);
		counter.progressBar.setProgressDrawable(d);
		counter.timeText.setText(counter.statusText.getText());
		counter.toggleButton.setVisibility(View.GONE);
	}
}
