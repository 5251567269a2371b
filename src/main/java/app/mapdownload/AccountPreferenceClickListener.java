/*
 * Handles a click on the account preference by showing one of three dialogs, chosen from the host
 * activity's nbObservations count and unfinishedForm flag. Only the first dialog offers an action,
 * and it passes that action to ClickHandler.
 */
package app.mapdownload;

import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import app.actions.ClickHandler;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;

public final class AccountPreferenceClickListener implements Preference.OnPreferenceClickListener {
   public final PreferenceScreenActivity activity;

   public AccountPreferenceClickListener(PreferenceScreenActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onPreferenceClick(Preference preference) {
      PreferenceScreenActivity activity = this.activity;
      AlertDialog alertDialog;
      // The user may proceed only when nbObservations is zero and no form is unfinished. An
      // unfinished form outranks the count in the next branch, so a count of 3 with an unfinished
      // form shows the unfinished-forms dialog.
      if (activity.nbObservations == 0 && !activity.unfinishedForm) {
         new AlertDialog.Builder(activity)
               .setTitle(R.string.preference_account_dialog_title)
               .setMessage(R.string.preference_account_dialog_message)
               .setPositiveButton(android.R.string.ok, new ClickHandler(this, 20))
               .setNegativeButton(android.R.string.cancel, null).create().show();
      } else if (activity.unfinishedForm) {
         alertDialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.preference_account_unfinished_forms_dialog_title)
            .setMessage(R.string.preference_account_unfinished_forms_dialog_message)
            .setPositiveButton(android.R.string.ok, null)
            .create();
         alertDialog.show();
      } else {
         // Reached when nbObservations is non-zero and no form is unfinished. Like the previous
         // dialog, this one only informs and offers no action.
         alertDialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.preference_account_unsynchronized_dialog_title)
            .setMessage(R.string.preference_account_unsynchronized_dialog_message)
            .setPositiveButton(android.R.string.ok, null)
            .create();
         alertDialog.show();
      }

      // Returning false tells the preference framework that the click was not consumed, so its
      // default handling still runs.
      return false;
   }
}
