/*
 * Prepares a test process to talk to the stub server: it points the JVM at the stub's keystore
 * when no trust store is configured, starts the server, and stores the returned address where the
 * app reads it.
 */
package app.sync;

import android.content.Context;

import ch.drareren.naturalist.stub.StubServer;

/** Starts the stub server, trusts its certificate (unless a trust store is set) and points the app at it. */
public final class StubSetup {

    private StubSetup() {
    }

    public static String start(Context context) throws Exception {
        // These properties are set before any TLS connection is made, because the default SSL
        // context reads them once, when it is first created.
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", StubServer.KEYSTORE);
            System.setProperty("javax.net.ssl.trustStorePassword", StubServer.KEYSTORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        String address = StubServer.start();
        // The address goes into the private preferences file named by ADDRESS_PREFERENCE, under a
        // key of the same name. commit writes synchronously, so the address is stored before the
        // app reads it.
        context.getSharedPreferences(DrarerenSync.ADDRESS_PREFERENCE, Context.MODE_PRIVATE).edit()
                .putString(DrarerenSync.ADDRESS_PREFERENCE, address).commit();
        return address;
    }
}
