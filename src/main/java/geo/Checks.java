/*
 * Converts degrees into the formula's auxiliary values in units of 10000 arcseconds, evaluates the
 * east and north polynomials in metres, then floors each divided by 1000 to whole kilometres.
 */
package geo;

/**
 * The atlas square of a position on the Swiss grid (CH1903 / LV03), named by the kilometre
 * coordinates of its south-west corner, e.g. "600/200". The WGS84 position is converted with the
 * published approximate formulas of the Swiss federal office of topography (about 1 m).
 */
public final class Checks {
    public static String formatSquareName(double latitude, double longitude) {
        double phi = (latitude * 3600 - 169028.66) / 10000;
        double lambda = (longitude * 3600 - 26782.5) / 10000;
        double east = 600072.37 + 211455.93 * lambda - 10938.51 * lambda * phi
                - 0.36 * lambda * phi * phi - 44.54 * lambda * lambda * lambda;
        double north = 200147.07 + 308807.95 * phi + 3745.25 * lambda * lambda + 76.63 * phi * phi
                - 194.56 * lambda * lambda * phi + 119.79 * phi * phi * phi;
        // Flooring keeps the south-west corner: east 600999.9 gives 600, not 601.
        return (int) Math.floor(east / 1000) + "/" + (int) Math.floor(north / 1000);
    }
}
