/*
 * Holds a text of name/version pairs, built once when the object is made from a set of
 * LibraryVersion values, along with a ServiceCallbacks value.
 */
package app.version;

import java.util.Iterator;
import java.util.Set;

public final class LibraryVersionInfo {

  public final ServiceCallbacks metadata;

  public final String versionList;

  public LibraryVersionInfo(Set versions, ServiceCallbacks metadata) {
    this.versionList = joinVersions(versions);
    this.metadata = metadata;
  }

  /** Joins the versions as "name/version" pairs separated by spaces. */
  public static String joinVersions(Set versions) {
    StringBuilder builder = new StringBuilder();
    Iterator iterator = versions.iterator();
    while (iterator.hasNext()) {
      // Every element must be a LibraryVersion, or the cast throws ClassCastException.
      LibraryVersion version = (LibraryVersion)iterator.next();
      builder.append(version.libraryName);
      builder.append('/');
      builder.append(version.version);
      // The space goes only between entries, so {a/1, b/2} gives "a/1 b/2" and an empty set gives
      // "". The order follows the set's iterator.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

}
