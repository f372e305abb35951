// Stand-in for the Google Maps SDK com.google.android.gms.maps.Projection: Web-Mercator between the map view's pixels
// and LatLng, for the camera as it was when GoogleMap.getProjection() was called (256 dp world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Ignores camera bearing and tilt, which the SDK's projection takes into account, so its results
 * agree with the SDK only for a flat, north-up camera.
 */
public final class Projection {
    private static final double MAX_LAT = 85.05112878;

    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double centerX;
    private final double centerY;

    Projection(LatLng target, float zoom, float density, double centerX, double centerY) {
        this.worldSize = 256.0 * density * Math.pow(2.0, zoom);
        this.targetX = mercatorX(target.longitude) * worldSize;
        this.targetY = mercatorY(target.latitude) * worldSize;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = targetX + (point.x - centerX);
        double y = Math.max(0.0, Math.min(worldSize, targetY + (point.y - centerY)));
        double lng = x / worldSize * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
        return new LatLng(lat, lng);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) * worldSize - targetX;
        if (dx > worldSize / 2) dx -= worldSize;
        if (dx < -worldSize / 2) dx += worldSize;
        double dy = mercatorY(location.latitude) * worldSize - targetY;
        return new Point((int) Math.round(centerX + dx), (int) Math.round(centerY + dy));
    }

    /** 0..1 from longitude -180..180. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0 (north) .. 1 (south). */
    static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * mercatorY))));
    }
}
