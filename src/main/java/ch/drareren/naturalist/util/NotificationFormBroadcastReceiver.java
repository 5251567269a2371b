/*
 * A broadcast receiver whose onReceive is empty, so any broadcast it receives is ignored.
 */
package ch.drareren.naturalist.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationFormBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
	}
}
