/*
 * onCreateView reads the position from the intent extras and the default layer id from the
 * preferences into public fields. It then builds a WebView, wires the page-finished client and the
 * JavaScript interface, and loads the local map page. The fields stay available to the code that
 * places the pin once loading ends.
 */
package detailtabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.webview.JsViewInterface;
import app.webview.PageFinishedClient;
import ch.drareren.naturalist.util.ObservationUtils;

/**
 * The map page of the details: www/map_view.html with the pin on the observation (LONGITUDE and
 * LATITUDE extras), set by MapFragmentRunnable once PageFinishedClient sees the page loaded.
 */
public class MapFragment extends Fragment {
    public WebView webView;
    public double longitude;
    public double latitude;
    public int layerId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getActivity().getIntent().getExtras();
        longitude = extras.getDouble("LONGITUDE");
        latitude = extras.getDouble("LATITUDE");
        layerId = ObservationUtils.getDefaultMapId(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        webView = new WebView(getActivity());
        ObservationUtils.setupWebView(getActivity(), webView, new PageFinishedClient(getActivity(), webView), false);
        // Added before loadUrl, because an interface added to a WebView becomes available to pages
        // only from the next load on.
        webView.addJavascriptInterface(new JsViewInterface(getActivity(), 2), "DRAREREN");
        webView.loadUrl("file:///android_asset/www/map_view.html");
        return webView;
    }
}
