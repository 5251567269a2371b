/*
 * An immutable pair of a library name and its version, both required to be non-null, with equals,
 * hashCode and toString based on the two values.
 */
package app.version;

public final class LibraryVersion {

  public final String libraryName;

  public final String version;

  /**
   * The name is checked before the version, so if both are null the exception names libraryName.
   */
  public LibraryVersion(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (other instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion)other;
      return this.libraryName.equals(that.libraryName) && this.version.equals(that.version);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Combines the two string hashes with the multiplier 1000003, so equal pairs always get the
    // same hash.
    return (this.libraryName.hashCode() ^ 1000003) * 1000003 ^ this.version.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(this.libraryName.length() + 27 + this.version.length());
    builder.append("LibraryVersion{libraryName=");
    builder.append(this.libraryName);
    builder.append(", version=");
    builder.append(this.version);
    builder.append("}");
    // For example, ("core", "1.0") gives LibraryVersion{libraryName=core, version=1.0}.
    return builder.toString();
  }
}
