package com.jallalio.gpsfaker.ui.map.actions

import android.net.Uri
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.jallalio.gpsfaker.f.route.Route

interface MapActions {
    fun showMarkers()
    fun showLabel(text: String, rotate: Int)

    fun hideTimer()
    fun hideStartButton()
    fun hideStopButton()
    fun hidePauseButton()
    fun hideRecordButton()
    fun hideSettings()
    fun hideMenu()

    fun showTimer()
    fun showStartButton()
    fun showStopButton()
    fun showPauseButton()
    fun showSettings()
    fun showMenu()

    /**
     * Takes the raw screen coordinates of the current touch event.
     */
    fun updateCamera(x: Float, y: Float)
    fun moveToPosition(position: LatLng)
    fun panBy(x: Float, y: Float)
    fun addPoint(lng: LatLng)
    /**
     * Returns the created polyline so the caller can keep replacing its points and later remove
     * it.
     */
    fun addPolyline(lineOptions: PolylineOptions): Polyline
    fun drawPolyline(polyline: Polyline)
    fun resetCamera()
    /**
     * Callers pass color resource ids, not resolved color values.
     */
    fun setButtonColors(color1: Int, color2: Int)
    /**
     * count is how many whole distance intervals the route has covered; last is where that marker
     * is placed.
     */
    fun addDistanceMarker(count: Int, last: LatLng)
    fun enableLocationUpdates()
    fun disableLocationUpdates()
    fun showLocationPermission()
    fun lockCamera()
    fun unlockCamera()
    fun zoomToBounds(id: Long, bounds: LatLngBounds?)

    fun showSpeed()
    fun setSubtitle(speed: String)
    fun setDistanceText(text: String)
    fun showStats(distance: Float, avgSpeed: Float, min: Float, units: String)
    fun setDuration(duration: Long)
    fun setMapZoom(zoom: Int)
    fun showTitle(title: String)
    fun showLoader()
    fun hideBanner()
    fun hideMarkers()
    fun hideMap()
    fun hideLoader()
    fun closeScreen()
    fun showEmptyState()
    fun hideEmptyState()
    fun showMessage(message: String)
    fun hideProgressIndicator()
    fun clearRoute()
    fun clearMarkers()
    fun openUri(uri: Uri)
    fun hideCancelButton()
    fun shareRoute()
    fun showRouteOnMap(route: Route, arrow: Boolean)
}
