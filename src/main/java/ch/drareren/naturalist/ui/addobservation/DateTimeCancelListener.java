/*
 * Cancels the dialog; when showNext is false it then shows the activity's trace dialog built with
 * true.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.DialogInterface;

/**
 * Handle the cancel action
 */
public final class DateTimeCancelListener implements DialogInterface.OnClickListener {
	public final DateTimeFormIsPreviousActivity act;
	public final boolean showNext;

	public DateTimeCancelListener(DateTimeFormIsPreviousActivity act, boolean next) {
		this.act = act;
		this.showNext = next;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();

		// With showNext true the cancel only closes the dialog.
		if (!showNext) {
			act.buildTraceDialog(true).show();
		}
	}
}
