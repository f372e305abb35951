/*
 * Drives the map screen while a finished route is loaded for editing, as one state in a state
 * machine where each user action returns the RouteMapState to use next. The route and its polyline
 * live here and are replaced by saving, snapping, trimming and fine-tuning. Moves to recording,
 * mocking or full screen hand them on, while closing or trimming to nothing removes the line and
 * drops to IdleState. Saving runs through nested callbacks: the saved check, an optional snap, the
 * store, then refreshView, which finishes through completeSave either at once or after zooming the
 * camera.
 */
package com.jallalio.gpsfaker.ui.map.recording

import lib.core.analytics.Analytics
import app.resources.ResourceProvider
import arrow.core.Either
import com.google.android.gms.maps.model.Polyline
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.f.route.DistanceUnit
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.getBounds
import com.jallalio.gpsfaker.f.route.getPolylineOptions
import com.jallalio.gpsfaker.f.route.sumTotalDistance
import com.jallalio.gpsfaker.domain.usecase.ShareRouteUseCase
import com.jallalio.gpsfaker.domain.usecase.SaveRouteUseCase
import com.jallalio.gpsfaker.domain.usecase.SnapRouteToRoadsUseCase
import com.jallalio.gpsfaker.domain.usecase.IsRouteSavedUseCase
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.ui.map.RouteShareLinkBuilder
import com.jallalio.gpsfaker.ui.map.actions.MapActions
import com.jallalio.gpsmock.LocationPermissions

/*
 * UI mode when route is recorded and loaded, typical edit mode
 */
