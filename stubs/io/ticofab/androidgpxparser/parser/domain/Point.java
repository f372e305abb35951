// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser) io.ticofab.androidgpxparser.parser.domain.Point.
package io.ticofab.androidgpxparser.parser.domain;

/**
 * This stub holds no elevation or time, which the library's Point also carries.
 */
public abstract class Point {
    private final Double latitude;
    private final Double longitude;

    Point(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
