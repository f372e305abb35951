package com.jallalio.gpsfaker.ui.map.recording

import lib.core.analytics.Analytics
import app.resources.ResourceProvider
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.ui.map.actions.MapActions
import com.jallalio.gpsmock.LocationPermissions

/*
 * UI mode when application is on background
 */
class PausedState(
  actions: MapActions,
  resourcesProvider: ResourceProvider,
  deviceProvider: UnitsResolver,
  localDataSource: LocalDataSource,
  networkDataSource: NetworkDataSource,
  locationPermissionProvider: LocationPermissions,
  tracker: Analytics,
  previousMapState: RouteMapPresenter
) : RouteMapPresenter(
  actions,
  resourcesProvider,
  deviceProvider,
  localDataSource,
  networkDataSource,
  locationPermissionProvider,
  tracker
) {
  /**
   * This is the state that was active when the app went to the background.
   */
  private val previousState: RouteMapPresenter = previousMapState

  /**
   * Returns whatever the previous state's refreshMap returns. The states shown here return
   * themselves, so the pause wrapper is dropped.
   */
  override fun refreshMap(): RouteMapPresenter {
    return previousState.refreshMap()
  }
}
