// Stand-in for android-gpx-parser io.ticofab.androidgpxparser.parser.domain.Route (a <rte>).
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class Route {
    private final List<RoutePoint> routePoints;

    public Route(List<RoutePoint> routePoints) {
        this.routePoints = routePoints;
    }

    public List<RoutePoint> getRoutePoints() {
        return routePoints;
    }
}
