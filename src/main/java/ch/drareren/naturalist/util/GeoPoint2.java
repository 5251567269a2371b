package ch.drareren.naturalist.util;

/**
 * Immutable coordinate pair. time is a boxed Long and may be null.
 */
public final class GeoPoint2 {
   public final double latitude;
   public final double longitude;
   public final Long time;

   public GeoPoint2(double latitude, double longitude, Long time) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.time = time;
   }
}
