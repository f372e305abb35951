package com.jallalio.gpsfaker.ui.map.recording

import lib.core.analytics.Analytics
import app.resources.ResourceProvider
import com.google.android.gms.maps.model.Polyline
import com.jallalio.gpsfaker.events.ClickStartServiceEvent
import com.jallalio.gpsfaker.events.ClickStartServiceRandomEvent
import com.jallalio.gpsfaker.events.ClickStopServiceEvent
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.domain.usecase.SaveMockedRouteUseCase
import com.jallalio.gpsfaker.domain.usecase.ClearMockedRouteUseCase
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.ui.map.actions.MapActions
import com.jallalio.gpsmock.LocationPermissions

/*
 * UI mode while the location service is running a route
 */
class MockingState(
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
  isRandom: Boolean = false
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
   * The route must have at least one point, because last() below throws NoSuchElementException on
   * an empty list.
   */
  init {
    // Runs on construction, so every MockingState built starts a mock, logs one event and saves
    // the route.
    actions.run {
      startMock(route, isRandom)
      // Random starts and normal starts are logged as separate events.
      tracker.track(
        when (isRandom) {
          true -> ClickStartServiceRandomEvent
          false -> ClickStartServiceEvent
        }
      )
      // The result of the save is ignored.
      SaveMockedRouteUseCase(localDataSource)
        .invoke(route) {}
      // The message is shown only for random runs.
      if (isRandom) showRandomModeMessage()
      // Edit controls are hidden and the stop controls shown.
      showDrawingOverlay()
      hideBottomSheet()
      hideFabMenu()
      hideDrawButton()
      showServiceButton()
      showPauseIcon()
      hideEndCap()
      zoomTo(route.points.last())
    }
  }

  override fun exitFullScreen(): RouteMapState {
    actions.run {
      // Undoes enterFullScreen: screen-off is allowed again and the controls and service button
      // come back.
      allowScreenOff()
      hideExitFullScreenButton()
      showMapControls()
      showServiceButton()
    }

    // Returns this, so the mock keeps running after full screen ends.
    return this
  }

  override fun enterFullScreen(): RouteMapState {
    actions.run {
      hideMapControls()
      hideServiceButton()
      hideDrawButton()
      hideFabMenu()
      keepScreenOn()
      showExitFullScreenButton()
    }

    // This state is wrapped rather than replaced; FullScreenState hands exitFullScreen back to it.
    // toggleMock is not overridden there, so the mock cannot be stopped while in full screen.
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

  /**
   * While a route is running, toggleMock stops it: it logs the stop, clears the mocked route and
   * returns to edit mode with the same route.
   */
  override fun toggleMock(maxDistance: Int?, random: Boolean): RouteMapState {
    // stopMock runs before the clear, and the clear finishes after this returns.
    actions.run {
      showPlayIcon()
      stopMock()
      tracker.track(ClickStopServiceEvent)
      ClearMockedRouteUseCase(localDataSource).invoke(Unit) {}
    }

    // The !! throws if polyline is null. EditRouteState.toggleMock always passes a non-null line.
    return EditRouteState(
      actions,
      resourcesProvider,
      unitsResolver,
      localDataSource,
      networkDataSource,
      locationPermissionProvider,
      tracker,
      polyline!!,
      route
    )
  }
}
