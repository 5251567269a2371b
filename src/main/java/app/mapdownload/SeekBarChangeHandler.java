/*
 * Listens to two kinds of seek bar, chosen by mode. Mode 0 is the storage limit bar on
 * PreferenceMapDownloadActivity: it saves the limit when a drag ends and refuses to lower it below
 * the space already used. Any other mode is the zoom bar on PreferenceMapDownloadMapActivity,
 * where each change updates the label and sends the zoom to the map page's scripts. activity is
 * cast to the class that matches mode, so the pair given to the constructor must agree.
 */
package app.mapdownload;

import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;

public final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
   /**
    * In mode 0 this holds the value at the start of a drag, so the end of the drag can tell
    * whether the limit was lowered. In zoom mode it holds the last zoom.
    */
   public int progress;
   public final int mode;
   public final AppCompatActivity activity;

   public SeekBarChangeHandler(AppCompatActivity activity, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int number, boolean bool) {
      switch (this.mode) {
         case 0:
            // The storage limit is acted on only when the drag ends, not at each step.
            break;
         default:
            int _progress = seekBar.getProgress();
            this.progress = _progress;
            PreferenceMapDownloadMapActivity activity = (PreferenceMapDownloadMapActivity)this.activity;
            TextView textView = activity.zoomSelectedText;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(activity.getString(R.string.max_zoom_tiles_download));
            stringBuilder.append(": ");
            stringBuilder.append(String.valueOf(_progress));
            textView.setText(stringBuilder.toString());
            WebView webView = activity.webView;
            stringBuilder = new StringBuilder();
            // The three script calls go in the order setMinZoom, checkDownloadRight,
            // getDownloadSize. For zoom 14 the first call is "javascript: setMinZoom(14)".
            stringBuilder.append("javascript: setMinZoom(");
            stringBuilder.append(_progress);
            stringBuilder.append(")");
            webView.loadUrl(stringBuilder.toString());
            webView = activity.webView;
            stringBuilder = new StringBuilder();
            stringBuilder.append("javascript: checkDownloadRight(");
            stringBuilder.append(_progress);
            stringBuilder.append(");");
            webView.loadUrl(stringBuilder.toString());
            webView = activity.webView;
            stringBuilder = new StringBuilder();
            stringBuilder.append("javascript: getDownloadSize(");
            stringBuilder.append(_progress);
            stringBuilder.append(", 1);");
            webView.loadUrl(stringBuilder.toString());
      }
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
      if (this.mode == 0) {
         this.progress = seekBar.getProgress();
      }
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
      int mode = this.mode;
      AppCompatActivity host = this.activity;
      switch (mode) {
         case 0:
            PreferenceMapDownloadActivity downloadActivity = (PreferenceMapDownloadActivity)host;
            downloadActivity.storageLimit = seekBar.getProgress();
            // Used space in decimal megabytes with integer division, so 350,800,000 bytes gives
            // 350.
            int usedMegabytes = (int)(downloadActivity.lastSizeUsed / (long)1000 / (long)1000);
            SharedPreferences.Editor editor = downloadActivity.preferences.edit();
            editor.putInt("limit_storage", seekBar.getProgress());
            editor.apply();
            int startProgress = this.progress;
            int storageLimit = downloadActivity.storageLimit;
            // the limit may not be lowered below the space already used
            if (startProgress > storageLimit) {
               // With 350 used, dragging from 500 down to 200 snaps the bar back to 350 and stores
               // that value. Raising the limit never clamps, even when the new limit stays below
               // the used amount.
               if (storageLimit < usedMegabytes) {
                  seekBar.setProgress(usedMegabytes);
                  downloadActivity.storageLimit = usedMegabytes;
                  editor.putInt("limit_storage", usedMegabytes);
                  editor.apply();
               }
            }

            // This runs after every drag end, clamped or not, so the status shown matches the
            // saved limit.
            downloadActivity.updateStorageStatus();
            break;
         default:
            // Repeats the onProgressChanged updates with the bar's final position: label, minimum
            // zoom, download right and download size.
            int zoom = seekBar.getProgress();
            this.progress = zoom;
            PreferenceMapDownloadMapActivity mapActivity = (PreferenceMapDownloadMapActivity)host;
            TextView zoomText = mapActivity.zoomSelectedText;
            StringBuilder builder = new StringBuilder();
            builder.append(mapActivity.getString(R.string.max_zoom_tiles_download));
            builder.append(": ");
            builder.append(String.valueOf(zoom));
            zoomText.setText(builder.toString());
            WebView mapView = mapActivity.webView;
            builder = new StringBuilder();
            builder.append("javascript: setMinZoom(");
            builder.append(zoom);
            builder.append(")");
            mapView.loadUrl(builder.toString());
            mapView = mapActivity.webView;
            builder = new StringBuilder();
            builder.append("javascript: checkDownloadRight(");
            builder.append(zoom);
            builder.append(");");
            mapView.loadUrl(builder.toString());
            mapView = mapActivity.webView;
            builder = new StringBuilder();
            builder.append("javascript: getDownloadSize(");
            builder.append(zoom);
            builder.append(", 1);");
            mapView.loadUrl(builder.toString());
      }

   }
}
