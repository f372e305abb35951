package com.jallalio.gpsfaker.ui.map.recording

import lib.core.analytics.Analytics
import app.resources.ResourceProvider
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.ui.map.actions.MapActions
import com.jallalio.gpsmock.LocationPermissions

/*
 * UI mode while the map is full screen
 */
class FullScreenState(
  actions: MapActions,
  resourcesProvider: ResourceProvider,
  unitsResolver: UnitsResolver,
  localDataSource: LocalDataSource,
  networkDataSource: NetworkDataSource,
  locationPermissionProvider: LocationPermissions,
  tracker: Analytics,
  previousMapState: RouteMapState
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
   * This is the state that was active when the map went full screen.
   */
  private val previousState: RouteMapState = previousMapState

  /**
   * Returns whatever the previous state's exitFullScreen returns. The states shown here return
   * themselves, so the full-screen wrapper is dropped.
   */
  override fun exitFullScreen(): RouteMapState {
    // Returning previousState directly would skip its exitFullScreen, leaving the screen kept on
    // and the controls hidden. Other actions are not overridden here, so in full screen they
    // return this state unchanged.
    return previousState.exitFullScreen()
  }
}
