// Stand-in for android-gpx-parser io.ticofab.androidgpxparser.parser.domain.Gpx (the <gpx> document).
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

/**
 * This stub has no waypoints or metadata, unlike the library's Gpx.
 */
public class Gpx {
    private final List<Track> tracks;
    private final List<Route> routes;

    public Gpx(List<Track> tracks, List<Route> routes) {
        this.tracks = tracks;
        this.routes = routes;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public List<Route> getRoutes() {
        return routes;
    }
}
