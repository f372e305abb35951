/*
 * Handles the map screen when no route is loaded, overriding only starting a recording and
 * entering or leaving full screen. Starting a recording hands RecordingState a null polyline, so
 * it starts from nothing. Entering full screen wraps this instance in FullScreenState, whose exit
 * calls exitFullScreen here and gets this same state back.
 */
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
  unitsResolver: UnitsResolver,
  localDataSource: LocalDataSource,
  networkDataSource: NetworkDataSource,
  locationPermissionProvider: LocationPermissions,
  tracker: Analytics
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
   * Shows the map controls and the draw button again, and lets the screen turn off.
   */
  override fun exitFullScreen(): RouteMapState {
    actions.run {
      allowScreenOff()
      hideExitFullScreenButton()
      showMapControls()
      showDrawButton()
    }

    return this
  }

  override fun startRecording(): RouteMapState {
    actions.run {
      // Switches the buttons to recording colours, hides the map controls and shows the drawing
      // overlay for the new recording.
      setButtonColors(R.color.colorAccent, R.color.colorIcons)
      hideMapControls()
      showDrawingOverlay()
    }

    // Passes null for the polyline and no route, where EditRouteState passes its current line and
    // route.
    return RecordingState(
      actions,
      resourcesProvider,
      unitsResolver,
      localDataSource,
      networkDataSource,
      locationPermissionProvider,
      tracker,
      null
    )
  }

  /**
   * Keeps this state inside FullScreenState so leaving full screen restores it.
   */
  override fun enterFullScreen(): RouteMapState {
    // Keeps the screen on and shows the exit button while the map controls, draw button and FAB
    // menu are hidden.
    actions.run {
      hideMapControls()
      hideDrawButton()
      hideFabMenu()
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
}
