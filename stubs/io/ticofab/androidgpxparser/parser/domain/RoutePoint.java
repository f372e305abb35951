// Stand-in for android-gpx-parser io.ticofab.androidgpxparser.parser.domain.RoutePoint (a <rtept>).
package io.ticofab.androidgpxparser.parser.domain;

public class RoutePoint extends Point {
    public RoutePoint(Double latitude, Double longitude) {
        super(latitude, longitude);
    }
}
