package app.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Abstract WebViewClient that attaches itself to the given WebView and handles every navigation
 * itself. mailto: links open a send-to intent, tel: links open the dialer, and all other URLs are
 * loaded back into the same WebView.
 */
public abstract class UrlOverrideClient extends WebViewClient
{
    public final Activity activity;

    public UrlOverrideClient(final Activity activity, final WebView webView)
    {
        this.activity = activity;
        
        webView.setWebViewClient(this);
    }

	@Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

    	final Uri link = request.getUrl();

        // The prefix checks are case-sensitive and run on the whole URL string.
        if (link.toString().startsWith("mailto:")) {
            final Intent intent = new Intent(Intent.ACTION_SENDTO, link);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app installed to handle this link
            }
        } else if (link.toString().startsWith("tel:")) {
            final Intent intent = new Intent(Intent.ACTION_DIAL, link);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app installed to handle this link
            }
        } else {
            // The URL is loaded explicitly because the return value below always tells the WebView
            // that the request is handled.
            view.loadUrl(link.toString());
        }

        // Always true, so the WebView never follows a link by itself, including for mailto: and
        // tel: when no app can open them.
        return true;
    }
}
