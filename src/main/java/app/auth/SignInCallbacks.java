/*
 * Callbacks an ApiClient receives with a signed-in account or on failure.
 */
package app.auth;

import api.ApiClient;
import signin.SignInAccount;

public interface SignInCallbacks extends ApiClient {

  void onSignInResult(SignInAccount signInAccount);

  void onSignInError();
}
