/*
 * Routes view clicks to one of two behaviours, chosen by an integer kind, on an untyped target
 * object that is cast on every click. Kind 0 switches a ColonyExtendedActivity's colony number
 * between showing its text and button and showing its edit field. Kind 1 pauses or resumes a
 * ProgressCounter: it swaps the counter's drawables, cancels or recreates its countdown timer,
 * moves its state between 2 and 3, and writes timing values to its SharedPreferences under keys
 * ending in prefKeySuffix. A target of the wrong type throws for kind 0, while for kind 1 the
 * exception is caught and printed.
 */
package app.listeners;

import android.graphics.drawable.Drawable;
import android.view.View;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.ColonyExtendedActivity;
import ch.drareren.naturalist.util.ProgressCountDownTimer;
import ch.drareren.naturalist.util.ProgressCounter;

import java.util.Date;

public final class ClickDispatcher implements android.view.View.OnClickListener {
	@Override
	public final void onClick(View view) {
		// Any kind other than 0 or 1 makes the click do nothing.
		switch (kind) {
			case 0: {
				ColonyExtendedActivity colonyExtendedActivity = (ColonyExtendedActivity) target;
				// A visible button marks display mode, so the click hides the text and button and
				// shows the edit field; the next click brings display mode back.
				if (colonyExtendedActivity.colonyNumberButton.getVisibility() == View.VISIBLE) {
					colonyExtendedActivity.colonyNumberText.setVisibility(View.GONE);
					colonyExtendedActivity.colonyNumberButton.setVisibility(View.GONE);
					colonyExtendedActivity.colonyNumberEdit.setVisibility(View.VISIBLE);
					// Focus moves to the edit field so typing can start at once.
					colonyExtendedActivity.colonyNumberEdit.requestFocus();
				} else {
					colonyExtendedActivity.colonyNumberText.setVisibility(View.VISIBLE);
					colonyExtendedActivity.colonyNumberButton.setVisibility(View.VISIBLE);
					colonyExtendedActivity.colonyNumberEdit.setVisibility(View.GONE);
				}
			}
			return;
			case 1: {
				try {
					// State 2 means running and 3 means paused; with any other state the click has
					// no effect.
					if (((ch.drareren.naturalist.util.ProgressCounter) target).state == 2) {
						((ch.drareren.naturalist.util.ProgressCounter) target).timer.cancel();
						((ch.drareren.naturalist.util.ProgressCounter) target).timer = null;
						Drawable draw = ((ch.drareren.naturalist.util.ProgressCounter) target).context.getResources().getDrawable(R.drawable.customprogressbar_pause);
						((ch.drareren.naturalist.util.ProgressCounter) target).progressBar.setProgressDrawable(draw);
						draw = ((ch.drareren.naturalist.util.ProgressCounter) target).context.getResources().getDrawable(R.drawable.ic_play);
						((ch.drareren.naturalist.util.ProgressCounter) target).toggleButton.setImageDrawable(draw);
						((ch.drareren.naturalist.util.ProgressCounter) target).state = 3;
						// Total and remaining milliseconds are stored so the paused progress can
						// be read back from preferences, and commit writes them synchronously.
						android.content.SharedPreferences.Editor editor = ((ch.drareren.naturalist.util.ProgressCounter) target).prefs.edit();
						editor.putLong("pref_progress_bar_counter_max_" + ((ch.drareren.naturalist.util.ProgressCounter) target).prefKeySuffix, ((ch.drareren.naturalist.util.ProgressCounter) target).totalMillis);
						editor.putLong("pref_progress_bar_counter_finished_" + ((ch.drareren.naturalist.util.ProgressCounter) target).prefKeySuffix, ((ch.drareren.naturalist.util.ProgressCounter) target).remainingMillis);
						editor.commit();
					} else if (((ch.drareren.naturalist.util.ProgressCounter) target).state == 3) {
						android.content.SharedPreferences.Editor editor2 = ((ch.drareren.naturalist.util.ProgressCounter) target).prefs.edit();
						// The start timestamp is moved back by the time already elapsed: with
						// totalMillis 60000 and remainingMillis 45000, it becomes now minus 15000,
						// so now minus the stored start gives back the 15000 already counted.
						editor2.putLong("pref_progress_bar_counter_start_timestamp_" + ((ch.drareren.naturalist.util.ProgressCounter) target).prefKeySuffix, new Date().getTime() - (((ch.drareren.naturalist.util.ProgressCounter) target).totalMillis - ((ch.drareren.naturalist.util.ProgressCounter) target).remainingMillis));
						editor2.commit();
						Drawable draw = ((ch.drareren.naturalist.util.ProgressCounter) target).context.getResources().getDrawable(R.drawable.customprogressbar);
						((ch.drareren.naturalist.util.ProgressCounter) target).progressBar.setProgressDrawable(draw);
						draw = ((ch.drareren.naturalist.util.ProgressCounter) target).context.getResources().getDrawable(R.drawable.ic_pause);
						((ch.drareren.naturalist.util.ProgressCounter) target).toggleButton.setImageDrawable(draw);
						((ch.drareren.naturalist.util.ProgressCounter) target).timer = new ProgressCountDownTimer(((ProgressCounter) target), ((ch.drareren.naturalist.util.ProgressCounter) target).remainingMillis);
						((ch.drareren.naturalist.util.ProgressCounter) target).timer.start();
						((ch.drareren.naturalist.util.ProgressCounter) target).state = 2;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		}
	}
	
	// fields
	public final Object target;
	/**
	 * Picks the branch in onClick: 0 for the colony number toggle, 1 for the progress counter.
	 */
	public final int kind;
	
	// constructors
	public ClickDispatcher(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}
}
