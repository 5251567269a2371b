/*
 * WebViewClient that attaches itself to the given WebView and, when a page finishes loading, acts
 * according to which screen owns it. The screen is found by comparing the activity's runtime class
 * name with the package name plus a fixed suffix. Most branches set one flag on the activity, copy
 * a second flag into a third, and post a runnable with an action code when the copied value is
 * true. Any activity that matches no name is cast to PreferenceMapDownloadMapActivity, which
 * completes the map-ready handshake with MapDownloadJsInterface.
 */
package app.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.addobservation.listeners.PlaceLocationMapRunnable;
import app.addobservation.listeners.RadiusMapRunnable;
import logging.AppLog;
import app.mapdownload.MapDownloadRunnable;
import app.mapfragment.MapFragmentRunnable;
import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.addobservation.MapActivityUiRunnable;
import ch.drareren.naturalist.ui.addobservation.PlaceRunnable;
import ch.drareren.naturalist.ui.addobservation.ProtocolPlaceActivity;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsActivity;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationRadius;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceLocationMapActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;
import ch.drareren.naturalist.ui.showdetails.ShowAllDetailsFragmentActivity;

public final class PageFinishedClient extends WebViewClient
{
    public final Activity activity;

	public PageFinishedClient(final Activity activity, final WebView webView)
	{
		this.activity = activity;
		
		// Creating the object is enough to attach it; it replaces whatever client the WebView had
		// before.
		webView.setWebViewClient(this);
	}

	@Override
	public final void onPageFinished(final WebView view, final String url)
	{
		// Because the match is on the exact class name, a subclass, or a class outside the
		// application's package name, falls through to the final cast.
		if(activity.getClass().getName().equals(activity.getPackageName() + ".ui.addobservation.MapActivity"))
		{
			final MapActivity mapActivity = (MapActivity) activity;

			AppLog.debug("Sightings", "MapActivity onPageFinished");

			mapActivity.locationAvailable = true;

			// gpsActive takes the value of mapLoaded, and action 3 is posted only when that value
			// is true.
			mapActivity.gpsActive = mapActivity.mapLoaded;

			if(mapActivity.gpsActive)
			{
				final Runnable r = new MapActivityUiRunnable(mapActivity, 3);

				mapActivity.runOnUiThread(r);
			}
		}
		else if(activity.getClass().getName().equals(activity.getPackageName() + ".ui.addobservation.ProtocolPlaceActivity"))
		{
			final ProtocolPlaceActivity protocolPlaceActivity = (ProtocolPlaceActivity) activity;
			
			AppLog.debug("Sightings", "MapActivity onPageFinished");

			protocolPlaceActivity.isDirty = true;

			// sitesLoaded takes the value of isPending, and PlaceRunnable action 1 runs only when
			// it is true.
			protocolPlaceActivity.sitesLoaded = protocolPlaceActivity.isPending;

			if(protocolPlaceActivity.sitesLoaded)
			{
				final Runnable r = new PlaceRunnable(protocolPlaceActivity, 1);

				protocolPlaceActivity.runOnUiThread(r);
			}
		}
		else if(activity.getClass().getName().equals(activity.getPackageName() + ".ui.addobservation.placeObjects.PlaceCreationRadius"))
		{
			final PlaceCreationRadius placeCreationRadius = (PlaceCreationRadius) activity;

			AppLog.debug("Sightings", "PlaceCreationRadius onPageFinished");

			placeCreationRadius.locationKnown = true;

			// mapReady takes the value of permissionGranted, which decides whether
			// RadiusMapRunnable action 1 is posted.
			placeCreationRadius.mapReady = placeCreationRadius.permissionGranted;

			if(placeCreationRadius.mapReady)
			{
				final Runnable r = new RadiusMapRunnable(placeCreationRadius, 1);

				placeCreationRadius.runOnUiThread(r);
			}
		}
		else if(activity.getClass().getName().equals(activity.getPackageName() + ".ui.addobservation.placeObjects.PlaceLocationMapActivity"))
		{
			final PlaceLocationMapActivity placeLocationMapActivity = (PlaceLocationMapActivity) activity;

			AppLog.debug("Sightings", "PlaceLocationMapActivity onPageFinished");

			placeLocationMapActivity.mapLayerSelected = true;

			// geolocActive takes the value of resumed, which decides whether
			// PlaceLocationMapRunnable action 4 is posted.
			placeLocationMapActivity.geolocActive = placeLocationMapActivity.resumed;

			if(placeLocationMapActivity.geolocActive)
			{
				final Runnable r = new PlaceLocationMapRunnable(placeLocationMapActivity, 4);

				placeLocationMapActivity.runOnUiThread(r);
			}
		}
		else if(activity.getClass().getName().equals(activity.getPackageName() + ".ui.showdetails.ShowAllDetailsFragmentActivity"))
		{
			final Runnable mf = new MapFragmentRunnable(((ShowAllDetailsFragmentActivity) activity).mapFragment, 3);
			
			// The fragment's activity is null while the fragment is detached; in that case action
			// 3 is not run.
			if(((ShowAllDetailsFragmentActivity) activity).mapFragment.getActivity() != null)
			{
				((ShowAllDetailsFragmentActivity) activity).mapFragment.getActivity().runOnUiThread(mf);
			}
		}
		else if(activity.getClass().getName().equals(activity.getPackageName() + ".ui.addobservation.TwoPanelsActivity"))
		{
			((TwoPanelsActivity) activity).mapFragment.onPageFinished();
		}
		else
		{
			((PreferenceMapDownloadMapActivity) activity).pageFinished = true;
			// The mirror of callMapReady: action 0 is posted here only if the script has already
			// reported that the map is ready.
			if(((PreferenceMapDownloadMapActivity) activity).mapReady) {
				activity.runOnUiThread(new MapDownloadRunnable((PreferenceMapDownloadMapActivity) activity, 0));
			}
		}
	}

	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon)
	{
		// Only calls the base method and adds no behaviour of its own.
		super.onPageStarted(view, url, favicon);
	}
}
