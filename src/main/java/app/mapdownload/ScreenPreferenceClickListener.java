/*
 * One class serves several preferences, chosen by mode. Mode 0 opens the species language screen,
 * mode 1 opens the species position screen, and any other mode may start PreferenceLoadTask.
 */
package app.mapdownload;

import android.content.Intent;
import android.preference.Preference;

import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpecieLanguageActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpeciePosition2Activity;

public final class ScreenPreferenceClickListener implements Preference.OnPreferenceClickListener {
   public final int mode;
   public final PreferenceScreenActivity activity;

   public ScreenPreferenceClickListener(PreferenceScreenActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final boolean onPreferenceClick(Preference preference) {
      int mode = this.mode;
      PreferenceScreenActivity activity = this.activity;
      switch (mode) {
         case 0:
            Intent intent = new Intent(activity, PreferenceSpecieLanguageActivity.class);
            activity.startActivity(intent);
            break;
         case 1:
            intent = new Intent(activity, PreferenceSpeciePosition2Activity.class);
            activity.startActivity(intent);
            break;
         default:
            boolean _firebase_debogage = true;
            // The task runs only when debug_file_upload is stored as exactly 1. A missing key
            // reads as 0 and does nothing.
            if (activity.preferences.getInt("debug_file_upload", 0) != 1) {
               _firebase_debogage = false;
            }

            if (_firebase_debogage) {
               PreferenceLoadTask task = new PreferenceLoadTask(activity, 0);

               Integer[] intArr = new Integer[0];
               task.execute(intArr);
            }
      }

      // Returning false leaves the click unconsumed, so the framework's default handling still
      // runs.
      return false;
   }
}
