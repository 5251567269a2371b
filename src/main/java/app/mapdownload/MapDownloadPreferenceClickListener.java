/*
 * Reacts to the map download preference by checking storage and then the network. It starts
 * MapLayerUpdateTask with a progress dialog only when both checks pass, and otherwise shows the
 * matching error dialog.
 */
package app.mapdownload;

import android.app.ProgressDialog;
import android.os.Environment;
import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;
import ch.drareren.naturalist.util.ObservationUtils;

public final class MapDownloadPreferenceClickListener implements Preference.OnPreferenceClickListener {
   public final PreferenceScreenActivity activity;

   public MapDownloadPreferenceClickListener(PreferenceScreenActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onPreferenceClick(Preference preference) {
      PreferenceScreenActivity activity = this.activity;
      // The mount check applies only when an external files directory exists. If
      // getExternalFilesDir returns null, the flow goes straight on to the network check.
      if (activity.getExternalFilesDir(null) != null && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.preference_map_download_external_not_mounted_title))
            .setMessage(activity.getString(R.string.preference_map_download_external_not_mounted_message))
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
      } else if (ObservationUtils.isNetworkConnected(activity) && !ObservationUtils.checkNetworkCached(activity)) {
         ProgressDialog progressDialog = new ProgressDialog(activity);
         // The dialog is kept on the activity so it stays reachable after this listener returns,
         // and the same instance is handed to the task.
         activity.progressDialogSecondary = progressDialog;
         MapLayerUpdateTask task = new MapLayerUpdateTask(activity, activity.progressDialogSecondary, 0, 0);
         Integer[] intArr = new Integer[0];
         // The task runs with no parameters; its inputs are the activity, the dialog and the two
         // zero constructor arguments.
         task.execute(intArr);
      } else {
         new AlertDialog.Builder(activity)
            .setTitle(R.string.login_dialog_connection_error_title)
            .setMessage(R.string.login_dialog_connection_error_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
      }

      return false;
   }
}
