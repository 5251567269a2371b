/*
 * Holds one latitude and longitude pair; both are final and set only by the constructor, with no
 * setters and no table mapping.
 */
package ch.drareren.naturalist.dao;

/**
 * A position that the server's place search returned (no table).
 */
public class GeoPoint {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
