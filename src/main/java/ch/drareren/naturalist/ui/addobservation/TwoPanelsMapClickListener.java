/*
 * Click handler for three controls on the two-panel map fragment, chosen by mode. Mode 0 lays a
 * full-screen lock overlay over the activity, mode 1 either starts location updates or pushes the
 * last known position to the map page, and any other value closes the lastMine panel. All state
 * lives on the fragment and its activity, which this listener reads and writes directly.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import reporting.ErrorReporter;
import listeners.ClickListenerBase;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.MapPositionUtils;
import ch.drareren.naturalist.util.ObservationUtils;

public final class TwoPanelsMapClickListener extends ClickListenerBase {
    public final int mode;
    public final TwoPanelsMapFragment fragment;

    public TwoPanelsMapClickListener(TwoPanelsMapFragment twoPanelsMapFragment, int mode) {
        super(100L);
        this.mode = mode;
        this.fragment = twoPanelsMapFragment;
    }

    @Override // ClickListenerBase
    public final void onSingleClick(View view) {
        int mode = this.mode;
        TwoPanelsMapFragment twoPanelsMapFragment = this.fragment;
        switch (mode) {
            case 0:
                TwoPanelsActivity twoPanelsActivity = twoPanelsMapFragment.activity;
                // The gesture detector is handed to the overlay's touch listener, which receives
                // the touches on the locked screen.
                final GestureDetector gestureDetector = new GestureDetector(twoPanelsActivity, new TouchImageGestureListener(twoPanelsActivity, 0));
                LinearLayout linearLayout = (LinearLayout) twoPanelsActivity.getLayoutInflater().inflate(R.layout.lock_screen, null);
                linearLayout.setAlpha(0.8f);
                linearLayout.setOnTouchListener(new LockScreenTouchListener(twoPanelsActivity, gestureDetector));
                // A width and height of -1 mean MATCH_PARENT, so the focusable popup covers the
                // whole window.
                twoPanelsActivity.popupWindow = new PopupWindow(linearLayout, -1, -1, true);
                twoPanelsActivity.popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                // An empty ColorDrawable gives the popup a transparent background.
                twoPanelsActivity.popupWindow.setBackgroundDrawable(new ColorDrawable());
                twoPanelsActivity.popupWindow.showAtLocation(twoPanelsActivity.findViewById(android.R.id.content).getRootView(), 0, 0, 0);
                // The system UI flags are applied again on the overlay so that immersive mode
                // holds while it is shown.
                if (twoPanelsActivity.immersiveMode) {
                    ErrorReporter errorReporter = ObservationUtils.logger;
                    // immersive sticky full-screen flags
                    linearLayout.setSystemUiVisibility(5894);
                    return;
                }
                return;
            case 1:
                // Nothing happens until the map page reports that it is ready.
                if (twoPanelsMapFragment.mapReady) {
                    twoPanelsMapFragment.gpsAccuracyText = (TextView) twoPanelsMapFragment.currentView.findViewById(R.id.distance_textview_gps_accuracy);
                    twoPanelsMapFragment.gpsAccuracyText.setTextColor(ContextCompat.getColor(twoPanelsMapFragment.activity, R.color.gray));
                    // The accuracy label is reset to a grey searching message before any new fix
                    // arrives.
                    twoPanelsMapFragment.gpsAccuracyText.setText(twoPanelsMapFragment.getText(R.string.distance_gps_searching));
                    boolean equals = twoPanelsMapFragment.gpsDisplayMode.equals("start");
                    // In start mode, updates begin only if Play services are available, a location
                    // client exists and the permission check for request code 305 passes.
                    if (equals && MapPositionUtils.checkPlayServices(twoPanelsMapFragment.getActivity()) && twoPanelsMapFragment.locationClient != null && twoPanelsMapFragment.locationPermission.checkAndRequest(305)) {
                        twoPanelsMapFragment.startLocationUpdates();
                    }
                    // Start mode ends here whether or not updates began; every other mode sends
                    // the stored position to the page instead.
                    if (equals) {
                        return;
                    }
                    // The arguments are longitude, latitude, accuracy, true, the
                    // geolocationEnabled flag written as a literal, and true.
                    twoPanelsMapFragment.mapWebView.loadUrl("javascript: onGeolocationChange(" + twoPanelsMapFragment.userLongitude + ", " + twoPanelsMapFragment.userLatitude + ", " + twoPanelsMapFragment.gpsAccuracy + ", true, " + (twoPanelsMapFragment.geolocationEnabled ? "true" : "false") + ", true);");
                    twoPanelsMapFragment.pendingLocationReset = true;
                    return;
                }
                return;
            default:
                // A click while the panel is closed does nothing; closing it also makes the layer
                // button visible again.
                if (twoPanelsMapFragment.lastMineLoaded) {
                    twoPanelsMapFragment.lastMineContainer.setVisibility(View.GONE);
                    twoPanelsMapFragment.layerChangeButton.setVisibility(View.VISIBLE);
                    twoPanelsMapFragment.lastMineList.setVisibility(View.GONE);
                    twoPanelsMapFragment.lastMineEmptyView.setVisibility(View.GONE);
                    twoPanelsMapFragment.lastMineLoaded = false;
                    return;
                }
                return;
        }
    }
}
