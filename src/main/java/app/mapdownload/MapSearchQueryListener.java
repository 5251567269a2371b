/*
 * Starts a place search when the user submits the search field. A cancellable progress dialog is
 * shown, and a LocationLookupTask runs with the query and the last saved position; the task is
 * kept in the activity's mapDownloader.
 */
package app.mapdownload;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;

import app.webview.ProgressCancelListener;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;

public final class MapSearchQueryListener implements SearchView.OnQueryTextListener {
   public final PreferenceMapDownloadMapActivity activity;

   public MapSearchQueryListener(PreferenceMapDownloadMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onQueryTextChange(String text) {
      // Returning true marks each keystroke as handled, so typing alone triggers nothing.
      return true;
   }

   @Override
   public final boolean onQueryTextSubmit(String text) {
      PreferenceMapDownloadMapActivity activity = this.activity;
      (activity.progressDialog = new ProgressDialog(activity)).setMessage(activity.getString(R.string.preference_map_download_map_progress_message));
      activity.progressDialog.setCancelable(true);
      activity.progressDialog.setCanceledOnTouchOutside(false);
      activity.progressDialog.setOnCancelListener(new ProgressCancelListener(activity, 1));
      // When the activity is finishing, the dialog is still created and stored but is not shown.
      if (!activity.isFinishing()) {
         activity.progressDialog.show();
      }

      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
      String latitude = sharedPreferences.getString("last_saved_latitude", "46.0");
      String longitude = sharedPreferences.getString("last_saved_longitude", "7.0");
      LocationLookupTask task = new LocationLookupTask(activity, activity);
      activity.mapDownloader = task;
      // The order must match what LocationLookupTask expects: text, latitude, longitude. Unlike
      // MapDownloadRunnable, only the last_saved_* keys are read, with defaults of 46.0 and 7.0.
      task.execute(new String[]{text, latitude, longitude});
      return true;
   }
}
