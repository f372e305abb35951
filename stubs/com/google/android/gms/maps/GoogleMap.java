// Stand-in for the Google Maps SDK com.google.android.gms.maps.GoogleMap. Nothing is rendered: markers, polylines,
// padding, map type, style and camera (target + zoom) are kept in memory, and getProjection() maps between the map
// view's pixels and LatLng at the current camera. Camera moves apply at once; the move-started listener runs at once,
// the animation callback and the camera-idle listener are posted to the main looper. With no LocationSource, the
// my-location button reads LocationManager's last known location, as the SDK's location layer does.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private View view;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private LatLng target = new LatLng(0.0, 0.0);
    private float zoom = MIN_ZOOM;

    GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** False when the style is not a JSON array (the style is then not applied); null clears the style. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException | NullPointerException e) {
                return false;
            }
        }
        mapStyle = style;
        return true;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This stub needs no location permission, while the SDK throws SecurityException without
        // one.
        myLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
        handler.post(this::cameraIdle);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        apply(update);
        handler.post(() -> {
            if (callback != null) callback.onFinish();
            cameraIdle();
        });
    }

    public Projection getProjection() {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return new Projection(target, zoom, density(),
                paddingLeft + (width - paddingLeft - paddingRight) / 2.0,
                paddingTop + (height - paddingTop - paddingBottom) / 2.0);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /** Draws the polylines at the current camera on a white bitmap of the view's size; posted to the main looper. */
    public void snapshot(SnapshotReadyCallback callback) {
        handler.post(() -> {
            int width = view != null ? view.getWidth() : 0;
            int height = view != null ? view.getHeight() : 0;
            Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFFFFFFFF);
            Projection projection = getProjection();
            // Markers, tiles and the style are not drawn, unlike the SDK, which snapshots the
            // rendered map.
            for (Polyline polyline : polylines) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(polyline.getColor());
                paint.setStrokeWidth(polyline.getWidth());
                Point last = null;
                for (LatLng point : polyline.getPoints()) {
                    Point next = projection.toScreenLocation(point);
                    if (last != null) canvas.drawLine(last.x, last.y, next.x, next.y, paint);
                    last = next;
                }
            }
            callback.onSnapshotReady(bitmap);
        });
    }

    /** Stand-in only (the SDK has no such getter): the markers on the map, for tests to read. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Stand-in only (the SDK has no such getter): the polylines on the map, for tests to read. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** Stand-in only (the SDK has no such getter): the style last applied, null for none, for tests to read. */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /** The my-location button: with my-location enabled, the camera moves to the newest last known location. */
    void moveToMyLocation() {
        if (!myLocationEnabled || view == null) return;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        if (last != null) animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(last.getLatitude(), last.getLongitude()), zoom));
    }

    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            fitBounds(update);
        } else {
            target = update.target;
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
    }

    /** Centres the bounds and takes the largest zoom that fits them; keeps the zoom while the view has no size. */
    private void fitBounds(CameraUpdate update) {
        double west = Projection.mercatorX(update.bounds.southwest.longitude);
        double east = Projection.mercatorX(update.bounds.northeast.longitude);
        double north = Projection.mercatorY(update.bounds.northeast.latitude);
        double south = Projection.mercatorY(update.bounds.southwest.latitude);
        target = new LatLng(Projection.latitudeOf((north + south) / 2), (west + east) / 2 * 360.0 - 180.0);
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        double freeWidth = width - paddingLeft - paddingRight - 2.0 * update.padding;
        double freeHeight = height - paddingTop - paddingBottom - 2.0 * update.padding;
        // With no room left, the target still moves but the zoom stays. The SDK instead throws
        // IllegalStateException when the map view has not been laid out yet.
        if (freeWidth <= 0 || freeHeight <= 0) return;
        double worldSize = Math.min(freeWidth / Math.max(east - west, 1e-9), freeHeight / Math.max(south - north, 1e-9));
        double fit = Math.log(worldSize / (256.0 * density())) / Math.log(2.0);
        zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fit));
    }

    private void cameraIdle() {
        if (idleListener != null) idleListener.onCameraIdle();
    }

    private float density() {
        return view != null ? view.getResources().getDisplayMetrics().density : 1f;
    }
}
