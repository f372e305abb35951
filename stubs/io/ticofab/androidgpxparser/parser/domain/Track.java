// Stand-in for android-gpx-parser io.ticofab.androidgpxparser.parser.domain.Track (a <trk>).
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

/**
 * Keeps only the name and segments here; the library's Track has more fields.
 */
public class Track {
    private final String trackName;
    private final List<TrackSegment> trackSegments;

    public Track(String trackName, List<TrackSegment> trackSegments) {
        this.trackName = trackName;
        this.trackSegments = trackSegments;
    }

    public String getTrackName() {
        return trackName;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
