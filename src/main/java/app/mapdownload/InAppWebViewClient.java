/*
 * Keeps every link the user follows inside the same WebView by loading it there and reporting the
 * navigation as handled.
 */
package app.mapdownload;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class InAppWebViewClient extends WebViewClient {
   public InAppWebViewClient() {
      super();
   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      view.loadUrl(url);
      return true;
   }
}
