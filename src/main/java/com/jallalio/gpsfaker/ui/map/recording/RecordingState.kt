/*
 * Handles drawing a route by touch: each stroke extends the route with one new segment while a
 * bubble shows the running distance. A Down starts a stroke and creates the polyline if there is
 * none; Moves add points only after a Down has continued an existing polyline; an Up hands a copy
 * of the route with the stroke as a new segment to EditRouteState. The polyline always shows the
 * route's existing points followed by the stroke's points. startRecording leaves drawing mode for
 * editing or idle, and closeRoute removes the polyline and goes idle.
 */
package com.jallalio.gpsfaker.ui.map.recording

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.f.format.DistanceFormatter
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import com.jallalio.gpsfaker.f.route.distanceTo
import com.jallalio.gpsfaker.f.route.getLastPoint
import com.jallalio.gpsfaker.f.route.getPolylineOptions
import com.jallalio.gpsfaker.f.route.sumTotalDistance
import com.jallalio.gpsfaker.ui.map.MapEvent
import com.jallalio.gpsfaker.ui.map.MapEvent.Down
import com.jallalio.gpsfaker.ui.map.MapEvent.Move
import com.jallalio.gpsfaker.ui.map.MapEvent.Up
import com.jallalio.gpsfaker.ui.map.actions.MapActions
import com.jallalio.gpsmock.LocationPermissions
import kotlin.math.abs
import lib.core.analytics.Analytics
import app.resources.ResourceProvider

class RecordingState(
    actions: MapActions,
    resourcesProvider: ResourceProvider,
    unitsResolver: UnitsResolver,
    localDataSource: LocalDataSource,
    networkDataSource: NetworkDataSource,
    locationPermissionProvider: LocationPermissions,
    tracker: Analytics,
    private var polyline: Polyline?,
    private val route: Route = Route(
        activityType = localDataSource.activityType
    ),
) : RouteMapState(
    actions,
    resourcesProvider,
    unitsResolver,
    localDataSource,
    networkDataSource,
    locationPermissionProvider,
    tracker
) {

    // Moves are ignored until a touch continues an already drawn polyline
    private var isPending = true
    /**
     * Last accepted view coordinates; starting at 0,0, a first touch within 5 pixels of the view's
     * top-left corner is dropped.
     */
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Running distance in whole units, seeded with the route's total and increased by each new
     * point's distance from the previous one.
     */
    private var distance = route.sumTotalDistance()
    private var markerCount = 0
    private val points = ArrayList<LatLng>()
    private val routePoints = route.points

    /**
     * Adds one marker when the distance crosses into a new interval, e.g. interval 1000,
     * markerCount 2, distance 3100 gives count 3 and a marker numbered 3.
     */
    private fun addMarkerIfNeeded(position: LatLng) {
        if (!localDataSource.isDistanceMarkers) return

        val count = distance / distanceInterval
        if (count > markerCount) {
            markerCount = count
            actions.addDistanceMarker(markerCount, position)
        }
    }

    /**
     * A move counts only if it shifts at least 5 pixels on either axis, e.g. from 100,100 to
     * 103,98 is dropped but to 106,98 is kept and becomes the new reference.
     */
    private fun hasMovedSignificantly(event: MapEvent): Boolean {
        if (abs(lastX - event.x) < 5 && abs(lastY - event.y) < 5) return false
        lastX = event.x
        lastY = event.y
        return true
    }

    override fun startRecording(): RouteMapState {
        actions.setButtonColors(R.color.colorIcons, R.color.colorAccent)
        actions.hideDrawingOverlay()
        actions.showMapControls()
        val poly = polyline

        return if (poly != null) EditRouteState(
            actions,
            resourcesProvider,
            unitsResolver,
            localDataSource,
            networkDataSource,
            locationPermissionProvider,
            tracker,
            poly,
            route,
        ) else IdleState(
            actions,
            resourcesProvider,
            unitsResolver,
            localDataSource,
            networkDataSource,
            locationPermissionProvider,
            tracker
        )
    }

    override fun onMapEvent(event: MapEvent, position: LatLng): RouteMapState {
        // Small shifts are dropped, but Up always passes so a stroke can finish.
        if (!hasMovedSignificantly(event) && event !is Up) return this

        when (event) {
            is Down -> {
                // Resets the marker count to the intervals already covered, so markers are added
                // only for intervals crossed during this stroke.
                markerCount = distance / distanceInterval

                // The straight gap from the route's last point to the touch is counted, but any
                // interval it crosses gets a marker only on the next accepted Move.
                distance += route.getLastPoint()?.distanceTo(position) ?: 0

                if (polyline == null)
                    polyline = actions.addPolyline(
                        route.getPolylineOptions(
                            localDataSource.routeWidth,
                            localDataSource.routeColor,
                            localDataSource.routePattern
                        )
                    )
                else {
                    // Only a stroke that continues an existing polyline enables Moves and shows
                    // the distance bubble.
                    isPending = false
                    actions.setBubbleText(DistanceFormatter.formatDistance(distance, unitsResolver))
                    actions.showBubbleAt(event.rawX, event.rawY)
                }

                points.add(position)
                // routePoints holds the route's points from construction, so earlier strokes stay
                // drawn under the new points.
                polyline?.points = routePoints + points

                actions.hideBottomSheet()
                actions.hideDrawButton()
                actions.hideFabMenu()
            }

            is Move -> {
                if (isPending) return this

                distance += points.lastOrNull()?.distanceTo(position) ?: 0
                addMarkerIfNeeded(position)
                points.add(position)

                polyline?.points = routePoints + points

                actions.setBubbleText(DistanceFormatter.formatDistance(distance, unitsResolver))
                actions.moveBubble(event.rawX, event.rawY)
            }

            is Up -> {
                val poly = polyline!!

                // The new route keeps the polyline and the accumulated distance, which includes
                // the gap added on Down.
                return EditRouteState(
                    actions,
                    resourcesProvider,
                    unitsResolver,
                    localDataSource,
                    networkDataSource,
                    locationPermissionProvider,
                    tracker,
                    poly,
                    route.copy(
                        segments = route.segments + Segment(points),
                        distance = distance
                    ),
                )
            }

            is MapEvent.Unknown -> Unit
        }

        return this
    }

    /**
     * Discards the route being drawn and removes its line from the map.
     */
    override fun closeRoute(): RouteMapState {
        actions.hideBottomSheet()
        polyline?.remove()

        return IdleState(
            actions,
            resourcesProvider,
            unitsResolver,
            localDataSource,
            networkDataSource,
            locationPermissionProvider,
            tracker
        )
    }
}
