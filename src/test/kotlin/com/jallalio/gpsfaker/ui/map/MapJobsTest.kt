/*
 * Drives HomeActivity under Robolectric through its map screen's buttons and checks what each one
 * starts: the mock service and its extras, the upgrade screen, the share chooser, camera moves,
 * the map type and the permission request. A test launches the home screen, may feed a location
 * with locateAt so the camera sits at zoom 18, draws a route with drawRoute, then taps buttons
 * with click, which idles the looper until a given condition holds. Robolectric's shadows of the
 * application and activity queue the services and activities that were started. The helpers either
 * consume those entries or only peek at them, so the order of those reads matters.
 */
package com.jallalio.gpsfaker.ui.map

import android.Manifest
import android.content.pm.PackageManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.HomeActivity
import com.jallalio.gpsfaker.KoinCleanup
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.TestHost
import com.jallalio.gpsfaker.shownMap
import com.jallalio.gpsfaker.tapDrawerItem
import com.jallalio.gpsfaker.ui.UpgradeActivity
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.onWorker
import com.jallalio.gpsmock.GPSMockService
import lib.core.billing.model.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The map screen's jobs from its buttons: start and stop mocking, the non-VIP length limit, snap,
 * place search, share link, map type, locate me and the location permission.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MapJobsTest : KoinCleanup() {

    /**
     * Read on each access, so it always gives the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var activity: HomeActivity

    private fun launch(vip: Boolean = false): HomeActivity {
        // Granted before launch so the screen comes up with location access; the permission test
        // launches without this helper so that it can see the request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = TestHost.launchHome().get()
        // Clears services started during launch, so that tapStart's nextStartedService only sees
        // what a tap started.
        shadowOf(app).clearStartedServices()
        // Bought after the start's purchase sync (launchHome idles past it), which drops stored
        // in-app purchases that the store no longer lists.
        if (vip) Thread { PurchaseRepository(app).save(Purchase(VipProduct.Vip, "vip-token", System.currentTimeMillis())) }
            .apply { start() }.join()
        return activity
    }

    /**
     * Finds the HomeFragment among the activity's top-level fragments; first throws
     * NoSuchElementException when none is attached.
     */
    private fun home(homeActivity: HomeActivity = activity) = homeActivity.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment

    private fun view(id: Int): View = home().requireView().findViewById(id)

    private fun map(homeActivity: HomeActivity = activity): GoogleMap {
        // getMapAsync hands the map over through a callback, so idle runs until the callback has
        // set it; only then is map!! non-null.
        var map: GoogleMap? = null
        (home(homeActivity).childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        TestHost.idle({ map != null })
        return map!!
    }

    /** Clicks a view; `until` tells when the work the click started has come back. */
    private fun click(id: Int, until: () -> Boolean = { true }) {
        view(id).performClick()
        TestHost.idle(until)
    }

    private fun touch(target: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** The user taps the draw button, sets a start point, then drags on from the route's end cap. */
    private fun drawRoute(vararg points: Pair<Float, Float>): List<LatLng> {
        // The projection is taken before drawing, so the returned points assume the camera stays
        // put while the route is drawn.
        val projection = map().projection
        click(R.id.fab)
        val canvas = view(R.id.drawableView)
        val (x0, y0) = points.first()
        // A down and an up on the same spot set the route's start.
        touch(canvas, MotionEvent.ACTION_DOWN, x0, y0)
        touch(canvas, MotionEvent.ACTION_UP, x0, y0)
        TestHost.idle({ true })
        // (1, 1) lies inside the end cap view; pressing it first makes the following canvas drag
        // carry the route on from its end.
        touch(view(R.id.routeEndCap), MotionEvent.ACTION_DOWN, 1f, 1f)
        // The drag begins on the start tap's spot, so the start shows up twice in the drawn route;
        // callers compare with distinct().
        touch(canvas, MotionEvent.ACTION_DOWN, x0, y0)
        points.drop(1).forEach { (x, y) -> touch(canvas, MotionEvent.ACTION_MOVE, x, y) }
        touch(canvas, MotionEvent.ACTION_UP, points.last().first, points.last().second)
        TestHost.idle({ true })
        // One LatLng for each given point, with the start appearing once, converted through the
        // projection captured above.
        return points.map { (x, y) -> projection.fromScreenLocation(android.graphics.Point(x.toInt(), y.toInt())) }
    }

    /** A location fix centres the map on the user at street zoom, so short drags make short routes. */
    private fun locateAt(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            accuracy = 5f
        }
        // The LocationManager shadow hands the location to the app's registered listeners.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Returns once the camera has reached zoom 18, the zoom the screen moves to on a location.
        TestHost.idle({ map().cameraPosition.zoom == 18f })
    }

    /** Taps serviceFab past the one-time battery and power dialogs until the mock service starts. */
    private fun tapStart(): Intent? {
        // At most three taps, because a tap may be taken up by a one-time dialog instead of
        // starting the service.
        repeat(3) {
            // The dialog showing before the tap; a different latest dialog afterwards means that
            // the tap opened a new one.
            val dialog = ShadowDialog.getLatestDialog()
            click(R.id.serviceFab) {
                // Only peeks, so a started service or activity stays queued for the read below and
                // for callers such as the upgrade test.
                shadowOf(app).peekNextStartedService() != null || shadowOf(activity).peekNextStartedActivity() != null ||
                    ShadowDialog.getLatestDialog() !== dialog
            }
            // nextStartedService consumes the intent, and the non-local return ends tapStart with
            // it; after a dialog or an activity instead, the loop taps again.
            shadowOf(app).nextStartedService?.let { return it }
        }
        // Null when three taps started no service, as for a route that is refused.
        return null
    }

    @Test
    fun serviceFabStartsMockingTheDrawnRouteAtTheSettingsPaceAndStopsIt() {
        // A pace of 36 in kilometres is 36 km/h, which is 36 000 m / 3 600 s = 10 m/s, the
        // mock_speed checked below.
        prefs.edit().putString("pace", "36").putString("distance_units", "kilometers").apply()
        launch()
        locateAt(48.85, 2.35)
        val drawn = drawRoute(100f to 300f, 300f to 300f, 300f to 500f)

        val started = tapStart()
        assertNotNull("service not started", started)
        assertEquals(GPSMockService::class.java.name, started!!.component?.className)
        // distinct removes the start's repeat, which comes from both the start tap and the drag's
        // first touch.
        assertEquals(drawn, started.getParcelableArrayListExtra<LatLng>("mock_latlong_list")!!.distinct())
        assertEquals(10f, started.getFloatExtra("mock_speed", 0f), 0.001f)

        var stopped: Intent? = null
        // nextStoppedService consumes on each call, so the condition keeps the first intent it
        // gets and does not read the queue again.
        click(R.id.serviceFab) { stopped = stopped ?: shadowOf(app).nextStoppedService; stopped != null }
        assertEquals(GPSMockService::class.java.name, stopped?.component?.className)
    }

    @Test
    fun theMockedRouteIsResumedWhenTheAppComesBack() {
        launch()
        locateAt(48.85, 2.35)
        val drawn = drawRoute(100f to 300f, 300f to 300f)
        assertNotNull("service not started", tapStart())
        // The start stores the running route on a worker, a pause between its inserts; come back once it is whole.
        val store = GlobalContext.get().get<LocalDataSource>()
        // onWorker does the store read off the main thread; idle repeats until the stored route
        // holds every drawn point.
        TestHost.idle({ onWorker { store.mockedRoute?.points?.distinct() } == drawn })

        // A second launch stands for the app coming back; the screen must start the service again
        // from the stored route.
        TestHost.launchHome()
        // Only intents that carry extras are looked at, and the last of them is taken as the
        // resumed start.
        TestHost.idle({ shadowOf(app).allStartedServices.any { it.extras != null } })
        val resumed = shadowOf(app).allStartedServices.lastOrNull { it.extras != null }
        assertEquals(drawn, resumed?.getParcelableArrayListExtra<LatLng>("mock_latlong_list")?.distinct())
    }

    @Test
    fun nonVipRouteOver1000MetresDoesNotStartAndOffersTheUpgrade() {
        launch()
        // No locateAt here, so the drag is not drawn at the street zoom that the other start tests
        // use; the test expects this route to exceed the 1000 metre limit.
        drawRoute(100f to 300f, 300f to 300f)

        // tapStart only peeks at activities, so the upgrade screen stays queued for
        // nextStartedActivity.
        assertNull(tapStart())
        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun snapWithCreditsReplacesTheRouteWithTheSnappedPointsAndUsesOneCredit() {
        launch()
        val drawn = drawRoute(100f to 300f, 300f to 300f, 300f to 500f)
        val before = map().polylines.single()

        // Waits until the map holds exactly one polyline that is a different object from the drawn
        // one.
        click(R.id.snapFab) { map().polylines.singleOrNull() !== before }

        val after = map().polylines.single()
        assertNotSame(before, after)
        // The snapped points equal the drawn ones here, so the check is that the polyline was
        // replaced.
        assertEquals(drawn, after.points.distinct())
        // 3 is only this read's fallback for an unset key; 2 means that one credit was taken from
        // three.
        assertEquals(2, prefs.getInt("snap_available", 3))
    }

    @Test
    fun snapWithoutCreditsOpensTheUpgradeScreen() {
        // apply updates the in-memory preferences at once, so launch already sees no credits.
        prefs.edit().putInt("snap_available", 0).apply()
        launch()
        drawRoute(100f to 300f, 300f to 300f)

        click(R.id.snapFab) { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun vipSearchForCoordinatesMovesTheCameraThere() {
        launch(vip = true)

        // Waits for the search fragment that is added under the SEARCH_FRAGMENT tag.
        click(R.id.searchFab) { home().childFragmentManager.findFragmentByTag("SEARCH_FRAGMENT") != null }
        val search = view(R.id.jdiPlaceAutoCompleteFragment)
        // Coordinates typed as a latitude, longitude pair; the first suggestion is clicked next.
        search.findViewById<EditText>(R.id.edittext_search).setText("48.85, 2.35")
        TestHost.idle({ true })
        val results = findList(search)
        // performItemClick needs a row view, so the adapter builds the view for position 0.
        results.performItemClick(results.adapter.getView(0, null, results), 0, 0)
        TestHost.idle({ true })

        val camera = map().cameraPosition
        assertEquals(48.85, camera.target.latitude, 1e-6)
        assertEquals(2.35, camera.target.longitude, 1e-6)
        // The last marker added is the one placed for the search result.
        assertEquals(LatLng(48.85, 2.35), map().markers.last().position)
    }

    private fun findList(root: View): ListView {
        if (root is ListView) return root
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) {
            // runCatching swallows the NoSuchElementException from a branch that has no list and
            // goes on to the next child; a found list returns from findList itself, because the
            // lambda is inline.
            runCatching { return findList(root.getChildAt(i)) }
        }
        // Also thrown for a leaf that is not a ListView, which is how a branch reports that it
        // found nothing.
        throw NoSuchElementException("no result list")
    }

    @Test
    fun shareOffersALinkWhoseIdOpensTheRoute() {
        launch()
        val drawn = drawRoute(100f to 300f, 300f to 300f, 300f to 500f)

        click(R.id.shareButton) { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // ACTION_CHOOSER wraps the share intent in EXTRA_INTENT; that intent's text holds the
        // link.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Takes the first run starting with http or https, up to the next whitespace.
        val link = Regex("https?://\\S+").find(text)!!.value

        // Opening the link in a new HomeActivity stands for a recipient following it.
        val opened = TestHost.launchHome(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
        TestHost.idle({ map(opened).polylines.isNotEmpty() })
        assertEquals(drawn, map(opened).polylines.single().points.distinct())
    }

    @Test
    fun serviceFabInMilesMocksAtThePaceInMilesPerHour() {
        prefs.edit().putString("pace", "10").putString("distance_units", "miles").apply()
        launch()
        locateAt(48.85, 2.35)
        drawRoute(100f to 300f, 300f to 300f)

        val started = tapStart()
        // 10 mph is 10 × 1609 m / 3600 s ≈ 4.47 m/s; the speed extra is in metres per second in
        // both units.
        assertEquals(10 * 1609f / 3600, started!!.getFloatExtra("mock_speed", 0f), 0.001f)
    }

    @Test
    fun mapTypeSelectorSetsTheMapTypeAndKeepsItAfterAnotherScreen() {
        launch()

        click(R.id.mapTypeSelectorFab)
        click(R.id.mapTypeSatellite)

        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().mapType)
        // Goes to settings and back; shownMap then reads the map that is on screen at that point.
        activity.tapDrawerItem(R.id.navSettings)
        activity.tapDrawerItem(R.id.navMap)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.shownMap().mapType)
        // The preference holds the type as a string, and 2 is MAP_TYPE_SATELLITE's value.
        assertEquals("2", prefs.getString("map_type", null))
    }

    @Test
    fun locateMeMovesTheCameraToTheLastKnownLocation() {
        launch()
        locateAt(48.85, 2.35)
        // Moves the camera away, so the wait below can detect when the button has moved it back.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(10.0, 10.0), 12f))

        click(R.id.myLocationFab) { map().cameraPosition.target.latitude != 10.0 }

        assertEquals(LatLng(48.85, 2.35), map().cameraPosition.target)
    }

    @Test
    fun grantingThePermissionThatTheStartButtonAsksForTurnsOnMyLocation() {
        // Launched without launch(), so the fine location permission is not granted.
        activity = TestHost.launchHome().get()
        drawRoute(100f to 300f, 300f to 300f)

        click(R.id.serviceFab) { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // The shadow grant comes first, so the app's own permission check agrees with the granted
        // result that is delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric does not answer the request itself, so the result is passed to the activity
        // by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        assertTrue(map().isMyLocationEnabled)
        locateAt(48.85, 2.35)
        assertEquals(LatLng(48.85, 2.35), map().cameraPosition.target)
    }
}
