/*
 * Runs the map screen for MapPresenter. Clicks, touches on the drawing overlay and end cap,
 * shakes, camera events and location fixes all go to the presenter. The MapView and MapActions
 * overrides carry out the UI changes: they show or hide controls, draw polylines and markers, move
 * the camera and open dialogs. Setup follows the lifecycle. onAttach stores the activity as host,
 * onCreateView inflates the layout and requests the map, onActivityCreated wires the shake
 * detector, bottom sheet and views, and onMapReady stores googleMap, styles it and loads the
 * route. Overrides that use googleMap or bottomSheetBehavior directly need those steps done first.
 */
package com.jallalio.gpsfaker.ui.map

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.maps.android.ui.IconGenerator
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.AdManager
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.getBounds
import com.jallalio.gpsfaker.export.PowerSettingsIntents
import com.jallalio.gpsfaker.events.MapStyleEvent
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.ui.map.actions.MapActions
import com.jallalio.gpsfaker.utils.ui.PlacesSearchFragment
import com.jallalio.gpsfaker.utils.ui.PreferenceMapStyle
import com.jallalio.gpsfaker.utils.ui.toLatLng
import com.jallalio.gpsmock.LocationPermissions
import com.jallalio.ui.map.MapFragment
import com.jallalio.ui.map.MapListener
import com.jallalio.ui.map.MapTypeSelectorView
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.mapbox.mapboxsdk.plugins.places.autocomplete.ui.PlaceSelectionListener
import com.squareup.seismic.ShakeDetector
import es.dmoral.toasty.Toasty
import org.koin.android.ext.android.inject
import lib.core.analytics.Analytics
import app.billing.store.BillingManager
import billing.core.data.model.Product
import lib.core.config.RemoteConfig
import shared.kit.system.KeyboardHelper
import shared.kit.ui.extensions.animateIn
import shared.kit.ui.extensions.saveMapSnapshot
import shared.kit.ui.extensions.animateSaveState
import shared.kit.ui.extensions.collapseInto
import shared.kit.ui.extensions.disable
import shared.kit.ui.extensions.enable
import shared.kit.ui.extensions.hide
import shared.kit.ui.extensions.hideView
import shared.kit.ui.extensions.moveTo
import shared.kit.ui.extensions.reveal
import shared.kit.ui.extensions.setIcon
import shared.kit.ui.extensions.show
import shared.kit.ui.extensions.startIconAnimation
import shared.kit.ui.extensions.stopIconAnimation
import shared.kit.ui.extensions.tint
import shared.kit.ui.extensions.transitionFrom
import app.toolbar.ToolbarFragment
import core.kit.ui.extensions.getStatusBarHeight
import app.location.LocationFix
import app.location.LocationLiveData
import app.location.LocationSource
import app.permission.PermissionCallbacks
import app.resources.ResourceProvider
import java.text.DecimalFormat

