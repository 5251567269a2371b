/*
 * Looks up a place name on the server in the background. On the UI thread it then either centres
 * the map WebView on the result or shows an error dialog. doInBackground stores the found GeoPoint
 * in location and returns a status code, and onPostExecute reads both, so location is only relied
 * on when the code is 3. The dialog host is held apart from the activity so that dialogs can be
 * skipped when the host is gone or finishing.
 */
package app.mapdownload;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.sync.DrarerenSync;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.GeoPoint;
import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class LocationLookupTask extends AsyncTask {
   /**
    * Written on the background thread and read in onPostExecute, which runs only after
    * doInBackground has finished.
    */
   public GeoPoint location;
   public final PreferenceMapDownloadMapActivity activity;
   public final PreferenceMapDownloadMapActivity dialogHost;

   public LocationLookupTask(PreferenceMapDownloadMapActivity activity, PreferenceMapDownloadMapActivity dialogHost) {
      super();
      this.activity = activity;
      this.dialogHost = dialogHost;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      // Expects three strings in the order MapSearchQueryListener passes them: the query text,
      // then latitude, then longitude. They go to searchGeoPoint in that order, after the
      // activity's layerId.
      String[] strArr = (String[])params;
      Integer _error;
      Integer errorCode;
      PreferenceMapDownloadMapActivity activity = this.activity;

      try {
         DrarerenSync syncManager = new DrarerenSync(activity);
         this.location = syncManager.searchGeoPoint(activity.layerId, strArr[0], strArr[1], strArr[2]);
         GeoPoint point = this.location;
         // Status codes are 3 when a point was found and 5 when the server returned none. Code 1
         // covers a timeout, an unknown host or a socket failure, and code 2 covers any other
         // exception.
         if (point == null) {
            _error = 5;
         } else {
            _error = 3;
         }
      } catch (SocketTimeoutException socketTimeoutException) {
         _error = 1;
      } catch (UnknownHostException unknownHostException) {
         _error = 1;
      } catch (SocketException socketException) {
         _error = 1;
      } catch (Exception e) {
         _error = 2;
      }
      errorCode = _error;
      return errorCode;
   }

   @Override
   public final void onPostExecute(Object errorCode) {
      Integer error = (Integer)errorCode;
      PreferenceMapDownloadMapActivity activity = this.activity;
      InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      activity.searchView.clearFocus();

      // The search field loses focus before the outcome is handled, whatever that outcome is.
      activity.runOnUiThread(new DeferredActionRunnable(this, 5));
      Activity host = this.dialogHost;
      if (error == 1) {
         // A dialog needs a live window, so each one is shown only when the host exists and is not
         // finishing.
         if (host != null && !host.isFinishing()) {
            new AlertDialog.Builder(host)
               .setTitle(R.string.preference_map_download_map_connection_error_title)
               .setMessage(R.string.preference_map_download_map_connection_error_message)
               .setPositiveButton(android.R.string.ok, null)
               .create()
               .show();
         }
      } else if (error == 2) {
         if (host != null && !host.isFinishing()) {
            new AlertDialog.Builder(host)
               .setTitle(R.string.preference_map_download_map_general_error_title)
               .setMessage(R.string.preference_map_download_map_general_error_message)
               .setPositiveButton(android.R.string.ok, null)
               .create()
               .show();
         }
      } else if (error == 3) {
         WebView webView = activity.webView;
         StringBuilder stringBuilder = new StringBuilder();
         // Longitude comes before latitude. For a point at longitude 7.44 and latitude 46.95, the
         // resulting call is "javascript: centerMapAt(7.44, 46.95,1);".
         stringBuilder.append("javascript: centerMapAt(");
         stringBuilder.append(this.location.getLongitude());
         stringBuilder.append(", ");
         stringBuilder.append(this.location.getLatitude());
         stringBuilder.append(",1);");
         webView.loadUrl(stringBuilder.toString());
      } else if (error == 5) {
         if (host != null && !host.isFinishing()) {
            new AlertDialog.Builder(host)
               .setTitle(R.string.preference_map_download_map_no_data_title)
               .setMessage(R.string.preference_map_download_map_no_data_message)
               .setPositiveButton(android.R.string.ok, null)
               .create()
               .show();
         }
      }
   }
}
