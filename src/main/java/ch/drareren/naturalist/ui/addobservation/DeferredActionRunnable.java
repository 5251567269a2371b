package ch.drareren.naturalist.ui.addobservation;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.customview.widget.ViewDragHelper;

import analytics.EvaluationContext;

import app.mapdownload.LocationLookupTask;
import app.mapdownload.MapLayerUpdateTask;
import app.mapdownload.PreferenceLoadTask;
import app.mapdownload.SpeciesLanguageChangeTask;
import app.actions.ClickHandler;
import app.webview.DialogCallback;
import app.webview.MapDownloadJsInterface;
import app.webview.ProgressCancelListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpecieLanguageActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpeciesSiteSummaryActivity;
import ch.drareren.naturalist.util.ActionBarListActivity;

import com.google.android.gms.internal.measurement.k3_2;
import com.google.android.gms.internal.measurement.o9;
import com.google.android.gms.internal.measurement.p9;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigServerException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import g1.a6_2;
import g1.b6_2;
import g1.c4_2;
import g1.c5_2;
import g1.g3_2;
import g1.q3_2;
import g1.w2_2;
import g1.y5_2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import logging.AppLog;

/**
 * kind selects the action, and payload must have the type that kind casts it to. Every kind above
 * 19, or negative, treats the payload as a PullToRefreshBase.
 */