class HomeFragment : ToolbarFragment(showsToolbar = false), OnMapReadyCallback, LocationSource,
        MapListener, MapActions, MapView, PermissionCallbacks {
    /**
     * Set in onAttach by casting the activity, and cleared in onDetach. Every use goes through ?.,
     * so drawer, upgrade, permission and mock requests made while detached are dropped.
     */
    private var host: UpgradeView? = null
    /**
     * Found by locateMapControls inside the map fragment's view tree; locateMe clicks it.
     */
    private var locationButton: View? = null
    /**
     * resetMap clicks this view when it is not null.
     */
    private var fallbackButton: View? = null
    /**
     * Holds only the latest search result, because showPlace removes the previous marker before
     * adding a new one.
     */
    private var placeMarker: Marker? = null
    /**
     * Set by the fullScreenFab and exitFullScreenFab click handlers. While true, onLocationChanged
     * centres on every fix and skips the mapLocked and route-bounds checks.
     */
    private var isFullScreen: Boolean = false
    /**
     * Set by onTouchDown. While true and not in full screen, fixes still update lastLocation but
     * no longer move the camera.
     */
    private var mapLocked: Boolean = false
    /**
     * Written only by the camera listeners. While true, showEndCap leaves the end cap where it
     * is.
     */
    private var isCameraMoving: Boolean = false
    /**
     * Taken from the child fragment manager in onCreateView; locateMapControls searches its view.
     */
    private lateinit var mapFragment: MapFragment
    /**
     * Assigned in onMapReady. enableMyLocation, setMapType, onLocationChanged and the
     * drawing-overlay touch listener check isInitialized first. Other overrides, such as
     * showBottomSheet, zoomTo, addPolyline and removeRoute, read it directly and throw
     * UninitializedPropertyAccessException if called before the map is ready.
     */
    private lateinit var googleMap: GoogleMap
    private var saveRouteDialog: MaterialDialog? = null
    /**
     * Created in setupBottomSheet during onActivityCreated; showBottomSheet and hideBottomSheet
     * require it.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    /**
     * Returned by locationData for the LocationSource role. Like the other inject() delegates
     * below, it resolves on first read.
     */
    private val locationProvider: LocationLiveData by inject()
    private val localDataSource: LocalDataSource by inject()
    private val purchaseRepository: PurchaseRepository by inject()
    private val networkDataSource: NetworkDataSource by inject()
    private val resourceProvider: ResourceProvider by inject()
    private val unitsResolver: UnitsResolver by inject()
    private val analyticsTracker: Analytics by inject()
    private val billingManager: BillingManager by inject()
    private val keyboardHelper: KeyboardHelper by inject()
    private val remoteConfig: RemoteConfig by inject()
    private val locationPermissions: LocationPermissions by inject()
    /**
     * Pixel gap between the touch point and the bubble's bottom-right corner in moveBubble and
     * showBubbleAt.
     */
    private var bubbleMargin: Float = 0f
    /**
     * The four FAB menu offsets are pixel floats from loadDimensions. showFabMenu translates by
     * their negatives, so the items rise above their resting place, and hideFabMenu returns them
     * to 0.
     */
    private var fabMenuFirstMargin: Float = 0f
    private var fabMenuSecondMargin: Float = 0f
    private var fabMenuThirdMargin: Float = 0f
    private var fabMenuForthMargin: Float = 0f
    /**
     * Map bottom padding while the bottom sheet is collapsed; onMapReady and hideBottomSheet use
     * defaultPadding instead.
     */
    private var bottomPadding: Int = 0
    /**
     * Top map padding, the same value in every setPadding call of this class.
     */
    private var topPadding: Int = 0
    private var defaultPadding: Int = 0
    /**
     * Horizontal content padding of the distance marker icons built in addDistanceMarker.
     */
    private var markerPadding: Int = 0
    /**
     * Most recent fix, stored before any camera check. buildPlaceOptions biases search results
     * toward it, and while it is null the search has no proximity.
     */
    private var lastLocation: LocationFix? = null
    /**
     * Every entry carries its distance as an Int tag. removeDistanceMarkersAbove casts that tag, and removeRoute
     * empties the list together with the map.
     */
    private val kmMarkers = mutableListOf<Marker>()
    /**
     * Built during field initialisation, with this fragment as its first two arguments. Reading
     * localDataSource and the other injected properties here resolves their Koin delegates while
     * the fragment is constructed. Those declarations must therefore stay above this one: Kotlin
     * runs initialisers in order, and a delegate not yet created would be null when read.
     */
    private val presenter: MapPresenter = MapPresenter(
            this, this, localDataSource, purchaseRepository,
            networkDataSource, locationPermissions, resourceProvider,
            unitsResolver, remoteConfig, analyticsTracker
    )

    /**
     * The idle listener marks the camera settled and resets presenter state. The move-started
     * listener sets isCameraMoving for showEndCap.
     */
    private fun setCameraListeners() {
        googleMap.setOnCameraIdleListener {
            isCameraMoving = false

            presenter.onCameraIdle()
        }
        googleMap.setOnCameraMoveStartedListener {
            isCameraMoving = true
        }
    }


    private fun applyMapStyle(googleMap: GoogleMap) {
        // The map type comes from its own stored preference and is applied before the style, which
        // is stored separately as an index.
        googleMap.mapType = localDataSource.mapType

        // Log map style to analytics
        val styleIndex: Int = localDataSource.mapStyle
        val style: PreferenceMapStyle.MapStyle =
            PreferenceMapStyle.MapStyle.fromIndex(styleIndex)
        val contentBundle = Bundle()
        // The resource entry name is logged rather than the numeric id, which can differ between
        // builds.
        contentBundle.putString("map_style",
            resources.getResourceEntryName(style.titleRes)
        )
        analyticsTracker.track(MapStyleEvent, contentBundle)
        // The same titleRes is read as a raw resource, and its text is given to MapStyleOptions,
        // which parses it as style JSON. titleRes must therefore name a raw resource holding that
        // JSON.
        googleMap.setMapStyle(MapStyleOptions(resourceProvider.readRawResource(style.titleRes)))
    }

    /**
     * The sheet starts hidden. showBottomSheet collapses it and hideBottomSheet hides it again.
     */
    private fun setupBottomSheet() {
        // view is non-null here because onActivityCreated runs after onCreateView has returned the
        // layout; setupViews relies on the same order.
        val view = view!!
        bottomSheetBehavior = BottomSheetBehavior.from<View>(
            view.findViewById(R.id.bottomSheet)
        )
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Runs from onMapReady and again from onPermissionGranted. While permission is denied, neither
     * the my-location layer nor the observer is set up until a later grant.
     */
    private fun setupLocation() {
        if (isPermissionDenied(this)) return
        enableMyLocation()
        registerLocationObserver(this)
    }

    private fun enableMyLocation() {
        // onPermissionGranted can arrive before onMapReady. Then only the observer is registered,
        // and the setupLocation call in onMapReady enables the layer later.
        if (!::googleMap.isInitialized) return
        // GoogleMap throws a SecurityException here without location permission, so the denial
        // check in setupLocation has to come first.
        googleMap.isMyLocationEnabled = true
    }

    /**
     * moveCamera jumps to zoom 18 on the fix without animating.
     */
    private fun centerOn(location: LocationFix) {
        googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 18.0f))
    }

    /**
     * Search options for PlacesSearchFragment: a translucent background, card mode, and a
     * proximity bias only once a fix exists.
     */
    private fun buildPlaceOptions(): PlaceOptions {
        val builder = PlaceOptions.builder()
        builder.backgroundColor(resourceProvider.getColor(R.color.transparent_25))
        lastLocation?.let {
            // Point.fromLngLat takes longitude first, the reverse of LatLng. For latitude 10.0 and
            // longitude 20.0, the call is fromLngLat(20.0, 10.0).
            builder.proximity(Point.fromLngLat(it.longitude, it.latitude))
        }
        return builder.build(PlaceOptions.MODE_CARDS)
    }

    /**
     * Each button forwards to the presenter, and most of them hide the soft keyboard first.
     */
    private fun setupButtons() {
        view?.findViewById<ImageButton>(R.id.serviceFab)?.setOnClickListener {
            // serviceFab and randomFab both call toggleMock; only the flag differs, false here and
            // true for randomFab.
            presenter.toggleMock(false)
        }

        view?.findViewById<ImageButton>(R.id.fab)?.setOnClickListener {
            presenter.onDrawClicked()
        }

        view?.findViewById<ImageButton>(R.id.undoFab)?.setOnClickListener {
            hideKeyboard()
            presenter.onUndoClicked()
        }

        view?.findViewById<ImageButton>(R.id.closeFab)?.setOnClickListener {
            hideKeyboard()
            presenter.onCloseClicked()
        }

        view?.findViewById<ImageButton>(R.id.myLocationFab)?.setOnClickListener {
            presenter.onLocateMeClicked()
        }

        view!!.findViewById<FloatingActionButton>(R.id.searchFab).setOnClickListener {
            hideKeyboard()
            presenter.onSearchClicked()
        }

        view?.findViewById<MaterialButton>(R.id.saveRouteButton)?.setOnClickListener {
            hideKeyboard()
            presenter.onSaveClicked()
        }

        view?.findViewById<ImageButton>(R.id.snapFab)?.setOnClickListener {
            hideKeyboard()
            presenter.onSnapClicked()
        }

        view?.findViewById<ImageButton>(R.id.randomFab)?.setOnClickListener {
            hideKeyboard()
            presenter.toggleMock(true)
        }

        view?.findViewById<ImageButton>(R.id.mapTypeSelectorFab)?.setOnClickListener {
            hideKeyboard()
            presenter.onMapTypeClicked()
        }

        view?.findViewById<ImageButton>(R.id.upgradeFab)?.setOnClickListener {
            presenter.onUpgradeClicked()
        }

        view!!.findViewById<FloatingActionButton>(R.id.fullScreenFab).setOnClickListener {
            // The flag is set before the presenter call and cleared the same way on exit;
            // onLocationChanged reads it to decide how fixes move the camera.
            isFullScreen = true
            presenter.onFullScreenClicked()
        }

        view?.findViewById<ImageButton>(R.id.exitFullScreenFab)?.setOnClickListener {
            isFullScreen = false
            presenter.onExitFullScreenClicked()
        }

        view?.findViewById<MaterialButton>(R.id.fineTuneButton)?.setOnClickListener {
            presenter.onFineTuneClicked()
        }

        view?.findViewById<MaterialButton>(R.id.shareButton)?.setOnClickListener {
            presenter.onShareClicked()
        }
    }

    private fun setupViews() {
        // Loads the pixel sizes later read by onMapReady, the bottom-sheet overrides, the FAB
        // menu, the bubble and the distance markers.
        loadDimensions()
        setupButtons()

        // The selector starts on the stored map type. A selection goes to presenter.setMapType
        // rather than straight to the map.
        view!!.findViewById<MapTypeSelectorView>(R.id.mapTypeSelectorView).setMapType(localDataSource.mapType)
        view!!.findViewById<MapTypeSelectorView>(R.id.mapTypeSelectorView).setOnMapTypeSelectedListener { mapType ->
            presenter.setMapType(mapType)
        }

        // Only ACTION_DOWN reaches the presenter. Returning false leaves the event unconsumed, so
        // the view's own touch handling still runs.
        view?.findViewById<FrameLayout>(R.id.routeEndCap)?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    presenter.onEndCapTouched()
                }
                else -> {
                    // No op
                }
            }
            false
        }

        // Converts each touch on the drawing overlay from view pixels to a map LatLng through the
        // current projection and returns the presenter's answer as the consumed flag. Before the
        // map is ready it returns false. If the presenter returns false for ACTION_DOWN, Android
        // delivers the rest of that gesture elsewhere.
        view?.findViewById<View>(R.id.drawableView)?.setOnTouchListener { _, motionEvent ->
            if (!::googleMap.isInitialized) return@setOnTouchListener false

            val proj = googleMap.projection
            val point = android.graphics.Point(
                    motionEvent.x.toInt(),
                    motionEvent.y.toInt()
            )
            val startLatLng = proj.fromScreenLocation(point)

            presenter.handleMapEvent(motionEvent.toMapEvent(), startLatLng)
        }

        view!!.findViewById<ImageButton>(R.id.navigationMenu).setOnClickListener {
            // The drawer opens through the host; nothing happens while detached.
            host?.openDrawer()
        }
    }


    /**
     * getDimension returns pixels for the current density as a Float, and the map paddings are
     * truncated to Int for setPadding. Example: 4dp at density 2.75 gives 11.0, stored as 11.
     */
    private fun loadDimensions() {
        markerPadding = resources.getDimension(R.dimen.Design_4dp).toInt()
        bottomPadding = resources.getDimension(R.dimen.GPSFaker_Map_BottomPadding).toInt()
        topPadding = resources.getDimension(R.dimen.GPSFaker_Map_TopPadding).toInt()
        defaultPadding = resources.getDimension(R.dimen.GPSFaker_Map_DefaultPadding).toInt()
        bubbleMargin = resources.getDimension(R.dimen.GPSFaker_Map_Bubble_ExtraMargin)
        resources.getDimension(R.dimen.GPSFaker_Map_Bubble_MinWidth)
        fabMenuFirstMargin = resources.getDimension(R.dimen.GPSFaker_Map_Fab_Menu_FirstItem_Margin)
        fabMenuSecondMargin = resources.getDimension(R.dimen.GPSFaker_Map_Fab_Menu_SecondItem_Margin)
        fabMenuThirdMargin = resources.getDimension(R.dimen.GPSFaker_Map_Fab_Menu_ThirdItem_Margin)
        fabMenuForthMargin = resources.getDimension(R.dimen.GPSFaker_Map_Fab_Menu_ForthItem_Margin)
    }

    /**
     * Every detected shake calls the presenter's onShake.
     */
    private fun setupShakeDetector(activity: FragmentActivity) {
        val shakeDetector = ShakeDetector(object : ShakeDetector.Listener {
            override fun hearShake() {
                presenter.onShake()
            }
        })
        shakeDetector.start(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    }

    /**
     * Moves the view's content below the status bar, which the transparent theme draws over.
     */
    private fun applyInsets(view: View) {
        // Adds the status-bar height to the existing top padding instead of replacing it, so it
        // must run once per inflated view; onCreateView calls it on each fresh layout.
        view.setPadding(view.paddingLeft, view.paddingTop + getStatusBarHeight(resources),
                view.paddingRight, view.paddingBottom)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(
                R.layout.home_fragment,
                container, false)
        // The three top containers, including the one that toggleSearch fills with the search
        // fragment, are pushed below the status bar.
        val topLayout = view.findViewById<RelativeLayout>(R.id.topLayout)
        applyInsets(topLayout)
        val fullScreenTopLayout = view.findViewById<FrameLayout>(R.id.fullScreenTopLayout)
        applyInsets(fullScreenTopLayout)
        val mapMenuContainer = view.findViewById<RelativeLayout>(R.id.jdiPlaceAutoCompleteFragment)
        applyInsets(mapMenuContainer)
        // The map fragment comes from the layout, and the cast throws ClassCastException if it is
        // another type. getMapAsync later calls onMapReady.
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as MapFragment
        mapFragment.getMapAsync(this)
        // Only purchase errors reach the user, as the generic error toast; a successful setup does
        // nothing here.
        billingManager.setListener(object: BillingManager.BillingListener {
            override fun onSetupSuccess() {

            }

            override fun onPurchaseError() {
                showGenericError()
            }
        })
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // All three setups are skipped when the activity is null.
        activity?.let { activity ->
            setupShakeDetector(activity)
            setupBottomSheet()
            setupViews()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement UpgradeView; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        host = context as UpgradeView
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        // Starts with defaultPadding at the bottom, matching the hidden sheet; showBottomSheet
        // later switches to bottomPadding.
        googleMap.setPadding(
                defaultPadding, topPadding,
                defaultPadding, defaultPadding
        )

        applyMapStyle(googleMap)
        setCameraListeners()
        setupLocation()
        locateMapControls()
        // The ROUTE argument reaches the presenter before loadCurrentRoute runs.
        loadRouteArgument()
        presenter.loadCurrentRoute()
    }

    override fun onLocationChanged(location: LocationFix) {
        // Stored first, even while the camera is locked, so place search keeps using the latest
        // fix.
        lastLocation = location

        // Full screen follows every fix at zoom 18, regardless of mapLocked or a route argument.
        if (isFullScreen) {
            centerOn(location)
        } else {
            if (mapLocked) return
            if (!::googleMap.isInitialized) return

            // While the ROUTE argument is present, fixes fit the route bounds with 48 px padding
            // instead of centring. removeRoute drops the argument, and later fixes then centre at
            // zoom 18.
            val bounds = arguments?.getParcelable<Route>(ROUTE)?.getBounds()
            if (bounds != null) {
                googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngBounds(bounds, 48))
            } else {
                centerOn(location)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // With host cleared, later calls that go through it become no-ops.
        host = null
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        // Both Fragment and PermissionCallbacks supply this method, so Kotlin requires an
        // override; super<PermissionCallbacks> sends the result to the interface's implementation.
        super<PermissionCallbacks>.onRequestPermissionsResult(
                requestCode, permissions, grantResults)
    }

    /**
     * Looks up a view by id in the map fragment's view tree, then another view by id under that
     * view's parent. If either lookup fails, locationButton stays null and locateMe's click does
     * nothing. The button is hidden but kept, so it can still be clicked from code.
     */
    private fun locateMapControls() {
        val map = mapFragment.view
        locationButton = map?.findViewById<View>(Integer.parseInt("1"))?.parent?.let {
            (it as? View)?.findViewById<View>(Integer.parseInt("2"))
        }
        locationButton?.let { hideView(it) }
    }

    /**
     * getParcelable(String) is deprecated from API 33, hence the suppression. newInstance always
     * stores ROUTE, possibly as null, and a null value reaches no presenter call.
     */
    @Suppress("DEPRECATION")
    private fun loadRouteArgument() {
        arguments?.getParcelable<Route>(ROUTE)?.also {
            presenter.onRouteSelected(it)
        }
    }

    private fun hideKeyboard() {
        activity?.let {
            keyboardHelper.hideKeyboard(it)
        }
    }

    /**
     * Opens the device-info settings screen, and falls back to the main settings screen when no
     * activity handles that intent.
     */
    private fun showDeveloperOptionsDialog(context: Context) {
        MaterialDialog(context).apply {
            title(res = R.string.developer_options_title)
            message(res = R.string.developer_options_info)
            positiveButton(R.string.ok) {
                try {
                    startActivity(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
                } catch (exception: ActivityNotFoundException) {
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                }
            }
            negativeButton(R.string.word_cancel)
            show()
        }
    }

    override fun onPermissionGranted() {
        // Redoes the location setup that onMapReady skipped while permission was denied, then
        // looks up the map control again.
        setupLocation()
        locateMapControls()
    }

    /**
     * Denial is not handled here; locateMe reports the missing permission when the user asks to be
     * located.
     */
    override fun onPermissionDenied() {
    }

    /**
     * Save-route sheet. The dialog is kept in saveRouteDialog so uncheckSnapToRoads can reset its
     * checkbox later. An empty routeName leaves the field blank, and null text is submitted as "".
     */
    @Suppress("DEPRECATION")
    override fun showSaveRouteDialog(routeName: String) {
        activity?.let {
                MaterialDialog(
                        it,
                        BottomSheet(LayoutMode.WRAP_CONTENT)
                ).show {
                    title(res = R.string.dialog_save_route_title)
                    customView(R.layout.snippet_save_route, scrollable = true)
                    // Both widgets are read when OK is pressed, so the name and checkbox hold
                    // their final values.
                    positiveButton(android.R.string.ok) { dialog ->
                        val snapToRoads = dialog.getCustomView().findViewById<CheckBox>(R.id.snapToRoads)
                        val title =
                                dialog.getCustomView().findViewById<EditText>(R.id.routeName).text?.toString() ?: ""
                        presenter.saveRoute(title, snapToRoads.isChecked)
                    }
                    negativeButton(android.R.string.cancel)
                    // Stored before the custom view is configured. After several sheets,
                    // uncheckSnapToRoads acts on the most recent one.
                    saveRouteDialog = this
                    getCustomView().apply {
                        val editText = this.findViewById<EditText>(R.id.routeName)
                        val snapToRoads = this.findViewById<CheckBox>(R.id.snapToRoads)
                        if (routeName.isNotEmpty())
                            editText.setText(routeName)
                        // Each tap is reported to the presenter at once; the checkbox state is
                        // read again on OK.
                        snapToRoads.setOnClickListener {
                            presenter.onSnapToRoadsClicked()
                        }
                    }
                }
        }
    }

    override fun hideBubble() {
        view?.findViewById<TextView>(R.id.bubble)?.let { hideView(it) }
    }

    /**
     * Restores the default bottom padding. showBottomSheet uses bottomPadding while the sheet is
     * collapsed.
     */
    override fun hideBottomSheet() {
        googleMap.setPadding(
                defaultPadding,
                topPadding,
                defaultPadding,
                defaultPadding
        )
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    override fun hideAdBanner() {
        view?.findViewById<AdView>(R.id.adBanner)?.let { hideView(it) }
    }

    override fun showDrawButton() {
        view?.findViewById<FloatingActionButton>(R.id.fab)?.let { show(it) }
    }

    override fun requestLocationPermission() {
        host?.requestLocationPermission()
    }

    override fun hideDrawingOverlay() {
        // Setting or clearing this background is only visual; the touch listener from setupViews
        // stays attached either way.
        view?.findViewById<View>(R.id.drawableView)?.background = null
    }

    /**
     * Disables the menu buttons and makes the blocking view non-clickable. enableEditButtons undoes
     * exactly this set.
     */
    override fun disableEditButtons() {
        view?.findViewById<View>(R.id.blockingView)?.isClickable = false
        view?.findViewById<FloatingActionButton>(R.id.undoFab)?.let { disable(it) }
        view?.findViewById<FloatingActionButton>(R.id.closeFab)?.let { disable(it) }
        view?.findViewById<FloatingActionButton>(R.id.fab)?.let { disable(it) }
        disable(view!!.findViewById<FloatingActionButton>(R.id.snapFab))
        disable(view!!.findViewById<FloatingActionButton>(R.id.randomFab))
    }

    override fun hideEndCap() {
        val endCap = view?.findViewById<FrameLayout>(R.id.routeEndCap)
        endCap?.let { hideView(it) }
    }

    /**
     * Null bounds do nothing. onZoomedToRoute runs only when the animation finishes, not when a gesture
     * or another camera move cancels it.
     */
    override fun zoomToBounds(
        id: Long,
        bounds: LatLngBounds?
    ) {
        bounds?.let {
            // Uses the same 48 px padding as the route fit in onLocationChanged. newLatLngBounds
            // with padding needs the map view to be laid out, or Google Maps throws
            // IllegalStateException.
            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLngBounds(it, 48)
            googleMap.animateCamera(
                cameraUpdate,
                object: GoogleMap.CancelableCallback {
                    override fun onFinish() {
                        presenter.onZoomedToRoute()
                    }
                    override fun onCancel() {}
                }
            )
        }
    }

    override fun showUpgradeButton() {
        view?.findViewById<FloatingActionButton>(R.id.upgradeFab)?.let { animateIn(it) }
    }

    override fun hideDrawButton() {
        view?.findViewById<FloatingActionButton>(R.id.fab)?.let { hide(it) }
    }

    override fun hideProgressIndicator() {
        val saveButton = view?.findViewById<MaterialButton>(R.id.saveRouteButton)
        saveButton?.let { stopIconAnimation(it, R.drawable.avd_circle_progress) }
    }

    override fun showDrawingOverlay() {
        activity?.let {
            val drawableView = view?.findViewById<View>(R.id.drawableView)
            drawableView?.background = it.getDrawable(R.drawable.bg_map_drawing_overlay)
        }
    }

    override fun showRouteName(name: String) {
        val routeNameTextView = view?.findViewById<TextView>(R.id.routeNameTextView)
        // An empty name hides the label with GONE, so it takes no space in the layout.
        if (name.isNotEmpty()) {
            routeNameTextView?.text = name
            routeNameTextView?.visibility = View.VISIBLE
        } else {
            routeNameTextView?.visibility = View.GONE
        }
    }

    override fun setDistanceText(distance: String) {
        val distanceTextView = view?.findViewById<TextView>(R.id.distanceTextView)
        distanceTextView?.text = distance
    }

    override fun toggleSearch() {
        // Whether the tagged fragment is present decides the action: if present it is removed, if
        // absent a new one is created and added. Selecting and cancelling only hide it, so it
        // stays attached under the tag. The next toggle then removes it, and the one after that
        // builds a fresh one.
        val autocompleteFragment = childFragmentManager.findFragmentByTag(SEARCH_FRAGMENT)

        if (autocompleteFragment != null) {
            childFragmentManager.beginTransaction().apply {
                remove(autocompleteFragment)
                commit()
            }
        } else {
            val options = buildPlaceOptions()

            // The Mapbox key comes from string resources; the options carry the last fix as
            // proximity.
            val fragment = PlacesSearchFragment.newInstance(getString(R.string.mapbox_api_key), options)
            fragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
                override fun onPlaceSelected(carmenFeature: CarmenFeature) {
                    childFragmentManager.beginTransaction().apply {
                        hide(fragment)
                        commit()
                    }

                    // The search panel is hidden before the presenter receives the selected
                    // position.
                    presenter.onPlaceSelected(carmenFeature.toLatLng())
                }

                override fun onCancel() {
                    childFragmentManager.beginTransaction().apply {
                        hide(fragment)
                        commit()
                    }
                }
            })

            // Added into the container that onCreateView shifted below the status bar, under
            // SEARCH_FRAGMENT so that the next toggle can find it.
            childFragmentManager.beginTransaction()
                    .add(R.id.jdiPlaceAutoCompleteFragment, fragment, SEARCH_FRAGMENT)
                    .commit()
        }
    }

    override fun setBubbleText(text: String) {
        view?.findViewById<TextView>(R.id.bubble)?.text = text
    }

    override fun showCapTapTarget(title: String, subtitle: String) {
        // Visibility is read on the calling thread before posting. isAdded is checked again on the
        // UI thread because the fragment may be detached by then.
        activity?.let { activity ->
            val isHidden = view!!.findViewById<FrameLayout>(R.id.routeEndCap).visibility != View.VISIBLE
            // getFont throws NotFoundException when the font cannot be loaded, and
            // Typeface.DEFAULT is used instead.
            val font = try {
                ResourcesCompat.getFont(activity, R.font.montserrat)
            } catch (ex: Resources.NotFoundException) {
                Typeface.DEFAULT
            }
            activity.runOnUiThread {
                if (isAdded && !isHidden) {
                    // No listener is passed, so tapping this target calls nothing in the
                    // presenter.
                    TapTargetView.showFor(activity, TapTarget.forView(
                            view!!.findViewById<FrameLayout>(R.id.routeEndCap),
                            title, subtitle
                    ).apply {
                        // Accent-light circle with white text, the same styling as
                        // showFullScreenTapTarget; showFabTapTarget uses a white circle with
                        // accent text instead.
                        outerCircleColor(R.color.colorAccentLight)
                        outerCircleAlpha(0.86f)
                        titleTypeface(font)
                        titleTextSize(22)
                        descriptionTypeface(font)
                        descriptionTextSize(16)
                        titleTextColor(R.color.white)
                        descriptionTextColor(R.color.white)
                        dimColor(R.color.black)
                        cancelable(true)
                        drawShadow(true)
                        tintTarget(true)
                        targetRadius(40)
                    })
                }
            }
        }
    }

    override fun showFabTapTarget(title: String, subtitle: String) {
        // A FAB at scale 0 counts as hidden. Any other scale, including one mid-animation, still
        // gets the target.
        activity?.let { activity ->
            val isHidden = view?.findViewById<FloatingActionButton>(R.id.fab)?.scaleX == 0.0f

            val font = try {
                ResourcesCompat.getFont(activity, R.font.montserrat)
            } catch (ex: Resources.NotFoundException) {
                Typeface.DEFAULT
            }

            activity.runOnUiThread {
                if (isAdded && !isHidden) {
                    TapTargetView.showFor(activity,
                        TapTarget.forView(
                                view!!.findViewById<FloatingActionButton>(R.id.fab),
                                title, subtitle
                        ).apply {
                            outerCircleColor(R.color.white)
                            outerCircleAlpha(0.86f)
                            titleTypeface(font)
                            titleTextSize(22)
                            descriptionTypeface(font)
                            descriptionTextSize(16)
                            titleTextColor(R.color.colorAccent)
                            descriptionTextColor(R.color.colorAccent)
                            dimColor(R.color.black)
                            cancelable(true)
                            drawShadow(true)
                            tintTarget(true)
                            targetRadius(40)
                        },
                        object : TapTargetView.Listener() {
                            override fun onTargetClick(view: TapTargetView) {
                                // super keeps the library's default click handling, and the tap
                                // then acts like pressing the draw button.
                                super.onTargetClick(view)

                                presenter.onDrawClicked()
                            }
                        })
                }
            }
        }
    }

    override fun hideUpgradeButton() {
        view?.findViewById<FloatingActionButton>(R.id.upgradeFab)?.let { hide(it) }
    }

    override fun setTimeText(
            text: String,
            icon: Int
    ) {
        // The icon goes on the left side and the zeros leave the other sides empty; an icon of 0
        // clears the left drawable too.
        view?.findViewById<TextView>(R.id.timeTextView)?.text = text
        view?.findViewById<TextView>(R.id.timeTextView)?.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    }

    /**
     * The banner starts loading before it is revealed. The purchase check that calls this can
     * answer after the view is gone, and then nothing happens.
     */
    override fun showAdBanner() {
        val adBanner = view?.findViewById<AdView>(R.id.adBanner) ?: return
        AdManager.loadBanner(adBanner)
        reveal(adBanner)
    }

    override fun showRandomModeMessage() {
        activity?.let { Toasty.info(it, R.string.random_mode_feedback, Toast.LENGTH_LONG, false).show() }
    }

    override fun showExitFullScreenButton() {
        // Here the FAB's own show() and hide() are used, unlike the imported show and hide helpers
        // applied to other views.
        view?.findViewById<FloatingActionButton>(R.id.exitFullScreenFab)?.show()
    }

    override fun hideSnapProgress() {
        view?.findViewById<FloatingActionButton>(R.id.snapFab)?.let {
            // Restores the static snap icon in place of the progress animation from
            // showSnapProgress.
            setIcon(it, R.drawable.ic_snap)
        }
    }

    override fun setMapType(type: Int) {
        // Calls that arrive before onMapReady are dropped; onMapReady applies the stored type
        // itself through applyMapStyle.
        if (!::googleMap.isInitialized) return

        googleMap.mapType = type
    }

    override fun showSnapProgress() {
        view?.findViewById<FloatingActionButton>(R.id.snapFab)?.let {
            startIconAnimation(it, R.drawable.avd_circle_progress)
        }
    }

    override fun removeRoute(polyline: Polyline) {
        // clear() removes every marker and polyline from the map, including the distance markers
        // and the place marker, so kmMarkers is emptied to keep removeDistanceMarkersAbove in step
        // with the map.
        polyline.remove()
        googleMap.clear()
        kmMarkers.clear()
        arguments?.remove(ROUTE)
    }

    override fun showPlace(latLng: LatLng) {
        // Removing first keeps at most one place marker; the camera then animates to zoom 18 on
        // the place.
        placeMarker?.remove()
        placeMarker = googleMap.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place)))
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f))
    }

    override fun startMock(
            route: Route,
            isRandom: Boolean
    ) {
        // The host runs the mock; nothing happens while detached.
        host?.startMock(route, isRandom)
    }

    override fun allowScreenOff() {
        activity?.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    override fun showPlayIcon() {
        view?.findViewById<FloatingActionButton>(R.id.serviceFab)?.setImageResource(
                R.drawable.ic_play
        )
    }

    override fun locateMe() {
        if (isPermissionDenied(this)) {
            activity?.let {
                Toasty.error(it, R.string.location_permission_info, Toast.LENGTH_LONG).show()
            }
            return
        }

        locationButton?.callOnClick()
    }

    override fun showRouteUnsaved() {
        view?.findViewById<MaterialButton>(R.id.saveRouteButton)?.let {
            // Accent colour with the plain bookmark icon; showRouteSaved switches to the success
            // colour and an animated bookmark.
            animateSaveState(
                it, R.string.route_action_save,
                    R.drawable.ic_bookmark, R.color.colorAccent
            )
        }
    }

    override fun enableEditButtons() {
        view?.findViewById<View>(R.id.blockingView)?.isClickable = true
        view?.findViewById<FloatingActionButton>(R.id.undoFab)?.let { enable(it) }
        view?.findViewById<FloatingActionButton>(R.id.closeFab)?.let { enable(it) }
        view?.findViewById<FloatingActionButton>(R.id.fab)?.let { enable(it) }
        view?.findViewById<FloatingActionButton>(R.id.snapFab)?.let { enable(it) }
        view?.findViewById<FloatingActionButton>(R.id.randomFab)?.let { enable(it) }
    }

    override fun showServiceButton() {
        view?.findViewById<FloatingActionButton>(R.id.serviceFab)?.let { show(it) }
    }

    override fun hideFabMenu() {
        // Translations return to 0 before the FABs hide, so each item goes back to its resting
        // place instead of hiding in its raised spot.
        view?.findViewById<ImageButton>(R.id.closeFab)?.animate()?.translationY(0.0f)
        view?.findViewById<ImageButton>(R.id.undoFab)?.animate()?.translationY(0.0f)
        view?.findViewById<ImageButton>(R.id.snapFab)?.animate()?.translationY(0.0f)
        view?.findViewById<ImageButton>(R.id.randomFab)?.animate()?.translationY(0.0f)

        view?.findViewById<FloatingActionButton>(R.id.closeFab)?.hide()
        view?.findViewById<FloatingActionButton>(R.id.undoFab)?.hide()
        view?.findViewById<FloatingActionButton>(R.id.snapFab)?.hide()
        view?.findViewById<FloatingActionButton>(R.id.randomFab)?.hide()
    }

    /**
     * randomFab ends up nearest at the first margin, undoFab next, closeFab after it and snapFab
     * furthest.
     */
    override fun showFabMenu() {
        view?.findViewById<FloatingActionButton>(R.id.closeFab)?.show()
        view?.findViewById<FloatingActionButton>(R.id.undoFab)?.show()
        view?.findViewById<FloatingActionButton>(R.id.randomFab)?.show()
        view?.findViewById<FloatingActionButton>(R.id.snapFab)?.show()

        view?.findViewById<ImageButton>(R.id.randomFab)?.animate()?.translationY(
            -fabMenuFirstMargin
        )
        view?.findViewById<ImageButton>(R.id.undoFab)?.animate()?.translationY(
            -fabMenuSecondMargin)
        view?.findViewById<ImageButton>(R.id.closeFab)?.animate()?.translationY(
            -fabMenuThirdMargin)
        view?.findViewById<ImageButton>(R.id.snapFab)?.animate()?.translationY(
            -fabMenuForthMargin)
    }

    override fun showFullScreenTapTarget(title: String, subtitle: String) {
        activity?.let { activity ->
            val isHidden = view?.findViewById<FloatingActionButton>(R.id.fullScreenFab)?.scaleX == 0.0f

            val font = try {
                ResourcesCompat.getFont(activity, R.font.montserrat)
            } catch (ex: Resources.NotFoundException) {
                Typeface.DEFAULT
            }

            activity.runOnUiThread {
                if (!isAdded || isHidden) return@runOnUiThread

                TapTargetView.showFor(activity, TapTarget.forView(
                        view!!.findViewById<FloatingActionButton>(R.id.fullScreenFab),
                        title, subtitle
                ).apply {
                    outerCircleColor(R.color.colorAccentLight)
                    outerCircleAlpha(0.86f)
                    titleTypeface(font)
                    titleTextSize(22)
                    descriptionTypeface(font)
                    descriptionTextSize(16)
                    titleTextColor(R.color.white)
                    descriptionTextColor(R.color.white)
                    dimColor(R.color.black)
                    cancelable(true)
                    drawShadow(true)
                    tintTarget(true)
                    targetRadius(40)
                }, object : TapTargetView.Listener() {
                    override fun onTargetClick(view: TapTargetView) {
                        super.onTargetClick(view)
                        // Tapping the target calls the presenter's full-screen action.
                        presenter.onFullScreenClicked()
                    }
                })
            }
        }
    }

    override fun showEndCap(lastPoint: LatLng) {
        // While the camera moves the projection keeps changing, so the cap stays where it is until
        // a later call.
        if (isCameraMoving) return

        // toScreenLocation gives the point in pixels, and half the cap's size is subtracted to
        // centre the cap on it. Example: point (500, 800) with a 45×48 cap gives (478, 776),
        // because width / 2 is Int division and gives 22.
        val point = googleMap.projection.toScreenLocation(lastPoint)
        view?.findViewById<FrameLayout>(R.id.routeEndCap)?.let {
            moveTo(
                    it,
                    point.x.toFloat() - view!!.findViewById<FrameLayout>(R.id.routeEndCap).width / 2,
                    point.y.toFloat() - view!!.findViewById<FrameLayout>(R.id.routeEndCap).height / 2
            )
            view?.findViewById<FrameLayout>(R.id.routeEndCap)?.let { reveal(it) }
            // Each time the cap is shown, the presenter is asked to show the cap tap target.
            presenter.showCapTapTarget()
        }
    }

    override fun hideMapControls() {
        // showMapControls shows the same buttons but leaves mapTypeSelectorView hidden; the
        // selector opens through openMapTypeSelector.
        view?.findViewById<ImageButton>(R.id.navigationMenu)?.let { hide(it) }
        view?.findViewById<FloatingActionButton>(R.id.searchFab)?.hide()
        view?.findViewById<FloatingActionButton>(R.id.myLocationFab)?.hide()
        view?.findViewById<MapTypeSelectorView>(R.id.mapTypeSelectorView)?.let { hideView(it) }
        view?.findViewById<FloatingActionButton>(R.id.mapTypeSelectorFab)?.hide()
        view?.findViewById<FloatingActionButton>(R.id.fullScreenFab)?.hide()
    }

    override fun showGenericError() {
        activity?.let {
                Toasty.error(
                        it,
                        R.string.generic_error,
                        Toast.LENGTH_LONG
                ).show()
        }
    }

    override fun showUpgradeDialog(product: Product?) {
        // The ad banner is hidden while the upgrade flow runs; showUpgrade does the same without a
        // product.
        host?.upgrade(product)
        view?.findViewById<AdView>(R.id.adBanner)?.let { hideView(it) }
    }

    override fun hideExitFullScreenButton() {
        view?.findViewById<FloatingActionButton>(R.id.exitFullScreenFab)?.hide()
    }

    override fun showUpgrade() {
        host?.upgrade()
        view?.findViewById<AdView>(R.id.adBanner)?.let { hideView(it) }
    }

    override fun showBottomSheet() {
        // A collapsed sheet covers the bottom of the map, so bottomPadding moves the map's
        // controls and camera centre above it.
        googleMap.setPadding(
                defaultPadding, topPadding,
                defaultPadding, bottomPadding
        )
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * The marker is centred on position and tagged with distance for removeDistanceMarkersAbove. The background
     * drawable must be a GradientDrawable and is tinted with the route colour.
     */
    override fun addDistanceMarker(distance: Int, position: LatLng) {
        activity?.let { activity ->
            val icon = IconGenerator(activity)
            val background = resourceProvider.getDrawable(
                    R.drawable.bg_map_km_marker
            ) as GradientDrawable
            // The stored route colour replaces the drawable's fill before the drawable becomes the
            // icon background.
            background.color = ColorStateList.valueOf(localDataSource.routeColor)
            icon.setBackground(background)
            icon.setContentPadding(markerPadding, 0, markerPadding, 0)
            icon.setTextAppearance(R.style.MapDistanceMarker)
            // makeIcon renders the distance as text into a bitmap, so distance 3 gives the label
            // "3"; the 0.5 anchor centres the label on the position.
            val marker = googleMap.addMarker(
                    MarkerOptions()
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(icon.makeIcon(distance.toString())))
                            .position(position)
                            .anchor(0.5f, 0.5f)
            )
            marker.tag = distance
            kmMarkers.add(marker)
        }
    }

    override fun zoomTo(point: LatLng) {
        // Jumps without animating, unlike showPlace, which animates to the same zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 18.0f))
    }

    override fun addPolyline(route: PolylineOptions): Polyline {
        return googleMap.addPolyline(route)
    }

    override fun saveRoutePreview(routeId: Long) {
        // The map snapshot is saved under routeId by saveMapSnapshot.
        saveMapSnapshot(googleMap, context, routeId)
    }

    override fun moveBubble(x: Float, y: Float) {
        // Places the bubble above and to the left of the touch: its right edge lands bubbleMargin
        // left of x, and its bottom bubbleMargin above y. Example: x 600, y 900, a 200×80 bubble
        // and margin 16 give (384, 804).
        view?.findViewById<TextView>(R.id.bubble)?.let { bubble ->
            moveTo(
                    bubble,
                    x - view!!.findViewById<TextView>(R.id.bubble).width - bubbleMargin,
                    y - view!!.findViewById<TextView>(R.id.bubble).height - bubbleMargin
            )
            view?.findViewById<TextView>(R.id.bubble)?.let {
                // minWidth only grows to the current width, so the bubble does not narrow as its
                // text shortens.
                it.minWidth = if (it.width > it.minWidth) it.width else it.minWidth
            }
        }
    }

    override fun showBubbleAt(x: Float, y: Float) {
        // Same placement as moveBubble, after which the bubble is revealed; minWidth is left
        // unchanged.
        view?.findViewById<TextView>(R.id.bubble)?.let {
            moveTo(it,
                    x - view!!.findViewById<TextView>(R.id.bubble).width - bubbleMargin,
                y - view!!.findViewById<TextView>(R.id.bubble).height - bubbleMargin)
            view?.findViewById<TextView>(R.id.bubble)?.let { reveal(it) }
        }
    }

    override fun onTouchDown() {
        // The lock is set before the presenter hears the touch; onTouchUp does not release it.
        mapLocked = true
        presenter.onTouchDown()
    }

    override fun onTouchUp() {
        presenter.onTouchUp()
    }

    override fun setButtonColors(background: Int, foreground: Int) {
        // Only the draw FAB is tinted.
        view?.findViewById<FloatingActionButton>(R.id.fab)?.let { tint(it, background, foreground) }
    }

    /**
     * Removes every distance marker whose Int tag is above count. Removed markers are not added
     * back here. Example: count 5 with tags 1..10 removes the markers tagged 6..10. Matches are
     * collected first and removed afterwards, so kmMarkers is not changed while it is being
     * iterated.
     */
    override fun removeDistanceMarkersAbove(count: Int) {
        if (kmMarkers.isEmpty()) return

        val list = mutableListOf<Marker>()
        kmMarkers.forEach {
            if (it.tag as Int > count) {
                list.add(it)
            }
        }
        list.forEach { it.remove() }
        kmMarkers.removeAll(list)
    }

    override fun showPowerSettingsDialog() {
        activity?.let { activity ->
            MaterialDialog(activity).apply {
                        title(res = R.string.dialog_power_info_title)
                        message(res = R.string.dialog_power_info_desc)
                        positiveButton(R.string.ok) {
                            // On OK, every intent from PowerSettingsIntents that resolves to an
                            // activity under MATCH_DEFAULT_ONLY is started, in list order.
                            // Checking resolveActivity first avoids ActivityNotFoundException for
                            // screens the device lacks.
                            for (intent: Intent in PowerSettingsIntents.getPowerIntents()) {
                                if (activity.packageManager.resolveActivity(intent,
                                                PackageManager.MATCH_DEFAULT_ONLY) != null
                                ) {
                                    startActivity(intent)
                                }
                            }
                        }
                        negativeButton(R.string.word_cancel)
                        show()
                    }
        }
    }

    override fun showMapControls() {
        view?.findViewById<ImageButton>(R.id.navigationMenu)?.let { show(it) }
        view?.findViewById<FloatingActionButton>(R.id.searchFab)?.show()
        view?.findViewById<FloatingActionButton>(R.id.myLocationFab)?.show()
        view?.findViewById<FloatingActionButton>(R.id.mapTypeSelectorFab)?.show()
        view?.findViewById<FloatingActionButton>(R.id.fullScreenFab)?.show()
    }

    override fun showMockLocationDialog() {
        context?.let { context ->
            MaterialDialog(context).apply {
                        title(res = R.string.mock_location_permission_title)
                        message(res = R.string.mock_location_permission_info)
                        positiveButton(R.string.ok) {
                            try {
                                startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                            } catch (exception: ActivityNotFoundException) {

                                // If developer options are disabled show info on how to enable
                                showDeveloperOptionsDialog(context)
                            }
                        }
                        negativeButton(R.string.word_cancel)
                        show()
                    }
        }
    }

    override fun hideServiceButton() {
        view?.findViewById<FloatingActionButton>(R.id.serviceFab)?.let {
            hide(it)
        }
    }

    override fun showPauseIcon() {
        // showPlayIcon and showPauseIcon switch the same serviceFab between its two icons.
        view?.findViewById<FloatingActionButton>(R.id.serviceFab)?.let {
            it.setImageResource(R.drawable.ic_pause)
        }
    }

    override fun uncheckSnapToRoads() {
        saveRouteDialog?.let {
            // Does nothing until a save sheet has been shown.
            it.getCustomView().findViewById<CheckBox>(R.id.snapToRoads).isChecked = false
        }
    }

    override val locationData: LocationLiveData
        get() = locationProvider

    override fun resetMap() {
        fallbackButton?.performClick()
    }

    override fun showRouteSaved() {
        view?.findViewById<MaterialButton>(R.id.saveRouteButton)?.let {
            animateSaveState(it, R.string.route_action_save_done,
                    R.drawable.avd_bookmark, R.color.successColor)
        }
    }

    override fun stopMock() {
        host?.stopMock()
    }

    @Suppress("DEPRECATION")
    override fun showBatteryOptimizationDialog() {
        // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS exists only from API 23, so older devices
        // get no dialog.
        activity?.let { activity ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
            MaterialDialog(activity).apply {
                        title(res = R.string.dialog_battery_info_title)
                        message(res = R.string.dialog_battery_info_desc)
                        positiveButton(R.string.ok) {
                            val intent = Intent()

                            try {
                                intent.action = Settings
                                        .ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                                activity.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                // A device without that settings screen gets the generic error
                                // toast instead.
                                showGenericError()
                            }
                        }
                        negativeButton(R.string.word_cancel)
                        show()
                    }
        }
    }

    /**
     * Keeps the screen on. allowScreenOff clears the same flag.
     */
    override fun keepScreenOn() {
        activity?.let { activity ->
            activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * noAutoDismiss keeps the sheet open after a button press, so each button dismisses it
     * explicitly. The key listener is attached after show(). Values are shown with at most two
     * decimals in the default locale, e.g. 3.14159 becomes "3.14" and 5.0 becomes "5". A field
     * that is not a number keeps the value it was shown with.
     */
    override fun showFineTuneDialog(accuracy: Float, altitude: Float, bearing: Float, unit: String) {
        activity?.let { activity ->
            val dialog = MaterialDialog(activity, BottomSheet(LayoutMode.WRAP_CONTENT))
            dialog.noAutoDismiss()
            dialog.title(res = R.string.route_settings_finetune)
            dialog.customView(R.layout.snippet_fine_tune, scrollable = true)
            dialog.positiveButton(android.R.string.ok) {
                val customView = dialog.getCustomView()
                // editText is nullable. A missing field yields the text "null", which
                // toFloatOrNull rejects, so the shown value is kept.
                val newAltitude = customView.findViewById<TextInputLayout>(R.id.altitudeLayout).editText?.text.toString()
                val newAccuracy = customView.findViewById<TextInputLayout>(R.id.accuracyLayout).editText?.text.toString()
                val newBearing = customView.findViewById<TextInputLayout>(R.id.bearingLayout).editText?.text.toString()
                // The presenter takes accuracy first, then altitude and bearing. toFloatOrNull
                // accepts only a dot decimal, so a value shown as "3,14" in a comma locale is not
                // parsed, and the original value passed in is used.
                presenter.setFineTune(
                        newAccuracy.toFloatOrNull() ?: accuracy,
                        newAltitude.toFloatOrNull() ?: altitude,
                        newBearing.toFloatOrNull() ?: bearing
                )
                dialog.dismiss()
            }
            dialog.negativeButton(android.R.string.cancel) {
                dialog.dismiss()
            }
            dialog.show()
            dialog.setOnKeyListener { _, keyCode, _ ->
                // Back closes the dialog, as buttons no longer dismiss it on their own
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss()
                    true
                } else {
                    false
                }
            }
            // The fields are filled after show(); the custom view already exists from the
            // customView call above.
            val altitudeLayout = dialog.getCustomView().findViewById<TextInputLayout>(R.id.altitudeLayout)
            val accuracyLayout = dialog.getCustomView().findViewById<TextInputLayout>(R.id.accuracyLayout)
            val bearingLayout = dialog.getCustomView().findViewById<TextInputLayout>(R.id.bearingLayout)
            // The altitude and accuracy hints include the unit; the bearing hint has none.
            altitudeLayout.hint = getString(R.string.route_settings_altitude, unit)
            accuracyLayout.hint = getString(R.string.route_settings_accuracy, unit)
            bearingLayout.hint = getString(R.string.route_settings_bearing)
            val format = DecimalFormat("##.##")
            altitudeLayout.editText?.setText(format.format(altitude))
            accuracyLayout.editText?.setText(format.format(accuracy))
            bearingLayout.editText?.setText(format.format(bearing))
        }
    }

    override fun shareLink(link: Uri) {
        activity?.let { currentActivity ->
            val builder = FirebaseDynamicLinks.getInstance().createDynamicLink()
            builder.setLongLink(link)
            // Binding the listener to the activity lets the Tasks API drop the callback once that
            // activity stops. Inside, activity is read again because the task completes later, and
            // a failed shortening shares nothing.
            builder.buildShortDynamicLink().addOnCompleteListener(currentActivity) { task ->
                if (activity != null && task.isSuccessful) {
                    // Without a short link, the share text is formatted with an empty string.
                    val shortLink: Any = task.result?.shortLink ?: ""
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_route_subject))
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_route_text, shortLink))
                    startActivity(Intent.createChooser(intent, getString(R.string.nav_menu_share)))
                }
            }
        }
    }

    override fun openMapTypeSelector() {
        view!!.findViewById<MapTypeSelectorView>(R.id.mapTypeSelectorView).let {
            val fab = view!!.findViewById<FloatingActionButton>(R.id.mapTypeSelectorFab)

            // transitionFrom animates the selector out of its FAB; closeMapTypeSelector reverses
            // this with collapseInto.
            transitionFrom(it, fab)
        }
    }

    override fun closeMapTypeSelector() {
        view!!.findViewById<MapTypeSelectorView>(R.id.mapTypeSelectorView).let {
            val fab = view!!.findViewById<FloatingActionButton>(R.id.mapTypeSelectorFab)

            collapseInto(it, fab)
        }
    }


    private fun routeSettingsDialogView(route: Route): View {
        // Inflated with a null parent, so the root gets no layout params from a container. The
        // fields show the route's values through string templates, so 12.5 becomes "12.5".
        return LayoutInflater.from(activity).inflate(R.layout.layout_route_settings, null).apply {
            findViewById<TextInputEditText>(R.id.altitudeEditText).setText("${route.altitude}")
            findViewById<TextInputEditText>(R.id.accuracyEditText).setText("${route.accuracy}")
            findViewById<TextInputEditText>(R.id.bearingEditText).setText("${route.bearing}")
        }
    }


    fun onRouteSettingsClicked(route: Route) {
        // requireActivity throws IllegalStateException when the fragment is detached.
        // noAutoDismiss leaves closing to the confirm action, the dismiss action and the back-key
        // listener.
        val dialog = MaterialDialog(requireActivity()).apply {
            customView(view = routeSettingsDialogView(route))
            cornerRadius(9f)
            noAutoDismiss()
            setOnKeyListener(BackKeyDismissListener(this))
        }

        val confirmAction = RouteSettingsConfirmAction(dialog, this)
        // A null text makes the button use the resource label; the action objects serve as the
        // click callbacks.
        dialog.positiveButton(R.string.action_save, null, confirmAction)
        val dismissAction = DismissAction(dialog)
        dialog.negativeButton(android.R.string.cancel, null, dismissAction)
        dialog.show()
    }


    // Applies the route settings only when all three fields hold valid numbers.
    private class RouteSettingsConfirmAction(
        private val ownerDialog: MaterialDialog, private val fragment: HomeFragment
    ) : (MaterialDialog) -> Unit {

        override fun invoke(dialog: MaterialDialog) {
            applySettings(dialog)
        }

        private fun applySettings(dialog: MaterialDialog) {
            val altitudeEditText = dialog.getCustomView().findViewById<TextInputEditText>(R.id.altitudeEditText)

            val accuracyEditText = dialog.getCustomView().findViewById<TextInputEditText>(R.id.accuracyEditText)

            val bearingEditText = dialog.getCustomView().findViewById<TextInputEditText>(R.id.bearingEditText)

            // Each field is parsed in its own try, so every invalid field gets its error, not just
            // the first. toFloat throws NumberFormatException for "" or "abc", so altitude "abc"
            // with accuracy "" marks both fields and leaves the dialog open.
            var altitude = 0f
            var accuracy = 0f
            var bearing = 0f

            var valid = true

            try {
                altitude = altitudeEditText.text.toString().toFloat()
            } catch (e: Exception) {
                altitudeEditText.error = fragment.getString(R.string.route_settings_not_valid)
                valid = false
            }

            try {
                accuracy = accuracyEditText.text.toString().toFloat()
            } catch (e: Exception) {
                accuracyEditText.error = fragment.getString(R.string.route_settings_not_valid)
                valid = false
            }

            try {
                bearing = bearingEditText.text.toString().toFloat()
            } catch (e: Exception) {
                bearingEditText.error = fragment.getString(R.string.route_settings_not_valid)
                valid = false
            }

            if (valid) {
                // Arguments go in the order accuracy, altitude, bearing, the same order
                // showFineTuneDialog uses.
                fragment.presenter.setFineTune(accuracy, altitude, bearing)

                // The dialog closes only after valid values have been applied.
                ownerDialog.dismiss()
            }
        }
    }


    private class BackKeyDismissListener(private val ownerDialog: MaterialDialog) :
        DialogInterface.OnKeyListener {

        override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            // Back consumes the event and dismisses the dialog; other keys return false, so the
            // dialog handles them itself.
            return if (keyCode == KeyEvent.KEYCODE_BACK) {
                ownerDialog.dismiss()

                return true
            } else false
        }
    }


    private class DismissAction(private val ownerDialog: MaterialDialog) :
        (MaterialDialog) -> Unit {

        override fun invoke(dialog: MaterialDialog) {
            onDismiss(dialog)
        }

        private fun onDismiss(dialog: MaterialDialog) {
            // The dialog captured at construction is dismissed; the callback's argument is not
            // used.
            ownerDialog.dismiss()
        }
    }

    companion object {
        /**
         * Argument key read by loadRouteArgument and onLocationChanged, and removed by
         * removeRoute.
         */
        private const val ROUTE = "ROUTE"
        /**
         * Tag that toggleSearch uses to find a search fragment that has already been added.
         */
        private const val SEARCH_FRAGMENT = "SEARCH_FRAGMENT"
        /**
         * ROUTE is always put, even when route is null, so arguments exist and a missing route
         * reads back as null.
         */
        fun newInstance(route: Route? = null): HomeFragment {
            return HomeFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ROUTE, route)
                }
            }
        }
    }
}
