/*
 * Checks the distance, speed and ETA formatters and the route geometry helpers. use writes the
 * unit choice to the distance_units preference that UnitsResolver reads through LocalDataSource,
 * and sets the default Locale alongside it, so each assertion depends on that pair. The locale is
 * restored after every test. The geometry tests place points on the equator or at simple
 * coordinates, so expected distances and bounds can be worked by hand.
 */
package com.jallalio.gpsfaker.format

import androidx.preference.PreferenceManager
import app.resources.ResourceProvider
import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.KoinCleanup
import com.jallalio.gpsfaker.f.format.DistanceFormatter
import com.jallalio.gpsfaker.f.format.EtaFormatter
import com.jallalio.gpsfaker.f.format.SpeedFormatter
import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import com.jallalio.gpsfaker.f.route.compress
import com.jallalio.gpsfaker.f.route.getBounds
import com.jallalio.gpsfaker.f.route.sumTotalDistance
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FormattersTest : KoinCleanup() {
    private val context = RuntimeEnvironment.getApplication()
    private val resources = ResourceProvider(context)
    private val units = UnitsResolver(LocalDataSource(context))
    private val defaultLocale = Locale.getDefault()

    /**
     * commit rather than apply makes the preference write synchronous, so the very next formatter
     * call already sees the new choice.
     */
    private fun use(choice: String, locale: Locale = Locale.US) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("distance_units", choice).commit()
        Locale.setDefault(locale)
    }

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    @Test
    fun kilometresByChoice() {
        use("kilometers")
        assertEquals("500 m", DistanceFormatter.formatDistance(500, units))
        // 1999 m gives 1.9 and not 2.0, so the kilometre value is cut, not rounded, to one
        // decimal.
        assertEquals("1.9 km", DistanceFormatter.formatDistance(1999, units))
        assertEquals(1000, DistanceFormatter.unitMeters(units))
        // 5.678 shows as 5.67: two decimals, again cut rather than rounded.
        assertEquals("5.67 km/h", SpeedFormatter.formatSpeed(5.678f, units))
        // 10 km/h divided by 3.6 is 2.7778 m/s, so convertSpeed returns metres per second.
        assertEquals(2.7778f, SpeedFormatter.convertSpeed(10f, ActivityType.Running, ActivityType.Running, units), 0.0001f)
        // another activity than the one the pace was given for takes that activity's default speed
        assertEquals(6.94444f, SpeedFormatter.convertSpeed(10f, ActivityType.Cycling, ActivityType.Running, units), 0.0001f)
    }

    @Test
    fun milesByChoice() {
        use("miles", Locale.GERMANY)
        // 3 m is 9.84 ft and 100 m is 328 ft, expected here as 9 ft and 320 ft.
        assertEquals("9 ft", DistanceFormatter.formatDistance(3, units))
        assertEquals("320 ft", DistanceFormatter.formatDistance(100, units))
        assertEquals("2 mi", DistanceFormatter.formatDistance(3218, units))
        assertEquals(1609, DistanceFormatter.unitMeters(units))
        assertEquals("5,67 mph", SpeedFormatter.formatSpeed(5.678f, units))
        // 10 mph times 1609 m per mile over 3600 s is 4.4694 m/s, matching the 1609 from
        // unitMeters rather than the exact mile length.
        assertEquals(4.4694f, SpeedFormatter.convertSpeed(10f, ActivityType.Running, ActivityType.Running, units), 0.0001f)
    }

    @Test
    fun automaticUnitsFollowTheLocale() {
        use("auto", Locale.UK)
        // With auto, the UK locale picks miles: 2000 m / 1609 is 1.24, shown as 1.2 mi. Canada and
        // Germany pick kilometres, Germany with a decimal comma.
        assertEquals("1.2 mi", DistanceFormatter.formatDistance(2000, units))
        use("auto", Locale.CANADA)
        assertEquals("2 km", DistanceFormatter.formatDistance(2000, units))
        use("auto", Locale.GERMANY)
        assertEquals("1,9 km", DistanceFormatter.formatDistance(1999, units))
    }

    @Test
    fun etaRoundsMinutesAndEstimatesWalkingSteps() {
        // 1000 m at 1 m/s is 1000 s, or 16.7 min, shown as 17. The 1312 steps for 1000 m appear
        // only for walking with the last argument true. The trailing spaces are part of the
        // expected text.
        assertEquals("17 min  1312 steps", EtaFormatter.formatEta(1000, 1f, resources, ActivityType.Walking, true))
        assertEquals("17 min  ", EtaFormatter.formatEta(1000, 1f, resources, ActivityType.Cycling, true))
        // 7500 s is 125 min, split as 2 hours 5 min. At 30 s the no-estimate text is returned
        // instead.
        assertEquals("2 hours 5 min  ", EtaFormatter.formatEta(7500, 1f, resources, ActivityType.Cycling, false))
        assertEquals("No estimate ", EtaFormatter.formatEta(30, 1f, resources, ActivityType.Cycling, false))
    }

    @Test
    fun routeDistanceJoinsSegments() {
        val segments = listOf(Segment(listOf(LatLng(0.0, 0.0), LatLng(0.0, 0.01))), Segment(listOf(LatLng(0.0, 0.02))))
        // 2226 m is two 0.01° equator hops of about 1113 m. So the distance runs from the last
        // point of one segment into the next, even when that next segment has a single point.
        assertEquals(2226, segments.sumTotalDistance())
        assertEquals(2226, Route(segments = segments, activityType = ActivityType.Walking).sumTotalDistance())
    }

    @Test
    fun compressionKeepsEndsAndPointsAtLeast25MetresApart() {
        // 0.0001 degrees of longitude on the equator are 11.1 m
        val points = (0..10).map { LatLng(0.0, it * 0.0001) }
        // With points 11.1 m apart, indices 0, 3, 6 and 9 are each 33 m after the previous kept
        // point, where two steps would give only 22 m. Index 10 is kept as the last point.
        // Splitting at index 5 does not change the result, since the expected list runs over the
        // joined points.
        assertEquals(listOf(0, 3, 6, 9, 10).map { points[it] }, listOf(Segment(points.take(5)), Segment(points.drop(5))).compress())
        // A single point comes back twice, as both start and end.
        assertEquals(listOf(points[0], points[0]), listOf(Segment(points.take(1))).compress())
    }

    @Test
    fun boundsSpanAllPoints() {
        val route = Route(segments = listOf(Segment(listOf(LatLng(1.0, 2.0), LatLng(3.0, -4.0))), Segment(listOf(LatLng(2.0, 5.0)))),
                activityType = ActivityType.Walking)
        val bounds = route.getBounds()!!
        // The southwest corner combines the smallest latitude and smallest longitude, taken from
        // different points across both segments. The northeast corner likewise takes the largest.
        assertEquals(LatLng(1.0, -4.0), bounds.southwest)
        assertEquals(LatLng(3.0, 5.0), bounds.northeast)
        // A route with no segments has no bounds and gives null.
        assertNull(Route(activityType = ActivityType.Walking).getBounds())
    }
}
