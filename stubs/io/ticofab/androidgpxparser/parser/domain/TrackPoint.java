// Stand-in for android-gpx-parser io.ticofab.androidgpxparser.parser.domain.TrackPoint (a <trkpt>).
package io.ticofab.androidgpxparser.parser.domain;

public class TrackPoint extends Point {
    public TrackPoint(Double latitude, Double longitude) {
        super(latitude, longitude);
    }
}
