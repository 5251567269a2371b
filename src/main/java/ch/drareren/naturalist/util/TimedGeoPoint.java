/*
 * All three fields are final and set once by the constructor, so a point never changes after it is
 * created.
 */
package ch.drareren.naturalist.util;

/**
 * Immutable coordinate pair. time is a boxed Long and may be null.
 */
public final class TimedGeoPoint {
   public final double latitude;
   public final double longitude;
   public final Long time;

   public TimedGeoPoint(double latitude, double longitude, Long time) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.time = time;
   }
}
