/*
 * Exposes one shared ClientBuilder built with 2; loading the class also builds another builder and
 * two scopes.
 */
package app.auth;

import com.google.android.gms.common.api.Scope;

import telemetry.ClientBuilder;

public abstract class AuthScopes {

  public static final ClientBuilder DEFAULT_SCOPE = new ClientBuilder(2);

  static {
    new ClientBuilder(3);
    new Scope(1, "profile");
    new Scope(1, "email");
  }
}
