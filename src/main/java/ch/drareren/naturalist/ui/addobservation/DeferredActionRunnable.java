/*
 * Runs one of fourteen deferred UI branches, chosen by kind, on the object passed as payload.
 * Kinds 2 to 11 dismiss progress dialogs that belong to a preference screen, a background task or
 * a web page listener. Each dismissal follows a null and isShowing() check, so an absent or
 * already hidden dialog is skipped. Kind 0 pushes the cached location into the place map page,
 * kind 1 asks the map download page about the zoom chosen on its seek bar, and kind 12 reports the
 * list view as focusable. Each Runnable holds only its kind and payload and shares nothing with
 * other instances.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.mapdownload.LocationLookupTask;
import app.mapdownload.MapLayerUpdateTask;
import app.mapdownload.PreferenceLoadTask;
import app.mapdownload.SpeciesLanguageChangeTask;
import app.actions.ClickHandler;
import app.webview.WebPageListener;
import app.webview.MapDownloadJsInterface;
import app.webview.ProgressCancelListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpecieLanguageActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpeciesSiteSummaryActivity;
import ch.drareren.naturalist.util.ActionBarListActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import logging.AppLog;

/**
 * kind selects the action, and payload must have the type that kind casts it to. Every kind above
 * 12, or negative, treats the payload as a PullToRefreshBase.
 */
public final class DeferredActionRunnable implements Runnable {
    private final int kind;
    private final Object payload;

