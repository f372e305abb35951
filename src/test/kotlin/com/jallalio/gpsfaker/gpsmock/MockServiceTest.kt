/*
 * Drives GPSMockService under Robolectric with the extras the app sends, reading the mocked fixes
 * back as the GPS provider's last known location. ShadowTestProviderLocationManager, installed by
 * the Config annotation, turns the service's test-provider calls into that provider state. Time
 * moves forward by idling the main looper, so each advance runs the service work due within those
 * seconds. The tests then check position along the route, the fixed accuracy, altitude and
 * bearing, random offsets, replacement by a second start and removal on destroy. The last test
 * checks LocationPermissions against permission and app-op states set on the shadows.
 */
package com.jallalio.gpsfaker.gpsmock

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.KoinCleanup
import com.jallalio.gpsmock.GPSMockService
import com.jallalio.gpsmock.LocationPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTestProviderLocationManager::class])
class MockServiceTest : KoinCleanup() {

    /**
     * These getters read the application, LocationManager and last fix afresh on each access. gps
     * throws a null-pointer exception if no fix has been set yet.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val gps get() = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!

    // 0 -> 1 is about 74 m east, 1 -> 2 about 111 m north.
    private val route = arrayListOf(LatLng(48.0, 2.0), LatLng(48.0, 2.001), LatLng(48.001, 2.001))

    /** The extras HomeActivity.startMock puts. */
    private fun startIntent(points: ArrayList<LatLng>, speed: Float = 10f, random: Boolean = false) =
        Intent(app, GPSMockService::class.java)
            .putParcelableArrayListExtra("mock_latlong_list", points)
            .putExtra("mock_speed", speed)
            .putExtra("mock_accuracy", 7f)
            .putExtra("mock_altitude", 120f)
            .putExtra("mock_bearing", 45f)
            .putExtra("mock_time", 18.5f)
            .putExtra("mock_random", random)

    /**
     * idleFor runs every main-looper task due within the given span. advance(0) runs only what is
     * due now, such as the first fix after start.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    /**
     * Location.distanceBetween writes its result into the array, so a one-element array is passed
     * and element 0 is returned.
     */
    private fun distance(location: Location, point: LatLng) =
        FloatArray(1).also { Location.distanceBetween(location.latitude, location.longitude, point.latitude, point.longitude, it) }[0]

    @Test
    fun mockLocationMovesAlongTheRouteUntilItsEnd() {
        // create followed by startCommand delivers the start intent with start id 1, as a real
        // start would.
        Robolectric.buildService(GPSMockService::class.java, startIntent(route)).create().startCommand(0, 1)
        advance(0)
        assertTrue(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        assertEquals(0f, distance(gps, route[0]), 0.5f)
        assertEquals(7f, gps.accuracy, 0f)
        assertEquals(120.0, gps.altitude, 0.0)
        assertEquals(45f, gps.bearing, 0f)

        advance(5)
        // At speed 10, 5 s puts the fix 50 m along the first, eastward leg, so the latitude is
        // unchanged.
        assertEquals(50f, distance(gps, route[0]), 2f)
        assertEquals(route[0].latitude, gps.latitude, 1e-6)

        // After 9 s the fix is 90 m along, past the 74 m first leg. It now sits on the second
        // leg's longitude, about 16 m north.
        advance(4)
        assertEquals(route[1].longitude, gps.longitude, 1e-6)
        assertTrue(gps.latitude > route[0].latitude)

        // The route is about 185 m long, so 39 s in total is past its end and the last fix is the
        // final point. Its elapsed realtime staying the same over another 10 s shows no further
        // fix was set.
        advance(30)
        assertEquals(0f, distance(gps, route[2]), 0.5f)
        val end = gps.elapsedRealtimeNanos
        advance(10)
        assertEquals("no location after the route ended", end, gps.elapsedRealtimeNanos)
    }

    @Test
    fun randomModeMovesEachFixOffTheRouteWithinTheAccuracy() {
        Robolectric.buildService(GPSMockService::class.java, startIntent(route, random = true)).create().startCommand(0, 1)
        // The first leg is measured the same way as the fixes. The expected on-route point for
        // each second is found by interpolating longitude along that leg; after 6 s it is 60 m
        // along, still within the leg's 74 m.
        val firstLength = distance(Location("").apply { latitude = route[0].latitude; longitude = route[0].longitude }, route[1])
        val offsets = (0..6).map { second ->
            advance(if (second == 0) 0 else 1)
            val fraction = 10.0 * second / firstLength
            distance(gps, LatLng(route[0].latitude, route[0].longitude + (route[1].longitude - route[0].longitude) * fraction))
        }
        // Every offset must lie within the 7 m accuracy extra, allowing for float error. At least
        // 5 of the 7 fixes must also be off the route, so a run that leaves the fixes on it fails.
        assertTrue("$offsets", offsets.all { it <= 7.01f })
        assertTrue("$offsets", offsets.count { it > 0.1f } >= 5)
    }

    @Test
    fun stoppingRemovesTheProvider() {
        val controller = Robolectric.buildService(GPSMockService::class.java, startIntent(route)).create().startCommand(0, 1)
        advance(1)
        // Destroying the service is expected to remove the GPS test provider entirely, not merely
        // disable it.
        controller.destroy()
        assertFalse(locationManager.allProviders.contains(LocationManager.GPS_PROVIDER))
    }

    @Test
    fun secondStartReplacesTheRoute() {
        val controller = Robolectric.buildService(GPSMockService::class.java, startIntent(route)).create().startCommand(0, 1)
        advance(5)
        val other = arrayListOf(LatLng(10.0, 20.0), LatLng(10.0, 20.01))
        // withIntent swaps in the new intent, and startCommand with start id 2 delivers it while
        // the first run is mid-route.
        controller.withIntent(startIntent(other, speed = 2f)).startCommand(0, 2)
        advance(0)
        // The new run begins at its own first point and at speed 2 has moved 20 m after 10 s, so
        // neither the old route nor its speed remains.
        assertEquals(0f, distance(gps, other[0]), 0.5f)
        advance(10)
        assertEquals(20f, distance(gps, other[0]), 1f)
    }

    @Test
    fun permissionsAnswerFromAppState() {
        val permissions = LocationPermissions(app)
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The mock-location app-op is set for this app's uid and package. MODE_ERRORED and
        // MODE_ALLOWED are the two states compared.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        assertFalse(permissions.hasFineLocationPermission())
        assertFalse(permissions.isMockLocationEnabled())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(permissions.hasFineLocationPermission())
        assertTrue(permissions.isMockLocationEnabled())
    }
}
