/*
 * Loads every requested URL in the same WebView and returns true, so the page stays in the app;
 * kind and owner are stored but do not change this.
 */
package app.actions;

import android.app.Activity;
import android.webkit.WebView;

import app.webview.UrlOverrideClient;

public final class WebViewUrlLoader extends UrlOverrideClient {

    public final int kind;
    public final Object owner;

    public WebViewUrlLoader(Object obj, Activity activity, WebView webView, int i) {
        super(activity, webView);
        this.kind=i;
        this.owner=obj;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {

        switch(this.kind) {
            case 0:
                webView.loadUrl(str);
                return true;

            default:
                webView.loadUrl(str);
                return true;
        }

    }
}