public final class DeferredActionRunnable implements Runnable {
    private final int kind;
    private final Object payload;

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
                final ProtocolPlaceActivity activity = (ProtocolPlaceActivity) o;
                // Nothing happens while GPS is enabled.
                if (!activity.gpsEnabled) {
                    activity.distanceText.setTextColor(ContextCompat.getColor(activity, R.color.gray));
                    activity.distanceText.setText(activity.getText(R.string.distance_gps_disabled));
                    final ProtocolPlaceActivity activity2 = (ProtocolPlaceActivity) o;
                    final StringBuilder sb = new StringBuilder();
                    sb.append("javascript: onGeolocationChange(");
                    sb.append(activity2.latitude);
                    sb.append(", ");
                    sb.append(activity2.longitude);
                    sb.append(", ");
                    sb.append(activity2.accuracy);
                    sb.append(", true, false, ");
                    // Inside this branch gpsEnabled is false, so the last argument is always true.
                    // For example: onGeolocationChange(46.5, 6.6, 20.0, true, false, true);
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
                // Both calls use the same seek bar progress. Progress 12 gives
                // checkDownloadRight(12) followed by getDownloadSize(12, 1).
                final PreferenceMapDownloadMapActivity mapActivity = ((MapDownloadJsInterface) o).activity;
                final int progress = mapActivity.levelSeekBar.getProgress();
                mapActivity.webView.loadUrl("javascript: checkDownloadRight(" + progress + ");");
                mapActivity.webView.loadUrl("javascript: getDownloadSize(" + progress + ", 1);");
                break;
            /**
             * Dismiss dialog
             */
            case 2:
                // Cases 2 to 11 dismiss a dialog only if it exists and is showing, so a run after
                // the dialog has closed does nothing.
                if (((DialogCallback) ((ProgressCancelListener) o).target).host.dialog != null && ((DialogCallback) ((ProgressCancelListener) o).target).host.dialog.isShowing()) {
                    ((DialogCallback) ((ProgressCancelListener) o).target).host.dialog.dismiss();
                    break;
                }
                break;
            case 3:
                if (((DialogCallback) ((ClickHandler) o).target).host.dialog != null && ((DialogCallback) ((ClickHandler) o).target).host.dialog.isShowing()) {
                    ((DialogCallback) ((ClickHandler) o).target).host.dialog.dismiss();
                    break;
                }
                break;
            case 4:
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
                // The progress and alert dialogs are checked independently, and either or both may
                // be closed.
                final PreferenceScreenActivity activity4 = (PreferenceScreenActivity) o;
                if (activity4.progressDialog != null && activity4.progressDialog.isShowing()) {
                    activity4.progressDialog.dismiss();
                }
                if (activity4.alertDialog != null && activity4.alertDialog.isShowing()) {
                    activity4.alertDialog.dismiss();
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
                final PreferenceSpecieLanguageActivity activity5 = (PreferenceSpecieLanguageActivity) o;
                if (activity5.progressDialog != null && activity5.progressDialog.isShowing()) {
                    activity5.progressDialog.dismiss();
                }
                if (activity5.alertDialog != null && activity5.alertDialog.isShowing()) {
                    activity5.alertDialog.dismiss();
                    break;
                }
                break;
            case 9:
                if (((PreferenceSpecieLanguageActivity) ((PreferenceLoadTask) o).activity).alertDialog != null && ((PreferenceSpecieLanguageActivity) ((PreferenceLoadTask) o).activity).alertDialog.isShowing()) {
                    ((PreferenceSpecieLanguageActivity) ((PreferenceLoadTask) o).activity).alertDialog.dismiss();
                    break;
                }
                break;
            case 10:
                if (((SpeciesLanguageChangeTask) o).activity.progressDialog != null && ((SpeciesLanguageChangeTask) o).activity.progressDialog.isShowing()) {
                    ((SpeciesLanguageChangeTask) o).activity.progressDialog.dismiss();
                    break;
                }
                break;
            case 11:
                // Only this case catches a failing dismiss; the exception is logged and sent to
                // the crash reporter.
                try {
                    if (((PreferenceSpeciesSiteSummaryActivity) o).progressDialog != null && ((PreferenceSpeciesSiteSummaryActivity) o).progressDialog.isShowing()) {
                        ((PreferenceSpeciesSiteSummaryActivity) o).progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    AppLog.d("Drareren", "PreferenceSpeciesSiteSummaryActivity onDestroy Exception");
                    ((PreferenceSpeciesSiteSummaryActivity) o).crashReporter.report(ex);
                }
                break;
            case 12:
                final ViewGroup listContainer = ((ActionBarListActivity) o).listView;
                listContainer.focusableViewAvailable(listContainer);
                break;
            case 13:
                // A failing task is logged instead of thrown. Only Exception is caught, so an
                // Error still propagates.
                try {
                    ((Runnable) o).run();
                } catch (Exception ex) {
                    n5.x_2.m("Executor", "Background execution failure.", ex);
                }
                break;
            case 14:
                // n is the timestamp that is logged or sent, and o is the elapsed value given to
                // the scheduler. The scheduler is reached only when t.q() is false.
                final y5_2 event = (y5_2) o;
                final k3_2 tracker = event.p;
                final long timestamp = event.n;
                ((b6_2) tracker.p).g();
                final g3_2 logger = ((b6_2) tracker.p).n.v;
                c4_2.k(logger);
                logger.z.a("Application going to the background");
                final q3_2 settings = ((b6_2) tracker.p).n.u;
                c4_2.i(settings);
                settings.D.a(true);
                final b6_2 session = (b6_2) tracker.p;
                session.g();
                session.q = true;
                if (!((b6_2) tracker.p).n.t.q()) {
                    final a6_2 scheduler = ((b6_2) tracker.p).s;
                    final long elapsed = event.o;
                    scheduler.c.a();
                    ((b6_2) tracker.p).s.a(false, false, elapsed);
                }
                ((p9) o9.o.n.a()).getClass();
                // Exactly one record of the backgrounding is made: a log line when the check
                // passes, otherwise an "_ab" event with source "auto" and an empty bundle.
                if (((b6_2) tracker.p).n.t.p(null, w2_2.v0)) {
                    final g3_2 backgroundLogger = ((b6_2) tracker.p).n.v;
                    c4_2.k(backgroundLogger);
                    backgroundLogger.y.b(timestamp, "Application backgrounded at: timestamp_millis");
                } else {
                    final c5_2 events = ((b6_2) tracker.p).n.C;
                    c4_2.j(events);
                    events.o(timestamp, new Bundle(), "auto", "_ab");
                }
                break;
            case 15:
                // q is checked and used while holding p, so the null check and the call see the
                // same value.
                synchronized (((j1.m_2) o).p) {
                    if (((j1.m_2) o).q != null) {
                        ((j1.b) ((j1.m_2) o).q).b();
                    }
                    break;
                }

            case 16:
                final o0.o_2 settlingTracker = (o0.o_2) o;
                // c is cleared first. While settling continues, a(d) runs again; after that, m(d)
                // runs only when Y is 2.
                settlingTracker.c = false;
                final ViewDragHelper h = ((BottomSheetBehavior)settlingTracker.b).Z;
                if (h != null && h.continueSettling(true)) {
                    settlingTracker.a(settlingTracker.d);
                    break;
                }
                final BottomSheetBehavior behavior = (BottomSheetBehavior)settlingTracker.b;
                if (behavior.Y == 2) {
                    behavior.m(settlingTracker.d);
                    break;
                }
                break;
            // The flag is set for the current thread only, and other threads keep their own value.
            case 17:
            ((ThreadLocal) ((EvaluationContext) o).threadLocal).set(Boolean.TRUE);
                break;
            case 18:
                final AppStartTrace appStartTrace = (AppStartTrace) o;
                // F is set only while w is still null.
                if (appStartTrace.w == null) {
                    appStartTrace.F = true;
                    break;
                }
                break;
            case 19:
                // Opens the real-time config connection unless still backing off
                final j4.p_2 realtimeClient = (j4.p_2) o;
                // These early returns skip the try block, so neither i(false) nor the retry
                // bookkeeping runs on them.
                if (!realtimeClient.a()) {
                    return;
                }
                final j4.l_2 metadata = realtimeClient.o.b();
                realtimeClient.n.getClass();
                // While the current time is before metadata.b, h() runs instead of a connection
                // attempt.
                if (new Date(System.currentTimeMillis()).before(metadata.b)) {
                    realtimeClient.h();
                    return;
                }
                // i(true) is paired with i(false) in finally, which runs on success, on
                // IOException and on any other exception.
                realtimeClient.i(true);
                Integer responseCode = null;
                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = realtimeClient.c();
                    responseCode = httpURLConnection.getResponseCode();
                    if (responseCode == 200) {
                        synchronized (realtimeClient) {
                            realtimeClient.c = 8;
                        }
                        realtimeClient.o.e(0, j4.m_2.f);
                        realtimeClient.j(httpURLConnection).c();
                    }
                }
                catch (IOException ex3) {
                    Log.d("FirebaseRemoteConfig", "Exception connecting to real-time RC backend. Retrying the connection...", (Throwable)ex3);
                }
                finally {
                    j4.p_2.b(httpURLConnection);
                    realtimeClient.i(false);
                    // No response code, for example after an IOException, counts as retryable, and
                    // k records the current time.
                    final boolean retryable = responseCode == null || j4.p_2.d(responseCode);
                    if (retryable) {
                        realtimeClient.n.getClass();
                        final long currentTimeMillis = System.currentTimeMillis();
                        realtimeClient.k(new Date(currentTimeMillis));
                    }
                    // Only a non-retryable code other than 200 reaches g(), and for 403 the
                    // message is read from the error stream. Every other outcome, including 200,
                    // calls h().
                    if (!retryable && responseCode != 200) {
                        String message = String.format("Unable to connect to the server. Try again in a few minutes. HTTP status code: %d", responseCode);
                        if (responseCode == 403) {
                            message = j4.p_2.f(httpURLConnection.getErrorStream());
                        }
                        new FirebaseRemoteConfigServerException(responseCode, message, 0);
                        realtimeClient.g();
                    }
                    else {
                        realtimeClient.h();
                    }
                }
                break;
            // Unknown kinds land here, so the payload must be a PullToRefreshBase.
            default:
                final PullToRefreshBase pullToRefreshBase = (PullToRefreshBase)o;
                pullToRefreshBase.requestLayout();
        }
    }
}
