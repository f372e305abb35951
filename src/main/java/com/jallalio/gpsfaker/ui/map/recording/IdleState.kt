package com.jallalio.gpsfaker.ui.map.recording

import lib.core.analytics.Analytics
import app.resources.ResourceProvider
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.ui.map.actions.MapActions
import com.jallalio.gpsmock.LocationPermissions

/*
 * UI mode when no route is loaded at the moment
 */
class IdleState(
  actions: MapActions,
  resourcesProvider: ResourceProvider,
  deviceProvider: UnitsResolver,
  localDataSource: LocalDataSource,
  networkDataSource: NetworkDataSource,
  locationPermissionProvider: LocationPermissions,
  tracker: Analytics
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
   * Leaves the map showing only the start button, with the camera locked.
   */
  override fun refreshMap(): RouteMapPresenter {
    actions.run {
      lockCamera()
      hideTimer()
      hideMenu()
      showStartButton()
    }

    return this
  }

  /**
   * Passes null because there is no route or line to carry into recording.
   */
  override fun startRecording(): RouteMapPresenter {
    actions.run {
      setButtonColors(R.color.colorAccent, R.color.colorIcons)
      unlockCamera()
      enableLocationUpdates()
    }

    return RecordingState(
      actions,
      resourcesProvider,
      deviceProvider,
      localDataSource,
      networkDataSource,
      locationPermissionProvider,
      tracker,
      null
    )
  }

  /**
   * Keeps this state inside PausedState so returning to the foreground restores it.
   */
  override fun suspendState(): RouteMapPresenter {
    actions.run {
      unlockCamera()
      disableLocationUpdates()
      hideRecordButton()
      hideLoader()
      hideMap()
    }

    return PausedState(
      actions,
      resourcesProvider,
      deviceProvider,
      localDataSource,
      networkDataSource,
      locationPermissionProvider,
      tracker,
      this
    )
  }
}
