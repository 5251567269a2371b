/*
 * Shows a help page for the current map layer in a WebView inside a dialog, and InAppWebViewClient
 * keeps any further navigation within that view.
 */
package app.mapdownload;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.actions.ClickHandler;
import listeners.ClickListenerBase;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;

import java.util.Locale;

public final class HelpDialogClickListener extends ClickListenerBase {
   public final PreferenceMapDownloadMapActivity activity;

   public HelpDialogClickListener(PreferenceMapDownloadMapActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onSingleClick(View view) {
      // This is the lowercase language code of the device locale, such as "fr". It is sent as the
      // langu query parameter next to the activity's layerId.
      String language = Locale.getDefault().getLanguage();
      PreferenceMapDownloadMapActivity activity = this.activity;
      WebView webView = new WebView(activity);
      webView.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
      webView.loadUrl("https://data.faunalog.example/index.php?m_id=1345&lid=" + activity.layerId + "&langu=" + language);
      // Without this client, links tapped in the help page would leave the dialog and open an
      // external browser.
      webView.setWebViewClient(new InAppWebViewClient());
      AlertDialog dialog = new AlertDialog.Builder(activity).setView(webView).setNegativeButton(R.string.plus_back, new ClickHandler(this, 19)).create();
      dialog.show();
   }
}
