/*
 * Declares the UI operations route map states call on the screen: showing or hiding controls,
 * overlays, sheets and buttons; drawing and removing route polylines, end caps and distance
 * markers; moving a distance bubble; showing dialogs; and starting or stopping mocking. The
 * interface only states what the screen must offer, and each implementation decides how it is
 * drawn.
 */
package com.jallalio.gpsfaker.ui.map.actions

import android.net.Uri
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.jallalio.gpsfaker.f.route.Route

interface MapActions {
    fun showPlayIcon()
    fun setTimeText(text: String, icon: Int)

    fun hideExitFullScreenButton()
    fun hideDrawingOverlay()
    fun showFabMenu()
    fun hideServiceButton()
    fun hideFabMenu()
    fun showBottomSheet()
    fun showMapControls()

    fun showRandomModeMessage()
    fun showDrawButton()
    fun requestLocationPermission()
    fun showMockLocationDialog()
    fun showUpgrade()
    fun showSnapProgress()

    /**
     * x and y are screen coordinates; RecordingState passes the touch event's rawX and rawY here
     * and to showBubbleAt.
     */
    fun moveBubble(x: Float, y: Float)
    fun showEndCap(position: LatLng)
    fun showBubbleAt(x: Float, y: Float)
    fun zoomTo(point: LatLng)
    /**
     * Returns the created Polyline so the caller can keep it, replace its points as the route
     * grows and later remove it.
     */
    fun addPolyline(lineOptions: PolylineOptions): Polyline
    fun removeRoute(polyline: Polyline)
    fun showPowerSettingsDialog()
    /**
     * RecordingState passes color resource ids here, not resolved color values.
     */
    fun setButtonColors(background: Int, foreground: Int)
    /**
     * distance is how many whole distance intervals the route has covered; position is where that
     * marker is placed.
     */
    fun addDistanceMarker(distance: Int, position: LatLng)
    fun showDrawingOverlay()
    fun hideDrawButton()
    fun hideBubble()
    fun allowScreenOff()
    fun hideMapControls()
    fun zoomToBounds(id: Long, bounds: LatLngBounds?)

    fun hideSnapProgress()
    fun setBubbleText(text: String)
    fun setDistanceText(text: String)
    fun showFineTuneDialog(accuracy: Float, altitude: Float, bearing: Float, unit: String)
    fun saveRoutePreview(routeId: Long)
    fun removeDistanceMarkersAbove(count: Int)
    fun showSaveRouteDialog(routeName: String)
    fun showBatteryOptimizationDialog()
    fun showRouteSaved()
    fun showServiceButton()
    fun showExitFullScreenButton()
    fun keepScreenOn()
    fun showRouteUnsaved()
    fun enableEditButtons()
    fun hideEndCap()
    fun showRouteName(name: String)
    fun hideProgressIndicator()
    fun hideBottomSheet()
    fun stopMock()
    fun shareLink(link: Uri)
    fun showPauseIcon()
    fun disableEditButtons()
    fun startMock(route: Route, isRandom: Boolean)
}
