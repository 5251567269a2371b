/*
 * Asks the user to confirm a sync when a usable network is present, and hands the confirmed choice
 * to ClickHandler. Without a usable network it shows the shared connection error dialog.
 */
package app.mapdownload;

import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import app.actions.ClickHandler;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;
import ch.drareren.naturalist.util.ObservationUtils;

public final class TaxoWebsiteSyncClickListener implements Preference.OnPreferenceClickListener {
   public final PreferenceScreenActivity activity;

   public TaxoWebsiteSyncClickListener(PreferenceScreenActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onPreferenceClick(Preference preference) {
      PreferenceScreenActivity activity = this.activity;
      // Uses the same network rule as MapDownloadPreferenceClickListener: connected, and not
      // flagged by checkNetworkCached.
      if (ObservationUtils.isNetworkConnected(activity) && !ObservationUtils.checkNetworkCached(activity)) {
         new AlertDialog.Builder(activity)
               .setTitle(R.string.preference_taxo_website_sync_title)
               .setMessage(R.string.preference_taxo_website_sync_message)
               .setPositiveButton(android.R.string.ok, new ClickHandler(this, 21))
               .setNegativeButton(R.string.cancel, null).create().show();
      } else {
         new AlertDialog.Builder(activity)
            .setTitle(R.string.login_dialog_connection_error_title)
            .setMessage(R.string.login_dialog_connection_error_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
      }

      // Returning false leaves the click to the framework's default handling.
      return false;
   }
}
