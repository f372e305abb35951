/*
 * Drives the map screen by forwarding many user actions to a RouteMapState and keeping the state
 * it returns as the new current one, starting from IdleState. Most handlers first record an
 * analytics event. Actions tied to a paid product first run a purchase or route-count use case. In
 * that use case's callback a Right decides between calling the state and opening the upgrade
 * dialog, and a Left is dropped. Banner, tap target, map type and upgrade calls go to the view
 * directly. loadCurrentRoute loads the mocked route and then sets up the FAB hint, upgrade button
 * and ad banner.
 */
package com.jallalio.gpsfaker.ui.map

import arrow.core.Either
import com.google.android.gms.maps.model.LatLng
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.AdManager
import com.jallalio.gpsfaker.events.ClickCloseEvent
import com.jallalio.gpsfaker.events.ClickDrawEvent
import com.jallalio.gpsfaker.events.ClickExitFullScreenEvent
import com.jallalio.gpsfaker.events.ClickFinetuneEvent
import com.jallalio.gpsfaker.events.ClickFullScreenEvent
import com.jallalio.gpsfaker.events.ClickLocateMeEvent
import com.jallalio.gpsfaker.events.ClickMapDefaultEvent
import com.jallalio.gpsfaker.events.ClickMapSatelliteEvent
import com.jallalio.gpsfaker.events.ClickMapTerrainEvent
import com.jallalio.gpsfaker.events.ClickMapTypeEvent
import com.jallalio.gpsfaker.events.ClickSaveEvent
import com.jallalio.gpsfaker.events.ClickSearchEvent
import com.jallalio.gpsfaker.events.ClickSnapEvent
import com.jallalio.gpsfaker.events.ClickSnapFabEvent
import com.jallalio.gpsfaker.events.ClickUndoEvent
import com.jallalio.gpsfaker.events.ClickUpgradeFabEvent
import com.jallalio.gpsfaker.events.EndCapDrawEvent
import com.jallalio.gpsfaker.events.ShakeEvent
import com.jallalio.gpsfaker.events.ShareRouteEvent
import com.jallalio.gpsfaker.data.config.SearchConfigFlag
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.domain.usecase.GetMockedRouteUseCase
import com.jallalio.gpsfaker.domain.usecase.IsPurchasedUseCase
import com.jallalio.gpsfaker.domain.usecase.TrackLocalRouteCountUseCase
import com.jallalio.gpsfaker.domain.usecase.TrackRoutesAvailableUseCase
import com.jallalio.gpsfaker.ui.map.actions.MapActions
import com.jallalio.gpsfaker.ui.map.recording.IdleState
import com.jallalio.gpsfaker.ui.map.recording.RecordingState
import com.jallalio.gpsfaker.ui.map.recording.RouteMapState
import com.jallalio.gpsmock.LocationPermissions
import com.jallalio.ui.map.MapType
import lib.core.analytics.Analytics
import lib.core.config.RemoteConfig
import app.resources.ResourceProvider

import java.util.Timer
import java.util.TimerTask

/**
 * The constructor arguments without val are only passed into the initial IdleState.
 */
