/*
 * A single shared ApiOptions value with no fields of its own, reached through INSTANCE.
 */
package app.auth;

import java.util.Arrays;

import api.ApiOptions;
import logging.AppLog;

public final class DefaultOptions implements ApiOptions {
  public static final DefaultOptions INSTANCE = new DefaultOptions();

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof DefaultOptions)) {
      return false;
    } else {
      // No instance state is compared, so the result for two DefaultOptions depends only on what
      // AppLog.equal returns.
      return AppLog.equal(null, null) && AppLog.equal(null, null) && AppLog.equal(null, null) && AppLog.equal(null, null) && AppLog.equal(null, null);
    }
  }

  @Override
  public int hashCode() {
    // The array holds only constants, so every instance gets the same hash code.
    Object[] values = new Object[]{false, false, null , false, false, null , null , null , null};
    return Arrays.hashCode(values);
  }
}
