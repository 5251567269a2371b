/*
 * Opens HTTPS connections to the app's API server. Both request methods put the stored user email
 * and password into the query string and set fixed timeouts and headers. These include userAgent,
 * the app's version name from PackageManager, or "-" if it is not found, and the OS. Each
 * connection uses a TlsSocketFactory and Firebase Performance instrumentation, and is signed by
 * the ConnectionHelper after every header is set, before it connects or sends data.
 */
package app.sync;

import android.content.pm.PackageManager;

import ch.drareren.naturalist.MyApplication;
import ch.drareren.naturalist.util.HttpDateFormat;
import ch.drareren.naturalist.util.TlsSocketFactory;
import ch.drareren.naturalist.util.ObservationUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.AppLog;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

public final class ServerRequester {

    public String userEmail;
    public String userPassword;
    public String userAgent;

    // Salted double hash of the given value, prefixed with "_".
    public static String prefixedKey(String str) {
        return "_" + ObservationUtils.md5("SALT_PLACEHOLDER" + ObservationUtils.md5(str));
    }

    /**
     * Created in the constructor and shared by both request methods.
     */
    public signing.ConnectionHelper connectionHelper = null;

    public ServerRequester() {
        this.connectionHelper = new signing.ConnectionHelper();
    }

    /**
     * Conditional GET: "?" or "&" is chosen by whether the URL already has a query, so "/obs"
     * becomes "/obs?user_email=…" and "/obs?p=1" becomes "/obs?p=1&user_email=…". The date goes
     * into If-Modified-Since in US-locale HTTP date form, so the server may answer 304 when
     * nothing has changed. The connection is already connected on return.
     */
    public final HttpsURLConnection openGetConnection(String str, Date date) throws IOException,
            OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException,
            GeneralSecurityException {
        StringBuilder sb = new StringBuilder(str).append(str.contains("?") ? "&" : "?").append("user_email=");
        sb.append(this.userEmail);
        sb.append("&user_pw=");
        sb.append(this.userPassword);
        String sb_string = sb.toString();

        String version;
        try {
            PackageManager packageManager = MyApplication.appContext.getPackageManager();
            version = packageManager.getPackageInfo(MyApplication.appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException unused) {
            version = "-";
        }

        String httpDate = ((DateFormat) new HttpDateFormat(Locale.US).get()).format(date);
        URL url = new URL(sb_string);
        TlsSocketFactory socketFactory = new TlsSocketFactory();
        HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        connection.setSSLSocketFactory(socketFactory);
        // Reads may wait up to 60 s here, twice the POST limit, while connecting gives up after 30
        // s.
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(30000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setRequestProperty("Host", "api.fieldapp.example");
        connection.setRequestProperty("User-Agent", this.userAgent);
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-type", "application/json");
        connection.setRequestProperty("If-Modified-Since", httpDate);
        connection.setRequestProperty("charset", "utf-8");
        connection.setRequestProperty("X-NaturaList-Version", version);
        connection.setRequestProperty("X-NaturaList-OS", "Android");

        this.connectionHelper.sign(connection);
        connection.connect();

        return connection;
    }

    /**
     * Sends str2 as the body and calls getInputStream, so on return the request has completed and
     * an HTTP error status has already surfaced as an IOException. Unlike GET, the query always
     * starts with "?". Headers from hashMap are set before the version and OS headers, so those
     * two override entries with the same name.
     */
    public final HttpsURLConnection openPostConnection(String str, String str2, HashMap hashMap) {
        try {
            StringBuilder sb = new StringBuilder(str);
            sb.append("?user_email=");
            sb.append(this.userEmail);
            sb.append("&user_pw=");
            sb.append(this.userPassword);
            String sb_string = sb.toString();

            String version;
            try {
                PackageManager packageManager = MyApplication.appContext.getPackageManager();
                version = packageManager.getPackageInfo(MyApplication.appContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException unused) {
                version = "-";
            }

            URL url = new URL(sb_string);
            TlsSocketFactory socketFactory = new TlsSocketFactory();
            HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setSSLSocketFactory(socketFactory);
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Host", "api.fieldapp.example");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            connection.setRequestProperty("User-Agent", this.userAgent);
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("charset", "utf-8");

            Iterator it = hashMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }

            connection.setRequestProperty("X-NaturaList-Version", version);
            connection.setRequestProperty("X-NaturaList-OS", "Android");

            try {
                this.connectionHelper.sign(connection);
                // Content-Length counts UTF-8 bytes rather than characters, so "é" adds 2, and it
                // matches the bytes written below.
                connection.setRequestProperty("Content-Length", Integer.toString(str2.getBytes("UTF-8").length));
                connection.setUseCaches(false);

                connection.getOutputStream().write(str2.getBytes("UTF-8"));
                connection.getInputStream();
                return connection;
            } catch (Exception e) {
                AppLog.d("FieldApp", "Error in POST:" + e.getMessage());
                e.printStackTrace();
                throw e;
            }
        } catch (Throwable t) {
            // Any throwable, checked ones included, leaves the method as itself through
            // sneakyThrow, though the method declares no checked exception.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