class MapPresenter(
    actions: MapActions,
    private val view: MapView,
    private val localDataSource: LocalDataSource,
    private val purchasesLocalDataSource: PurchaseRepository,
    networkDataSource: NetworkDataSource,
    locationPermissionProvider: LocationPermissions,
    private val resourcesProvider: ResourceProvider,
    unitsResolver: UnitsResolver,
    private val remoteConfig: RemoteConfig,
    private val tracker: Analytics
) {
    // Map screen state machine: the public presenter API forwards to `state`
    // and lets the active state handle the event and return its successor.
    private var state: RouteMapState = IdleState(
        actions, resourcesProvider, unitsResolver,
        localDataSource, networkDataSource, locationPermissionProvider, tracker
    )

    /**
     * Set from the init purchase check and false until that callback runs. When true,
     * toggleMock skips its own check and onCloseClicked shows no interstitial.
     */
    private var followingLocation = false
    /**
     * Set by onMapTypeClicked before view.openMapTypeSelector(). onTouchDown reads it once, calls
     * view.closeMapTypeSelector(), then clears it.
     */
    private var mapTypeSelectorOpen = false

    /**
     * Only this callback ever assigns followingLocation, so a Left, or a callback that never runs,
     * leaves it false for the presenter's lifetime.
     */
    init {
        IsPurchasedUseCase(purchasesLocalDataSource)(VipProduct.Vip) { result ->
            when (result) {
                is Either.Right -> followingLocation = result.value
                is Either.Left -> {}
            }
        }
    }

    /**
     * With routes the ad banner is hidden without a purchase check. Otherwise a Right true hides
     * it, a Right false shows it, and a Left does nothing.
     */
    private fun updateLocationState(hasRoutes: Boolean) {
        if (hasRoutes) {
            view.hideAdBanner()
            return
        }
        // Each check builds a fresh IsPurchasedUseCase, and the banner is only touched once its
        // callback runs, so nothing changes on screen before that.
        IsPurchasedUseCase(purchasesLocalDataSource)(VipProduct.Vip) { result ->
            when (result) {
                is Either.Right -> if (!result.value) {
                    view.showAdBanner()
                } else {
                    view.hideAdBanner()
                }
                is Either.Left -> {}
            }
        }
    }

    private fun showFullscreenTapTarget() {
        if (localDataSource.shouldShowFullscreenTapTarget()) {
            // The hint is shown from a one-shot java.util.Timer task after 1000 ms, not on the
            // calling thread, and each call that passes the check schedules its own timer.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    view.showFullScreenTapTarget(
                        resourcesProvider.getString(R.string.tap_target_fullscreen_title),
                        resourcesProvider.getString(R.string.tap_target_fullscreen_info)
                    )
                }
            }, 1000)
        }
    }

    private fun showFabTapTarget() {
        if (localDataSource.shouldShowTapTarget()) {
            // Follows the same delayed pattern as the fullscreen hint with a 50 ms delay, and
            // whether it appears depends only on localDataSource.shouldShowTapTarget().
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    view.showFabTapTarget(
                        resourcesProvider.getString(R.string.tap_target_fab_title),
                        resourcesProvider.getString(R.string.tap_target_fab_info)
                    )
                }
            }, 50)
        }
    }

    private fun promptLocationPermission() {
        // Any current state other than IdleState skips the purchase check, so this presenter only
        // shows the upgrade button while idle.
        if (state !is IdleState) return
        IsPurchasedUseCase(purchasesLocalDataSource)(VipProduct.Vip) { result ->
            when (result) {
                is Either.Right -> if (!result.value) view.showUpgradeButton()
                is Either.Left -> {}
            }
        }
    }

    fun showCapTapTarget() {
        if (localDataSource.shouldShowTapTargetCap()) {
            // Unlike the other two hint helpers this one is public, and it is delayed 500 ms on
            // its own Timer.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    view.showCapTapTarget(
                        resourcesProvider.getString(R.string.tap_target_cap_title),
                        resourcesProvider.getString(R.string.tap_target_cap_info)
                    )
                }
            }, 500)
        }
    }

    fun onEndCapTouched() {
        tracker.track(EndCapDrawEvent)
        // Starts recording the same way as onDrawClicked, and only the tracked event differs.
        state = state.startRecording()
    }

    fun onSaveClicked() {
        tracker.track(ClickSaveEvent)
        // The state saves only if the check returns Right true. Otherwise the upgrade
        // dialog opens, and a Left changes nothing.
        TrackRoutesAvailableUseCase(localDataSource, purchasesLocalDataSource, tracker)(Unit) { result ->
            when (result) {
                is Either.Right -> if (result.value) {
                    state = state.showSaveDialog()
                } else {
                    view.showUpgradeDialog(VipProduct.Vip)
                }
                is Either.Left -> {}
            }
        }
    }

    fun onSearchClicked() {
        tracker.track(ClickSearchEvent)
        // Every outcome depends on the purchase result, and because of the && the remote config
        // flag is only read when the product is owned.
        IsPurchasedUseCase(purchasesLocalDataSource)(VipProduct.Vip) { result ->
            when (result) {
                is Either.Right -> when {
                    // Branch order matters: true with SearchConfigFlag on opens the search, true
                    // without it resets the map, and anything else opens the upgrade dialog.
                    result.value && remoteConfig.getBoolean(SearchConfigFlag) -> view.toggleSearch()
                    result.value -> view.resetMap()
                    else -> view.showUpgradeDialog(VipProduct.Vip)
                }
                is Either.Left -> {}
            }
        }
    }

    fun toggleMock(random: Boolean = false) {
        // Reads the cached flag instead of waiting for a purchase check, and a true value passes
        // null exactly as the purchased branch below does.
        if (followingLocation) {
            state = state.toggleMock(null, random)
        } else {
            // While followingLocation is false every call re-runs the purchase check, and a Left
            // leaves the state as it was without toggling the mock.
            IsPurchasedUseCase(purchasesLocalDataSource)(VipProduct.Vip) { result ->
                when (result) {
                    is Either.Right -> state = if (!result.value) {
                        // When false the state gets a start limited to 1000 m instead of an
                        // unrestricted one.
                        state.toggleMock(1000, random)
                    } else {
                        state.toggleMock(null, random)
                    }
                    is Either.Left -> {}
                }
            }
        }
    }

    fun onShake() {
        tracker.track(ShakeEvent)
        // Closes the route like onCloseClicked but never shows an interstitial.
        state = state.closeRoute()
    }

    fun onShareClicked() {
        tracker.track(ShareRouteEvent)
        state = state.share()
    }

    fun onSnapClicked() {
        tracker.track(ClickSnapFabEvent)
        // Uses the local route count check rather than the saved-routes check of onSaveClicked:
        // Right true snaps, Right false opens the upgrade dialog.
        TrackLocalRouteCountUseCase(localDataSource, purchasesLocalDataSource, tracker)(Unit) { result ->
            when (result) {
                is Either.Right -> if (result.value) {
                    state = state.snapToRoads()
                } else {
                    view.showUpgradeDialog(VipProduct.Vip)
                }
                is Either.Left -> {}
            }
        }
    }

    fun onSnapToRoadsClicked() {
        tracker.track(ClickSnapEvent)
        // Only a Right false reacts, unchecking the snap option before opening the dialog, and a
        // Right true or a Left leaves the option and the state untouched.
        TrackLocalRouteCountUseCase(localDataSource, purchasesLocalDataSource, tracker)(Unit) { result ->
            when (result) {
                is Either.Right -> if (!result.value) {
                    view.uncheckSnapToRoads()
                    view.showUpgradeDialog(VipProduct.Vip)
                }
                is Either.Left -> {}
            }
        }
    }

    fun onUndoClicked() {
        tracker.track(ClickUndoEvent)
        state = state.trimRoute()
    }

    fun onUpgradeClicked() {
        tracker.track(ClickUpgradeFabEvent)
        // Unlike the other upgrade paths, this one passes no product to the dialog.
        view.showUpgradeDialog()
    }

    fun saveRoute(routeName: String, snapToRoads: Boolean) {
        // The route is only saved after the count check returns Right, and a Left drops the save
        // entirely, route name included.
        TrackLocalRouteCountUseCase(localDataSource, purchasesLocalDataSource, tracker)(Unit) { result ->
            when (result) {
                is Either.Right -> {
                    // The requested mode only applies when the check succeeded.
                    val snap = snapToRoads && result.value
                    // For example, snapToRoads true with a Right false saves with snap false, and
                    // snapToRoads false always saves unsnapped.
                    state = state.saveAs(routeName, snap)
                }
                is Either.Left -> {}
            }
        }
    }

    fun setFineTune(accuracy: Float, altitude: Float, bearing: Float) {
        // The presenter passes the three values on without checking them.
        state = state.setFineTune(accuracy, altitude, bearing)
    }

    fun onRouteSelected(route: Route) {
        // Passes no second argument, unlike loadCurrentRoute, which calls replaceRoute(route,
        // true).
        state = state.replaceRoute(route)
    }

    fun onCloseClicked() {
        tracker.track(ClickCloseEvent)
        state = state.closeRoute()
        // The interstitial is decided after the state has closed the route, and it uses the cached
        // followingLocation rather than a fresh purchase check.
        if (!followingLocation) AdManager.showInterstitial()
    }

    fun onExitFullScreenClicked() {
        tracker.track(ClickExitFullScreenEvent)
        state = state.exitFullScreen()
    }

    fun onDrawClicked() {
        tracker.track(ClickDrawEvent)
        state = state.startRecording()
    }

    fun onFineTuneClicked() {
        tracker.track(ClickFinetuneEvent)
        state = state.showFineTune()
    }

    fun onFullScreenClicked() {
        tracker.track(ClickFullScreenEvent)
        // Enters full screen before the view centres the map on the device location.
        state = state.enterFullScreen()
        view.locateMe()
    }

    fun onCameraIdle() {
        // As with the other forwarding handlers, the state returned by refreshPoints replaces the
        // current one.
        state = state.refreshPoints()
    }

    /**
     * Forwards a touch event to the active state. Returns true if the state
     * it leads to is a RecordingState.
     */
    fun handleMapEvent(mapEvent: MapEvent, position: LatLng): Boolean {
        // The result reflects the state this event leads to, not the one that handled it.
        state = state.onMapEvent(mapEvent, position)
        return state is RecordingState
    }

    fun loadCurrentRoute() {
        // The follow-up calls run in the callback for both Right and Left, so the hints and banner
        // are set up even when no mocked route is loaded.
        GetMockedRouteUseCase(localDataSource)(Unit) { result ->
            when (result) {
                is Either.Right -> state = state.replaceRoute(result.value, true)
                is Either.Left -> {}
            }
            showFabTapTarget()
            promptLocationPermission()
            // For example, a loaded route gives true and hides the banner at once, while a Left
            // gives false and falls through to the purchase check.
            updateLocationState(result.isRight())
        }
    }

    fun onTouchUp() {
        // Pairs with onTouchDown: the state's hideControls runs on down and showControls on up.
        state = state.showControls()
    }

    fun onTouchDown() {
        state = state.hideControls()
        // Closes the selector after the state change, and only once per onMapTypeClicked.
        if (mapTypeSelectorOpen) {
            view.closeMapTypeSelector()
            mapTypeSelectorOpen = false
        }
    }

    fun setMapType(mapType: MapType) {
        // The when has no else branch, so a new MapType value needs its own analytics event here
        // before this compiles.
        val event = when (mapType) {
            MapType.Default -> ClickMapDefaultEvent
            MapType.Satellite -> ClickMapSatelliteEvent
            MapType.Terrain -> ClickMapTerrainEvent
        }
        tracker.track(event)
        // The type id is stored as a string but handed to the view as the original value.
        localDataSource.setMapType(mapType.typeId.toString())
        view.setMapType(mapType.typeId)
    }

    fun onMapTypeClicked() {
        tracker.track(ClickMapTypeEvent)
        // Set before the selector opens so that the next onTouchDown closes it.
        mapTypeSelectorOpen = true
        view.openMapTypeSelector()
    }

    fun onLocateMeClicked() {
        tracker.track(ClickLocateMeEvent)
        // Asks the view directly, and the state is not involved.
        view.locateMe()
    }

    fun onPlaceSelected(position: LatLng?) {
        // A null place shows the generic error instead of the place marker.
        if (position != null) {
            view.showPlace(position)
        } else {
            view.showGenericError()
        }
    }

    fun onZoomedToRoute() {
        // Finishes the save in the state first, then schedules the fullscreen hint, which still
        // depends on localDataSource.shouldShowFullscreenTapTarget().
        state = state.completeSave()
        showFullscreenTapTarget()
    }
}