    /**
     * The payload is not checked here; a wrong type only surfaces when run() casts it.
     */
    public DeferredActionRunnable(final Object payload, final int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final Object o = this.payload;
        switch (kind) {
            /**
             * Set geolocation
             */
            case 0:
                // Only the GPS-disabled case does anything: the accuracy label is greyed out and
                // the page receives the stored position. When GPS is enabled the runnable does
                // nothing.
                final ProtocolPlaceActivity activity = (ProtocolPlaceActivity) o;
                if (!activity.gpsEnabled) {
                    activity.gpsAccuracyText.setTextColor(ContextCompat.getColor(activity, R.color.gray));
                    activity.gpsAccuracyText.setText(activity.getText(R.string.distance_gps_disabled));
                    final ProtocolPlaceActivity activity2 = (ProtocolPlaceActivity) o;
                    final StringBuilder sb = new StringBuilder();
                    // The JavaScript call receives longitude first, then latitude, then accuracy,
                    // then three booleans; activity2 and activity3 are the same payload cast
                    // again.
                    sb.append("javascript: onGeolocationChange(");
                    sb.append(activity2.longitude);
                    sb.append(", ");
                    sb.append(activity2.latitude);
                    sb.append(", ");
                    sb.append(activity2.accuracy);
                    sb.append(", true, false, ");
                    // Inside this branch gpsEnabled is false, so the last argument is always true.
                    // For example: onGeolocationChange(6.6, 46.5, 20.0, true, false, true);
                    final ProtocolPlaceActivity activity3 = (ProtocolPlaceActivity) o;
                    String s = null;
                    if (activity3.gpsEnabled) {
                        s = "false";
                    } else {
                        s = "true";
                    }
                    sb.append(s);
                    sb.append(");");
                    activity2.webView.loadUrl(sb.toString());
                    break;
                }
                break;
            case 1:
                // The payload is the JavaScript interface object, and its activity holds both the
                // seek bar and the web view.
                final PreferenceMapDownloadMapActivity mapActivity = ((MapDownloadJsInterface) o).activity;
                final int progress = mapActivity.zoomSeekBar.getProgress();
                // Both calls carry the same seek bar progress, so progress 12 gives
                // checkDownloadRight(12) and then getDownloadSize(12, 1).
                mapActivity.webView.loadUrl("javascript: checkDownloadRight(" + progress + ");");
                mapActivity.webView.loadUrl("javascript: getDownloadSize(" + progress + ", 1);");
                break;
            /**
             * Dismiss dialog
             */
            case 2:
                // Kinds 2 and 3 reach the same WebPageListener dialog, through a
                // ProgressCancelListener and a ClickHandler respectively.
                if (((WebPageListener) ((ProgressCancelListener) o).target).state.dialog != null && ((WebPageListener) ((ProgressCancelListener) o).target).state.dialog.isShowing()) {
                    ((WebPageListener) ((ProgressCancelListener) o).target).state.dialog.dismiss();
                    break;
                }
                break;
            case 3:
                if (((WebPageListener) ((ClickHandler) o).target).state.dialog != null && ((WebPageListener) ((ClickHandler) o).target).state.dialog.isShowing()) {
                    ((WebPageListener) ((ClickHandler) o).target).state.dialog.dismiss();
                    break;
                }
                break;
            case 4:
                // Kind 4 reaches the map download activity through the listener's target; kind 5
                // reaches its dialog through the LocationLookupTask's activity.
                if (((PreferenceMapDownloadMapActivity) ((ProgressCancelListener) o).target).progressDialog != null && ((PreferenceMapDownloadMapActivity) ((ProgressCancelListener) o).target).progressDialog.isShowing()) {
                    ((PreferenceMapDownloadMapActivity) ((ProgressCancelListener) o).target).progressDialog.dismiss();
                    break;
                }
                break;
            case 5:
                if (((LocationLookupTask) o).activity.progressDialog != null && ((LocationLookupTask) o).activity.progressDialog.isShowing()) {
                    ((LocationLookupTask) o).activity.progressDialog.dismiss();
                    break;
                }
                break;
            case 6:
                // The two dialogs are checked independently, so either, both or neither may be
                // dismissed.
                final PreferenceScreenActivity activity4 = (PreferenceScreenActivity) o;
                if (activity4.progressDialog != null && activity4.progressDialog.isShowing()) {
                    activity4.progressDialog.dismiss();
                }
                if (activity4.progressDialogSecondary != null && activity4.progressDialogSecondary.isShowing()) {
                    activity4.progressDialogSecondary.dismiss();
                    break;
                }
                break;
            case 7:
                if (((MapLayerUpdateTask) o).progressDialog != null && ((MapLayerUpdateTask) o).progressDialog.isShowing()) {
                    ((MapLayerUpdateTask) o).progressDialog.dismiss();
                    break;
                }
                break;
            case 8:
                // Kind 8 checks both dialogs; kinds 9 and 10 each dismiss only one of them,
                // initProgressDialog or a keywordsProgressDialog, reached through a task.
                final PreferenceSpecieLanguageActivity activity5 = (PreferenceSpecieLanguageActivity) o;
                if (activity5.initProgressDialog != null && activity5.initProgressDialog.isShowing()) {
                    activity5.initProgressDialog.dismiss();
                }
                if (activity5.keywordsProgressDialog != null && activity5.keywordsProgressDialog.isShowing()) {
                    activity5.keywordsProgressDialog.dismiss();
                    break;
                }
                break;
            case 9:
                if (((PreferenceSpecieLanguageActivity) ((PreferenceLoadTask) o).activity).initProgressDialog != null && ((PreferenceSpecieLanguageActivity) ((PreferenceLoadTask) o).activity).initProgressDialog.isShowing()) {
                    ((PreferenceSpecieLanguageActivity) ((PreferenceLoadTask) o).activity).initProgressDialog.dismiss();
                    break;
                }
                break;
            case 10:
                if (((SpeciesLanguageChangeTask) o).activity.keywordsProgressDialog != null && ((SpeciesLanguageChangeTask) o).activity.keywordsProgressDialog.isShowing()) {
                    ((SpeciesLanguageChangeTask) o).activity.keywordsProgressDialog.dismiss();
                    break;
                }
                break;
            case 11:
                // This is the only kind whose dismissal is guarded: an exception is logged and
                // passed to the activity's errorReporter instead of escaping run().
                try {
                    if (((PreferenceSpeciesSiteSummaryActivity) o).progressDialog != null && ((PreferenceSpeciesSiteSummaryActivity) o).progressDialog.isShowing()) {
                        ((PreferenceSpeciesSiteSummaryActivity) o).progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    AppLog.d("Drareren", "PreferenceSpeciesSiteSummaryActivity onDestroy Exception");
                    ((PreferenceSpeciesSiteSummaryActivity) o).errorReporter.report(ex);
                }
                break;
            case 12:
                final ViewGroup listContainer = ((ActionBarListActivity) o).listView;
                // The ViewGroup is passed to its own focusableViewAvailable, which tells the view
                // hierarchy that this list can now take focus.
                listContainer.focusableViewAvailable(listContainer);
                break;
            default:
                // requestLayout() schedules a new measure and layout pass of the pull-to-refresh
                // view.
                final PullToRefreshBase pullToRefreshBase = (PullToRefreshBase)o;
                pullToRefreshBase.requestLayout();
        }
    }
}
