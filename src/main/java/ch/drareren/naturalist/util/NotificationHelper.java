/*
 * Prepares two notification builders from string and drawable resources. formBuilder uses channel
 * "FORM_CHANNEL" with a title, a description and an accent colour. syncBuilder uses "SYNC_CHANNEL"
 * with only a title.
 */
package ch.drareren.naturalist.util;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import ch.drareren.naturalist.R;

public final class NotificationHelper {
   public NotificationCompat.Builder formBuilder = null;
   public NotificationCompat.Builder syncBuilder = null;
   public static NotificationHelper instance;

   public NotificationHelper(Context context) {
      // Both builders alert only once, use a vibration pattern holding only a zero delay, and use
      // default priority 0.
      this.formBuilder = (new NotificationCompat.Builder(context, "FORM_CHANNEL")).setSmallIcon(R.drawable.observation_id_form_recording).setContentTitle(context.getString(R.string.form_notification_title)).setContentText(context.getString(R.string.form_notification_description)).setColor(-65536).setOnlyAlertOnce(true).setVibrate(new long[]{0L}).setPriority(0);
      this.syncBuilder = (new NotificationCompat.Builder(context, "SYNC_CHANNEL")).setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.sync_notification_title)).setOnlyAlertOnce(true).setVibrate(new long[]{0L}).setPriority(0);
   }
}