class EditRouteState(
  actions: MapActions,
  resourcesProvider: ResourceProvider,
  unitsResolver: UnitsResolver,
  localDataSource: LocalDataSource,
  networkDataSource: NetworkDataSource,
  locationPermissionProvider: LocationPermissions,
  tracker: Analytics,
  polyline: Polyline,
  route: Route
) : RouteMapState(
  actions,
  resourcesProvider,
  unitsResolver,
  localDataSource,
  networkDataSource,
  locationPermissionProvider,
  tracker
) {
  /**
   * Reassigned by saving, snapping, trimming and fine-tuning, so later transitions always hand
   * on the latest copy.
   */
  private var route: Route = route
  /**
   * The line drawn for route. replaceRoute swaps it for a new one after removing the old, and
   * RecordingState and MockingState receive the current reference.
   */
  private var polyline: Polyline = polyline

  init {
    // Marks the route's last point with the end cap, then setupControls prepares the controls for
    // this route.
    showRoutePoints()
    setupControls(route)

    // Puts the screen into edit layout: bottom sheet, service button, FAB menu and map controls
    // shown; bubble, drawing overlay and draw button hidden.
    actions.run {
      hideBubble()
      hideDrawingOverlay()
      showBottomSheet()
      hideDrawButton()
      showServiceButton()
      showFabMenu()
      showMapControls()
    }
  }

  /**
   * Removes this route's line before switching to IdleState, which keeps no route of its own.
   */
  private fun buildReadyState(): RouteMapState {
    // Restores the layout used with no route loaded: draw button shown; service button, bottom
    // sheet, FAB menu and end cap hidden.
    actions.run {
      showDrawButton()
      hideServiceButton()
      hideBottomSheet()
      hideFabMenu()
      removeRoute(polyline)
      hideEndCap()
    }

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

  /**
   * A saved result shows the route as saved and enables the edit buttons instead of redrawing. The
   * route name is shown in both cases.
   */
  private fun refreshView(isSaved: Boolean, snapToRoads: Boolean) {
    if (isSaved) {
      actions.run {
        showRouteSaved()
        enableEditButtons()
      }
    } else {
      // Only a snapped route needs redrawing, because saveAs has just replaced route with the
      // snapped copy and replaceRoute rebuilds the line, controls and markers from it.
      if (snapToRoads) {
        replaceRoute(route)
      }

      // With centring on save enabled, the camera fits the route bounds and the save completes
      // after that. Otherwise the save completes at once.
      if (localDataSource.isCenterRouteOnSave) {
        actions.zoomToBounds(
          id = route.id, bounds = route.getBounds()
        )
      } else {
        completeSave()
      }

      actions.hideEndCap()
    }

    actions.showRouteName(route.name)
  }

  private fun showRoutePoints() {
    // Empty routes leave the end cap where it is, because last() would throw
    // NoSuchElementException.
    if (route.points.isEmpty()) {
      return
    }

    // The end cap sits on the route's final point.
    actions.showEndCap(route.points.last())
  }

  override fun closeRoute(): RouteMapState {
    // Closing tears down the edit layout and hands over to a new IdleState.
    return buildReadyState()
  }

  override fun saveAs(name: String, snapToRoads: Boolean): RouteMapState {
    actions.run {
      // Edit buttons stay disabled while the save runs; refreshView or completeSave enables them
      // again.
      disableEditButtons()
      hideProgressIndicator()
    }

    // The use case is built with the new name and checks route. A Left result ends the whole save
    // here, leaving route and the view as they were.
    IsRouteSavedUseCase(
      localDataSource,
      tracker,
      name
    ).invoke(route) { either ->
      when (either) {
        is Either.Left -> return@invoke
        is Either.Right -> {
          val isSaved = either.b
          // The new name and a fresh creation time in epoch milliseconds are set before any
          // snapping, so the snap request gets the renamed route.
          route = route.copy(name = name, created = System.currentTimeMillis())

            // Snapping is tried only when asked for. If it fails, the view is still refreshed
            // with the renamed, unsnapped route.
            if (snapToRoads) {
              SnapRouteToRoadsUseCase(localDataSource, networkDataSource, tracker)
                .invoke(route) { snappedRoute ->
                  when (snappedRoute) {
                    is Either.Left -> {
                      // The result of the save is ignored here.
                      SaveRouteUseCase(localDataSource).invoke(route) {}
                      refreshView(isSaved, snapToRoads)
                    }
                    is Either.Right -> {
                      // The snapped route replaces the renamed one before storing, so the stored
                      // copy and the redraw in refreshView both use it.
                      route = snappedRoute.b
                      SaveRouteUseCase(localDataSource).invoke(route) {}
                      refreshView(isSaved, snapToRoads)
                    }
                  }
                }
            } else {
              SaveRouteUseCase(localDataSource).invoke(route) {}
              refreshView(isSaved, snapToRoads)
            }
        }
      }
    }

    // Returns at once. The save finishes later in the callbacks, which update route and the view
    // on this same instance.
    return this
  }

  override fun startRecording(): RouteMapState {
    actions.run {
      setButtonColors(R.color.colorAccent, R.color.colorIcons)
      hideBottomSheet()
      hideFabMenu()
      hideMapControls()
      hideEndCap()
      showDrawingOverlay()
    }

    // Unlike IdleState.startRecording, which passes null, this hands on the current polyline and
    // route.
    return RecordingState(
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

  /**
   * Wraps this state so FullScreenState.exitFullScreen can restore it.
   */
  override fun enterFullScreen(): RouteMapState {
    actions.run {
      hideMapControls()
      hideDrawButton()
      hideFabMenu()
      hideBottomSheet()
      hideEndCap()
      keepScreenOn()
      showExitFullScreenButton()
    }

    return FullScreenState(
      actions,
      resourcesProvider,
      unitsResolver,
      localDataSource,
      networkDataSource,
      locationPermissionProvider,
      tracker,
      this
    )
  }

  override fun setFineTune(
    accuracy: Float,
    altitude: Float,
    bearing: Float
  ): RouteMapState {
    var accuracy = accuracy
    var altitude = altitude

    // Values entered in feet are stored in metres at 0.3048 m per foot, so 100 ft becomes 30.48 m.
    // Bearing is stored as given.
    if (unitsResolver.resolveUnits() == DistanceUnit.Miles) {
      accuracy *= 0.3048f
      altitude *= 0.3048f
    }

    route = route.copy(
      accuracy = accuracy, altitude = altitude, bearing = bearing
    )

    return this
  }

  override fun showFineTune(): RouteMapState {
    val units: String
    var altitude = route.altitude
    var accuracy = route.accuracy
    // Both DistanceUnit cases are handled, so units is assigned on every path before the dialog
    // uses it.
    when (unitsResolver.resolveUnits()) {
      DistanceUnit.Miles -> {
        units = resourcesProvider.getString(R.string.route_settings_unit_feet)
        // Reverses setFineTune for display, e.g. 30.48 m / 0.3048 = 100 ft.
        altitude = (altitude / 0.3048).toFloat()
        accuracy = (accuracy / 0.3048).toFloat()
      }
      DistanceUnit.Kilometers -> {
        units = resourcesProvider.getString(R.string.route_settings_unit_meters)
      }
    }

    actions.showFineTuneDialog(accuracy, altitude, route.bearing, units)

    return this
  }

  override fun trimRoute(): RouteMapState {
    // Drops the last segment. With no segments, dropLast gives an empty list. The distance is
    // recomputed from the remaining segments rather than subtracted.
    val segments = route.segments.dropLast(1)

    route = route.copy(
      segments = segments, distance = segments.sumTotalDistance()
    )

    // The line is updated in place with the shorter point list before the empty check, so the map
    // matches the trimmed route either way.
    polyline.points = route.points

    // A route with nothing left goes to IdleState through buildReadyState, which also removes the
    // line.
    if (route.isEmpty()) {
      return buildReadyState()
    } else {
      updateRouteLabels(route)
      // Distance markers beyond the shortened distance, counted in steps of distanceInterval, are
      // removed.
      actions.removeDistanceMarkersAbove(route.distance / distanceInterval)
      showRoutePoints()
    }

    return this
  }

  override fun exitFullScreen(): RouteMapState {
    // Undoes enterFullScreen: the screen may turn off again and the hidden controls, end cap, FAB
    // menu and bottom sheet come back.
    actions.run {
      allowScreenOff()
      hideExitFullScreenButton()
      showMapControls()
      showDrawButton()
      showRoutePoints()
      showFabMenu()
      showBottomSheet()
    }

    return this
  }

  override fun showControls(): RouteMapState {
    // Brings back the edit layout that hideControls removed, including the end cap.
    actions.run {
      showDrawButton()
      showBottomSheet()
      showFabMenu()
      showMapControls()
      hideDrawingOverlay()
      showRoutePoints()
      hideDrawingOverlay()
    }

    return this
  }

  override fun showSaveDialog(): RouteMapState {
    // The dialog is prefilled with the current route name.
    actions.showSaveRouteDialog(route.name)

    return this
  }

  override fun hideControls(): RouteMapState {
    actions.run {
      hideDrawButton()
      hideBottomSheet()
      hideFabMenu()
      hideEndCap()
    }

    return this
  }

  /**
   * The share link is shared only when a share id is returned. On Left nothing is shared.
   */
  override fun share(): RouteMapState {
    ShareRouteUseCase(networkDataSource).invoke(route) { either ->
      when (either) {
        is Either.Left -> return@invoke
        is Either.Right -> {
          val shareId = either.b
          val linkBuilder = RouteShareLinkBuilder(resourcesProvider, unitsResolver)
          actions.shareLink(linkBuilder.createShareLink(route, shareId))
        }
      }
    }

    return this
  }

  override fun toggleMock(maxDistance: Int?, random: Boolean): RouteMapState {
    // Only the first failing check acts, in this order: mock location setting, fine location
    // permission, battery info, power info, then the distance limit. Any failure keeps this state.
    if (!locationPermissionProvider.isMockLocationEnabled()) {
      actions.showMockLocationDialog()
    } else if (!locationPermissionProvider.hasFineLocationPermission()) {
      actions.requestLocationPermission()
    } else if (localDataSource.shouldShowBatteryInfo()) {
      actions.showBatteryOptimizationDialog()
    } else if (localDataSource.shouldShowPowerInfo()) {
      actions.showPowerSettingsDialog()
    } else if ((maxDistance != null) && (route.distance > maxDistance)) {
      actions.showUpgrade()
    } else {
      // MockingState gets the current line, route and random flag and starts the mock in its
      // constructor.
      return MockingState(
        actions,
        resourcesProvider,
        unitsResolver,
        localDataSource,
        networkDataSource,
        locationPermissionProvider,
        tracker,
        polyline,
        route,
        random
      )
    }

    return this
  }

  override fun snapToRoads(): RouteMapState {
    // Buttons stay disabled and progress stays shown until the snap callback runs, whatever its
    // result.
    actions.disableEditButtons()
    actions.showSnapProgress()

    SnapRouteToRoadsUseCase(localDataSource, networkDataSource, tracker)
      .invoke(route) { either ->
        actions.hideSnapProgress()
        actions.enableEditButtons()
        when (either) {
          is Either.Left -> return@invoke
          is Either.Right -> {
            // On success the snapped route replaces the current one and is redrawn. Unlike in
            // saveAs, it is not stored here.
            route = either.b

            replaceRoute(route)
          }
        }
      }

    return this
  }

  override fun replaceRoute(newRoute: Route, resumeMock: Boolean): RouteMapState {
    // The old line is removed first, because polyline then points only to the new one and the old
    // line could no longer be removed.
    actions.removeRoute(polyline)

    polyline = actions.addPolyline(
      newRoute.getPolylineOptions(
        localDataSource.routeWidth,
        localDataSource.routeColor,
        localDataSource.routePattern
      )
    )

    // Controls and markers are rebuilt from newRoute. The route field is not changed here, so
    // callers set it first.
    setupControls(newRoute)
    addDistanceMarkers(newRoute)

    return this
  }

  override fun refreshPoints(): RouteMapState {
    showRoutePoints()

    return this
  }

  override fun completeSave(): RouteMapState {
    // Ends a save begun in saveAs: stores a preview for this route id, marks it saved, re-enables
    // editing and shows the end cap.
    actions.saveRoutePreview(route.id)
    actions.showRouteSaved()
    actions.enableEditButtons()
    showRoutePoints()

    return this
  }
}
