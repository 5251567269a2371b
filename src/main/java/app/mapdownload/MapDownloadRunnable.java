package app.mapdownload;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;

public final class MapDownloadRunnable implements Runnable {
   public final int mode;
   public final PreferenceMapDownloadMapActivity activity;

   public MapDownloadRunnable(PreferenceMapDownloadMapActivity activity, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      PreferenceMapDownloadMapActivity activity = this.activity;
      switch (mode) {
         case 0:
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // Each later lookup uses the previous result as its default, so the most specific
            // stored position wins: last_saved_* over last_*, then user_*, then 7.0 and 46.0. If
            // only last_longitude "8.5" is stored, longitude becomes 8.5 and latitude 46.0.
            String longitude = sharedPreferences.getString("user_longitude", "7.0");
            String latitude = sharedPreferences.getString("user_latitude", "46.0");
            longitude = sharedPreferences.getString("last_longitude", longitude);
            latitude = sharedPreferences.getString("last_latitude", latitude);
            longitude = sharedPreferences.getString("last_saved_longitude", longitude);
            latitude = sharedPreferences.getString("last_saved_latitude", latitude);
            WebView webView = activity.webView;
            StringBuilder builder = new StringBuilder();
            builder.append("javascript: centerMapAt(");
            builder.append(longitude);
            builder.append(", ");
            builder.append(latitude);
            builder.append(",1);");
            webView.loadUrl(builder.toString());
            break;
         case 1:
            if (activity.copyrightShown) {
               activity.downloadButton.setEnabled(true);
            } else {
               activity.downloadButton.setEnabled(false);
            }
            break;
         // Any mode other than 0 or 1 lands here. The null and showing checks avoid dismissing a
         // dialog that was never created or is already closed.
         default:
            Dialog dialog = activity.progressDialog;
            if (dialog != null && dialog.isShowing()) {
               activity.progressDialog.dismiss();
            }
      }


   }
}
