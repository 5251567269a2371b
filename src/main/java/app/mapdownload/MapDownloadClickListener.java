/*
 * Opens the map screen for the layer chosen in the spinner, passing the layer id and the last
 * measured free and used storage. If no layer is selected, it shows a warning instead.
 */
package app.mapdownload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import listeners.ClickListenerBase;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.MapLayers;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;

public final class MapDownloadClickListener extends ClickListenerBase {
   public final PreferenceMapDownloadActivity activity;

   public MapDownloadClickListener(PreferenceMapDownloadActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onSingleClick(View view) {
      PreferenceMapDownloadActivity activity = this.activity;
      Integer number = activity.layerSpinner.getSelectedItemPosition();
      // -1 is the position a spinner reports when nothing is selected.
      if (number != -1) {
         // StorageCheckTask clears ready while it measures storage and sets it again when its
         // result arrives, so the click does nothing until the sizes are known. lastSizeLeft and
         // lastSizeUsed come from that same result.
         if (activity.checkExternalStorageMounted() && activity.ready) {
            MapLayers layers = (MapLayers)activity.mapLayers.get(number);
            Intent intent = new Intent(activity, PreferenceMapDownloadMapActivity.class);
            Bundle bundle = new Bundle();
            // The extras are stored under the keys id_maplayer, totalSizeLeft and totalSizeUsed.
            // Both sizes are in bytes, as StorageCheckTask measured them.
            bundle.putLong("id_maplayer", layers.getId());
            bundle.putLong("totalSizeLeft", activity.lastSizeLeft);
            bundle.putLong("totalSizeUsed", activity.lastSizeUsed);
            intent.putExtras(bundle);
            activity.startActivity(intent);
         }
      } else {
         AlertDialog alertDialog = new AlertDialog.Builder(activity.self)
            .setTitle(R.string.preference_map_download_map_no_map_layer_title)
            .setMessage(R.string.preference_map_download_map_no_map_layer_message)
            .setPositiveButton(android.R.string.ok, null)
            .create();
         alertDialog.show();
      }
   }
}
