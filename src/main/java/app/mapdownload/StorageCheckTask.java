/*
 * Measures the map cache in the background, then on the UI thread shows the usage line and enables
 * or disables the add button, with warnings. doInBackground clears the activity's ready flag and
 * fills usedSpace and usableSpace. onPostExecute copies those into lastSizeUsed and lastSizeLeft
 * and sets ready again. The first parameter must be the storage limit in megabytes.
 */
package app.mapdownload;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import reporting.ErrorReporter;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadActivity;
import ch.drareren.naturalist.util.ObservationUtils;

public final class StorageCheckTask extends AsyncTask {
   public final PreferenceMapDownloadActivity activity;
   public long usableSpace;
   public long usedSpace;

   public StorageCheckTask(PreferenceMapDownloadActivity activity) {
      super();
      this.usableSpace = 0;
      this.usedSpace = 0;
      this.activity = activity;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      Integer[] integerArr = (Integer[])params;
      PreferenceMapDownloadActivity activity = this.activity;
      activity.ready = false;

      try {
         this.usedSpace = ObservationUtils.getDirSize(activity.cacheDir, 10);
         this.usableSpace = activity.cacheDir.getUsableSpace();
      } catch (Exception exception) {
         activity.logger.report(exception);
         // An empty string signals failure. onPostExecute then changes nothing, and ready stays
         // false.
         return "";
      }

      int _usedSpace = (int)(this.usedSpace / (long)1000 / (long)1000);
      int maxStorageSpace = integerArr[0];
      int usedSpacePercent;
      if (maxStorageSpace != 0) {
         // Integer percent of the limit, so 150 MB used of a 600 MB limit gives 25. A limit of 0
         // counts as full.
         usedSpacePercent = _usedSpace * 100 / maxStorageSpace;
      } else {
         usedSpacePercent = 100;
      }

      String statusText = String.format(
         activity.getString(R.string.preference_map_download_storage_status), _usedSpace, usedSpacePercent, maxStorageSpace
      );
      return statusText;
   }

   @Override
   public final void onPostExecute(Object status) {
      String statusText = (String)status;
      if (statusText != "") {
         PreferenceMapDownloadActivity activity = this.activity;
         activity.storageStatusView.setText(statusText);
         // White at about 70 percent opacity is the normal text colour; the red cases below
         // override it.
         activity.storageStatusView.setTextColor(Color.argb(179, 255, 255, 255));
         long sizeLeft = activity.lastSizeLeft = this.usableSpace;
         long sizeUsed = activity.lastSizeUsed = this.usedSpace;
         activity.ready = true;
         ErrorReporter reporter = ObservationUtils.logger;
         // less than 20 MiB of free space
         if (sizeLeft / 1048576.0F < 20.0F) {
            // The free-space test outranks the limit test, so with too little free space the add
            // button is disabled whatever the limit is.
            activity.storageStatusView.setTextColor(-65536);
            activity.addButton.setEnabled(false);
            Activity host = activity.self;
            if (host != null && !host.isFinishing()) {
               AlertDialog dialog = new AlertDialog.Builder(activity.self)
                  .setTitle(R.string.preference_map_download_map_not_enaugh_storage_title)
                  .setMessage(
                     String.format(activity.getString(R.string.preference_map_download_map_not_enaugh_storage_message), 20)
                  )
                  .setPositiveButton(android.R.string.ok, null)
                  .create();
               dialog.show();
            }
         } else {
            long _storageLimit = activity.storageLimit;
            // Used space is counted here in decimal megabytes, while the free-space test uses
            // binary ones. With 512,000,000 bytes used and a limit of 500, this branch runs.
            if (sizeUsed / 1000000L >= _storageLimit) {
               activity.storageStatusView.setTextColor(-65536);
               activity.addButton.setEnabled(false);
               long lastSizeUsed = activity.lastSizeUsed;
               // The bar and limit_storage are raised to the used amount, 512 in that example, but
               // storageLimit itself is left as it was.
               if (lastSizeUsed / 1000000L != activity.storageLimit) {
                  int limit = (int)(lastSizeUsed / (long)1000 / (long)1000);
                  activity.limitSeekBar.setProgress(limit);
                  SharedPreferences.Editor editor = activity.preferences.edit();
                  editor.putInt("limit_storage", activity.limitSeekBar.getProgress());
                  editor.apply();
               }

               Activity host = activity.self;
               if (host != null && !host.isFinishing()) {
                  AlertDialog dialog = new AlertDialog.Builder(activity.self)
                     .setTitle(R.string.preference_map_download_map_local_storage_limit_reached_title)
                     .setMessage(R.string.preference_map_download_map_local_storage_limit_reached_message)
                     .setPositiveButton(android.R.string.ok, null)
                     .create();
                  dialog.show();
               }
            } else {
               // The add button is enabled only when both free space and the limit allow another
               // download.
               activity.addButton.setEnabled(true);
            }
         }
      }

   }
}
