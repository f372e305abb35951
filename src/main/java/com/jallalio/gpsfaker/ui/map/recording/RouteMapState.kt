package com.jallalio.gpsfaker.ui.map.recording

import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.f.format.DistanceFormatter
import com.jallalio.gpsfaker.f.format.EtaFormatter
import com.jallalio.gpsfaker.f.format.SpeedFormatter
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.getPolylineOptions
import com.jallalio.gpsfaker.domain.usecase.SplitRouteByDistanceUseCase
import com.jallalio.gpsfaker.domain.usecase.IsRouteSavedUseCase
import com.jallalio.gpsfaker.ui.map.MapEvent
import com.jallalio.gpsfaker.ui.map.actions.MapActions
import com.jallalio.gpsmock.LocationPermissions
import lib.core.analytics.Analytics
import app.resources.ResourceProvider

/**
 * Base state of the route map screen. Every action returns the state that follows it.
 */

open class RouteMapState(val actions: MapActions,
                             val resourcesProvider: ResourceProvider,
                             val unitsResolver: UnitsResolver,
                             val localDataSource: LocalDataSource,
                             val networkDataSource: NetworkDataSource,
                             val locationPermissionProvider: LocationPermissions,
                             val tracker: Analytics) {

    /**
     * Every action defaults to returning this state unchanged, so an action that a state does
     * not override leaves that state as it is.
     */
    open fun exitFullScreen() = this

    open fun startRecording() = this

    open fun showFineTune() = this

    open fun setFineTune(accuracy: Float, altitude: Float, bearing: Float) = this

    /**
     * A state that does not override this stays out of full screen.
     */
    open fun enterFullScreen() = this

    open fun refreshPoints() = this

    open fun showControls() = this

    open fun hideControls() = this

    /**
     * Map events are ignored unless a state overrides this.
     */
    open fun onMapEvent(mapEvent: MapEvent, position: LatLng) = this

    open fun completeSave() = this

    open fun saveAs(routeName: String, snapToRoads: Boolean) = this

    open fun showSaveDialog() = this

    /**
     * Both parameters are ignored here.
     */
    open fun toggleMock(maxDistance: Int? = null, random: Boolean = false) = this

    open fun closeRoute() = this

    open fun share() = this

    open fun snapToRoads() = this

    open fun trimRoute() = this

    /**
     * Not open, so every state fills labels the same way. Pace, activity type and the step setting
     * are read from localDataSource on each call, so a settings change shows only after the next
     * call.
     */
    fun updateRouteLabels(route: Route) {
        // Show route name
        actions.showRouteName(route.name)

        // Show distance of route
        actions.setDistanceText(DistanceFormatter.formatTotalDistance(route, resourcesProvider, unitsResolver))

        // Show an estimated completion time according to user's pace
        actions.setTimeText(EtaFormatter.formatEta(
            meters = route.distance,
            speed = SpeedFormatter.convertSpeed(
                localDataSource.pace,
                route.activityType,
                localDataSource.activityType,
                unitsResolver),
            resources = resourcesProvider,
            activityType = route.activityType,
            showSteps = localDataSource.isEstimateSteps),
            route.activityType.iconRes)
    }

    /**
     * Puts the screen in its edit layout: labels filled, the bottom sheet, fab menu and draw button
     * shown, and the bubble hidden. replaceRoute calls this only when it does not resume a mock.
     */
    fun setupControls(route: Route) {

        // Update labels
        updateRouteLabels(route)

        // Show the route bottom sheet
        actions.showBottomSheet()

        // Show the fab menu
        actions.showFabMenu()

        // Show the draw button
        actions.showDrawButton()

        // Hide the distance bubble in case it was shown
        actions.hideBubble()

        // Set buttons color
        actions.setButtonColors(R.color.colorIcons, R.color.colorAccent)

        // Show the save button as done or as save depending on the result
        IsRouteSavedUseCase(localDataSource).invoke(route) { it ->
            it.map { isSaved ->

                if (isSaved) {
                    // A saved route shows the save button as done.
                    actions.showRouteSaved()
                } else {
                    // Otherwise the save button goes back to its save look, so the
                    // route can be saved.
                    actions.showRouteUnsaved()
                }
            }

        }

    }

    /**
     * Not open. The split runs through UseCase, so markers are added on the main thread after this
     * returns, possibly after the state has already changed.
     */
    fun addDistanceMarkers(route: Route) {
        // Markers are opt-in. When the setting is off, no interval is computed and no marker is
        // added.
        if (localDataSource.isDistanceMarkers.not()) return
        // Get distance markers interval
        val distanceInterval = DistanceFormatter.unitMeters(unitsResolver)

        // The interval comes from the units resolver, so marker spacing follows the user's
        // distance units.
        SplitRouteByDistanceUseCase(distanceInterval).invoke(route) { it ->
            it.map { distanceToPositions ->
                if (!distanceToPositions.isNullOrEmpty()) {
                    // A null or empty split adds nothing. Each pair adds one marker at its
                    // position, labelled with its distance.
                    distanceToPositions.forEach { (distance, position) ->
                        actions.addDistanceMarker(distance, position)
                    }
                }
            }
        }

    }

    /**
     * This is the same interval addDistanceMarkers uses, so anything placed with it lines up with
     * the drawn markers.
     */
    val distanceInterval get() =
        DistanceFormatter.unitMeters(unitsResolver)

    /**
     * Draws the route and its markers first, then chooses the next state. Both states get the same
     * dependencies plus the new polyline and route. resumeMock only takes effect when mock
     * location is enabled. Otherwise the edit branch runs even if resumeMock is true.
     */
    open fun replaceRoute(route: Route, resumeMock: Boolean = false): RouteMapState {
        // Draw on the map the route's fetched geopoints
        return actions.addPolyline(
            route.getPolylineOptions(
                localDataSource.routeWidth, localDataSource.routeColor, localDataSource.routePattern)
        ).let { polyline ->

            // Add distance markers
            addDistanceMarkers(route)

            // If the mock is resumed and the user has mock permissions enabled
            if (resumeMock && locationPermissionProvider.isMockLocationEnabled()) {

                // On this branch setupControls is not called, so the labels and draw button are
                // left as they were.
                return@let MockingState(
                    actions,
                    resourcesProvider,
                    unitsResolver,
                    localDataSource,
                    networkDataSource,
                    locationPermissionProvider,
                    tracker,
                    polyline,
                    route
                )
            } else {

                // Display route metrics and controls
                setupControls(route)

                // setupControls has already run above, so this state begins with the draw button
                // visible and the labels filled.
                return@let EditRouteState(
                    actions,
                    resourcesProvider,
                    unitsResolver,
                    localDataSource,
                    networkDataSource,
                    locationPermissionProvider,
                    tracker,
                    polyline,
                    route
                )
            }
        }
    }

}
