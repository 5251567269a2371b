package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance Monitoring's URL connection wrapper: no performance data is
 * collected here, instrument hands the connection back unchanged.
 */
public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        // Firebase returns a timing wrapper here for an HttpURLConnection.
        return connection;
    }
}
