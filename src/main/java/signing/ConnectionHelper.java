/*
 * Builds one signpost DefaultOAuthConsumer from two string resources and signs connections with
 * it. The constructor reads MyApplication.appContext, so a helper can only be built once that
 * field is set.
 */
package signing;

import android.content.Context;

import ch.drareren.naturalist.MyApplication;
import ch.drareren.naturalist.R;

import java.net.HttpURLConnection;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

/**
 * Signs the server requests with OAuth 1.0 (signpost, HMAC-SHA1, no token). The consumer key and
 * secret are the settings oauth_consumer_key and oauth_consumer_secret (string resources).
 */
public final class ConnectionHelper {

    public final OAuthConsumer consumer;

    public ConnectionHelper() {
        // A null appContext makes the getString call below throw NullPointerException.
        Context context = MyApplication.appContext;
        this.consumer = new DefaultOAuthConsumer(context.getString(R.string.oauth_consumer_key),
                context.getString(R.string.oauth_consumer_secret));
    }

    /** Adds the Authorization header; call it before the connection connects. */
    public final void sign(HttpURLConnection connection) throws OAuthMessageSignerException,
            OAuthExpectationFailedException, OAuthCommunicationException {
        // The signing exceptions are passed to the caller unchanged; nothing here retries or
        // catches them.
        this.consumer.sign(connection);
    }
}
