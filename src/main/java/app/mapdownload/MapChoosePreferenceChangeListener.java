/*
 * Saves the chosen default map under preference_key_map_choose_default, first replacing some map
 * values with other ones.
 */
package app.mapdownload;

import android.content.SharedPreferences;
import android.preference.Preference;

import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;

public final class MapChoosePreferenceChangeListener implements Preference.OnPreferenceChangeListener {
   public final PreferenceScreenActivity activity;

   public MapChoosePreferenceChangeListener(PreferenceScreenActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onPreferenceChange(Preference preference, Object newValue) {
      String newStringValue = newValue.toString();
      PreferenceScreenActivity activity = this.activity;
      SharedPreferences.Editor editor = activity.preferences.edit();
      // maps 1 and 10 are replaced by map 18, map 5 by map 29
      if (newStringValue.equals("1")) {
         newStringValue = "18";
      }
      if (newStringValue.equals("5")) {
         newStringValue = "29";
      }
      if (newStringValue.equals("10")) {
         newStringValue = "18";
      }
      // The replacements run in sequence, but none of them produces a value that a later check
      // matches, so each input is remapped at most once.
      editor.putString("preference_key_map_choose_default", newStringValue);
      editor.apply();
      activity.mapChooseDefault.setValue(newStringValue);
      // Returning false stops the framework from storing newValue itself. The remapped value
      // written here and set on mapChooseDefault is therefore the one that remains; choosing "10",
      // for example, shows and stores "18".
      return false;
   }
}
