package com.jallalio.gpsfaker.f.route

import android.content.Intent
import android.os.Parcel
import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.KoinCleanup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelTest : KoinCleanup() {

    @Test
    fun routeWithTwoSegmentsSurvivesAnIntent() {
        val route = Route(id = 7, created = 8, name = "loop", distance = 1234, activityType = ActivityType.Cycling,
                segments = listOf(Segment(listOf(LatLng(1.0, 2.0), LatLng(1.5, 2.5))), Segment(listOf(LatLng(3.0, 4.0)), true)),
                accuracy = 3f, altitude = 12f, bearing = 90f, isMocked = true)
        val parcel = Parcel.obtain()
        Intent().putExtra("route", route).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(Route::class.java.classLoader) }
                .getParcelableExtra<Route>("route")
        assertEquals(route, back)
    }

    @Test
    fun activityTypesSurviveAParcelAndTheirNames() {
        listOf(ActivityType.Walking, ActivityType.Running, ActivityType.Scooting, ActivityType.Cycling,
                ActivityType.Kayaking, ActivityType.CarDriving, ActivityType.MotorbikeDriving).forEach { type ->
            val parcel = Parcel.obtain()
            parcel.writeParcelable(type, 0)
            parcel.setDataPosition(0)
            assertSame(type, parcel.readParcelable<ActivityType>(ActivityType::class.java.classLoader))
            assertSame(type, ActivityType.fromName(type.toString()))
        }
    }
}
