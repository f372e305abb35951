/*
 * Checks that Route and ActivityType values come back equal, or identical, after being written
 * into and read out of a Parcel, the path an Intent extra takes between components.
 */
package com.jallalio.gpsfaker.f.route

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.KoinCleanup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Writes value as an Intent extra to a Parcel and reads it back, as Android hands an Intent on. */
inline fun <reified T : Parcelable> throughIntent(value: T): T? {
    val parcel = Parcel.obtain()
    // Writing the whole Intent, not just the value, puts the route through the same bundle
    // encoding an extra uses.
    Intent().putExtra("value", value).writeToParcel(parcel, 0)
    // Writing leaves the position at the end, so it is rewound before reading.
    parcel.setDataPosition(0)
    // The extras class loader is set before getParcelableExtra so the app's Parcelable class can
    // be resolved when the bundle unparcels.
    return Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(T::class.java.classLoader) }
            .getParcelableExtra<T>("value")
}

@RunWith(RobolectricTestRunner::class)
class ParcelTest : KoinCleanup() {

    @Test
    fun routeWithTwoSegmentsSurvivesAnIntent() {
        val route = Route(id = 7, created = 8, name = "loop", distance = 1234, activityType = ActivityType.Cycling,
                segments = listOf(Segment(listOf(LatLng(1.0, 2.0), LatLng(1.5, 2.5))), Segment(listOf(LatLng(3.0, 4.0)), true)),
                accuracy = 3f, altitude = 12f, bearing = 90f, isMocked = true)
        assertEquals(route, throughIntent(route))
    }

    @Test
    fun activityTypesSurviveAParcelAndTheirNames() {
        listOf(ActivityType.Walking, ActivityType.Running, ActivityType.Scooting, ActivityType.Cycling,
                ActivityType.Kayaking, ActivityType.CarDriving, ActivityType.MotorbikeDriving).forEach { type ->
            val parcel = Parcel.obtain()
            parcel.writeParcelable(type, 0)
            parcel.setDataPosition(0)
            // assertSame requires the very same instance back, not an equal copy. The next line
            // also round-trips each type through its string name.
            assertSame(type, parcel.readParcelable<ActivityType>(ActivityType::class.java.classLoader))
            assertSame(type, ActivityType.fromName(type.toString()))
        }
    }
}
