/*
 * Runs off the UI thread, with kind choosing the job; -1 is set by the single-argument constructor
 * and selects the network check. The check opens a plain TCP socket to the server address's host
 * and port, with a 1.5 second limit, and records the outcome in the default preferences.
 */
package app.mapdownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import app.sync.DrarerenSync;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

/**
 * Built with a context alone, it is the network check behind ObservationUtils.checkNetworkCached:
 * it tries to reach the server address and stores last_network_check_result (true when the
 * server cannot be reached, which every caller reads as "no usable internet") with
 * last_network_check_time. Built with (activity, 0) in the onDestroy of the map screens and the
 * settings, it has nothing to clean that the code shows, so it ends at once.
 */
public final class CleanupTask extends AsyncTask<Object, Void, Void> {

    public final Context context;
    public final int kind;

    public CleanupTask(Context context) {
        this(context, -1);
    }

    public CleanupTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    protected Void doInBackground(Object... params) {
        if (kind != -1) {
            return null;
        }
        boolean unreachable;
        try (Socket socket = new Socket()) {
            URL url = new URL(DrarerenSync.serverAddress(context));
            // A URL without an explicit port uses its scheme's default, for example 443 for https,
            // and 1500 is the connect timeout in milliseconds.
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), 1500);
            unreachable = false;
        } catch (Exception e) {
            // Any failure counts as unreachable, from a malformed address to a timeout.
            unreachable = true;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putBoolean("last_network_check_result", unreachable);
        editor.putLong("last_network_check_time", new Date().getTime());
        // commit writes synchronously on this background thread, so the result is stored by the
        // time the task ends.
        editor.commit();
        return null;
    }
}
