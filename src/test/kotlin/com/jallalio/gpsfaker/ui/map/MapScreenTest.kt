/*
 * Drives the map screen's drawing tools in HomeActivity under Robolectric and checks the polyline,
 * markers, distance label, stored routes and dialog fields they produce. startAt taps the route's
 * start and stretch drags on from the end cap. Both record the map point under each touch through
 * the current projection, so the expected points are the ones the screen should have put down.
 * Distances are read in kilometres, which are set before each test. Dialogs are driven through
 * MaterialDialog's custom view and positive button, and stored routes are read through
 * LocalDataSource with onWorker.
 */
package com.jallalio.gpsfaker.ui.map

import android.graphics.Point
import android.location.Location
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputLayout
import com.jallalio.gpsfaker.HomeActivity
import com.jallalio.gpsfaker.KoinCleanup
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.TestHost
import com.jallalio.gpsfaker.onWorker
import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.ui.UpgradeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The map screen's drawing jobs: draw by touch from the end cap, undo, clear, save, fine-tune
 * (kept through a snap) and the route settings dialog, through HomeActivity's views.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MapScreenTest : KoinCleanup() {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: HomeActivity

    @Before
    fun kilometres() {
        // commit writes synchronously, so the unit is stored before launch; distanceLabel only
        // parses km.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("distance_units", "kilometers").commit()
    }

    private fun launch() {
        activity = TestHost.launchHome().get()
    }

    private fun home() = activity.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment

    private fun view(id: Int): View = home().requireView().findViewById(id)

    private fun map(): GoogleMap {
        var map: GoogleMap? = null
        (home().childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        TestHost.idle({ map != null })
        return map!!
    }

    private fun click(id: Int) {
        view(id).performClick()
        TestHost.idle({ true })
    }

    /** Touches a view and gives the map point under the finger at that moment. */
    private fun touch(target: View, action: Int, x: Float, y: Float): LatLng {
        // The map point is taken before the event is sent, so it is where the finger lands,
        // whatever the touch then changes.
        val at = map().projection.fromScreenLocation(Point(x.toInt(), y.toInt()))
        val now = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        return at
    }

    /** Draw button, then one tap that sets the route's start. */
    private fun startAt(x: Float, y: Float): LatLng {
        click(R.id.fab)
        // The start tap's map point, which is the route's first point.
        val start = touch(view(R.id.drawableView), MotionEvent.ACTION_DOWN, x, y)
        touch(view(R.id.drawableView), MotionEvent.ACTION_UP, x, y)
        TestHost.idle({ true })
        return start
    }

    /** Goes on from the route's end cap: one finger drag through the points. */
    private fun stretch(vararg points: Pair<Float, Float>): List<LatLng> {
        // (1, 1) lies inside the end cap view; pressing it first makes the canvas drag continue
        // the route.
        touch(view(R.id.routeEndCap), MotionEvent.ACTION_DOWN, 1f, 1f)
        val canvas = view(R.id.drawableView)
        // The first point is sent as a down and the rest as moves, and each gives back its map
        // point; a drag that begins on the start spot repeats the start, as the expected lists
        // show.
        val drawn = points.mapIndexed { i, (x, y) ->
            touch(canvas, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y)
        }
        touch(canvas, MotionEvent.ACTION_UP, points.last().first, points.last().second)
        TestHost.idle({ true })
        return drawn
    }

    /**
     * Sums the distance of each consecutive pair; an empty or one-point list gives 0, and a
     * repeated point adds 0.
     */
    private fun metres(points: List<LatLng>) = points.zipWithNext { a, b ->
        FloatArray(1).also { Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, it) }[0]
    }.sum()

    /** "Distance: 1234.5 km" as metres. */
    private fun distanceLabel(): Float {
        val text = (view(R.id.distanceTextView) as TextView).text.toString()
        // For example, "Distance: 1.2 km" gives 1.2 × 1000 = 1200 metres; any other format fails
        // at !!.
        return Regex("Distance: ([0-9.]+) km").find(text)!!.groupValues[1].toFloat() * 1000
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /** The fine-tune sheet: types accuracy, altitude and bearing, then OK. */
    private fun fineTune(accuracy: String, altitude: String, bearing: String) {
        click(R.id.fineTuneButton)
        val dialog = latestDialog()
        // The values go in exactly as typed; any conversion to a unit happens in the app.
        listOf(R.id.accuracyLayout to accuracy, R.id.altitudeLayout to altitude, R.id.bearingLayout to bearing).forEach { (id, value) ->
            dialog.getCustomView().findViewById<TextInputLayout>(id).editText!!.setText(value)
        }
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        TestHost.idle({ true })
    }

    /** The save sheet: types the name, then OK; gives the route as stored. */
    private fun saveAs(name: String): Route {
        // The dialog showing before the tap, so the wait below recognises the save sheet as a new
        // dialog that is showing.
        val before = ShadowDialog.getLatestDialog()
        click(R.id.saveRouteButton)
        TestHost.idle({ ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } })
        latestDialog().getCustomView().findViewById<EditText>(R.id.routeName).setText(name)
        latestDialog().getActionButton(WhichButton.POSITIVE).performClick()
        var saved: Route? = null
        // insertRoute writes the route row first, then its segments and points
        TestHost.idle({ saved = onWorker { localData().allRoutes }.firstOrNull(); saved?.points?.size == 3 })
        // The wait for 3 points fits every caller, since each draws a start and a two-point
        // stretch whose first point repeats the start.
        return saved!!
    }

    private fun localData(): LocalDataSource = KoinJavaComponent.get(LocalDataSource::class.java)

    @Test
    fun drawingByTouchPutsARouteOfThosePointsOnTheMapWithItsDistance() {
        launch()
        val drawn = listOf(startAt(100f, 300f)) + stretch(100f to 300f, 300f to 300f, 300f to 500f)

        // The polyline has the start twice, once from the tap and once from the drag's first
        // touch.
        assertEquals(drawn, map().polylines.single().points)
        // The 100 m allowance covers the rounding of the label.
        assertEquals(metres(drawn), distanceLabel(), 100f)
    }

    @Test
    fun theEndCapIsCentredOnTheRoutesFirstPoint() {
        launch()
        startAt(100f, 300f)

        val cap = view(R.id.routeEndCap)
        // The cap's centre, worked out from its position and size, must be within 1 px of the
        // start tap.
        assertEquals(100f, cap.x + cap.width / 2, 1f)
        assertEquals(300f, cap.y + cap.height / 2, 1f)
    }

    @Test
    fun undoRemovesTheLastStretch() {
        launch()
        val start = startAt(100f, 300f)
        val first = stretch(100f to 300f, 300f to 300f)
        stretch(300f to 300f, 300f to 500f)

        click(R.id.undoFab)

        // Only the second stretch is removed; the start and the first stretch stay.
        assertEquals(listOf(start) + first, map().polylines.single().points)
        // metres(first) leaves out the start, which adds nothing because the first stretch begins
        // on it.
        assertEquals(metres(first), distanceLabel(), 100f)
    }

    @Test
    fun clearEmptiesTheMap() {
        launch()
        startAt(100f, 300f)
        stretch(100f to 300f, 300f to 300f, 300f to 500f)

        click(R.id.closeFab)

        assertTrue(map().polylines.isEmpty())
        assertTrue(map().markers.isEmpty())
    }

    @Test
    fun savingWithANameStoresTheRoute() {
        launch()
        val drawn = listOf(startAt(100f, 300f)) + stretch(100f to 300f, 300f to 300f)

        val saved = saveAs("Morning loop")

        assertEquals("Morning loop", saved.name)
        assertEquals(drawn, saved.points)
    }

    @Test
    fun nonVipWithThreeSavedRoutesGetsTheUpgradeScreenInsteadOfSaving() {
        launch()
        // Stores three routes with ids 1 to 3 before drawing, each with one two-point segment.
        onWorker {
            (1L..3L).forEach {
                localData().insertRoute(Route(id = it, name = "r$it", activityType = ActivityType.Walking,
                    segments = listOf(Segment(listOf(LatLng(1.0, 1.0), LatLng(1.0, 1.001))))))
            }
        }
        startAt(100f, 300f)
        stretch(100f to 300f, 300f to 300f)

        // At three routes the save tap opens the upgrade screen instead of the name sheet.
        click(R.id.saveRouteButton)
        TestHost.idle({ shadowOf(activity).peekNextStartedActivity() != null })

        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        // Still 3, so the tap stored nothing.
        assertEquals(3, onWorker { localData().allRoutes }.size)
    }

    @Test
    fun fineTuneAppliesAccuracyAltitudeAndBearingToTheRoute() {
        launch()
        startAt(100f, 300f)
        stretch(100f to 300f, 300f to 300f)

        // In kilometres these values are metres, so the stored route holds them as typed.
        fineTune("12", "250", "90")

        val saved = saveAs("Tuned")
        assertEquals(12f, saved.accuracy, 0.001f)
        assertEquals(250f, saved.altitude, 0.001f)
        assertEquals(90f, saved.bearing, 0.001f)
    }

    @Test
    fun snappingKeepsTheFineTunedValues() {
        launch()
        startAt(100f, 300f)
        stretch(100f to 300f, 300f to 300f)
        fineTune("12", "250", "90")

        val drawn = map().polylines.single()
        click(R.id.snapFab)
        // Waits for the new polyline object that the snap puts down.
        TestHost.idle({ map().polylines.singleOrNull().let { it != null && it !== drawn } })

        // Reopening the sheet shows the values the route holds after the snap.
        click(R.id.fineTuneButton)
        val shown = listOf(R.id.accuracyLayout, R.id.altitudeLayout, R.id.bearingLayout).map {
            latestDialog().getCustomView().findViewById<TextInputLayout>(it).editText!!.text.toString()
        }
        assertEquals(listOf("12", "250", "90"), shown)
    }

    @Test
    fun fineTuneInMilesTakesFeetAndShowsThemAgain() {
        // Replaces the kilometres set before the test; commit stores the change before launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("distance_units", "miles").commit()
        launch()
        startAt(100f, 300f)
        stretch(100f to 300f, 300f to 300f)

        // In miles, accuracy and altitude are feet: 100 ft × 0.3048 = 30.48 m and 1000 ft × 0.3048
        // = 304.8 m, as checked after saving.
        fineTune("100", "1000", "90")
        click(R.id.fineTuneButton)
        // The sheet shows feet again: 1000, not the stored 304.8.
        assertEquals("1000", latestDialog().getCustomView().findViewById<TextInputLayout>(R.id.altitudeLayout).editText!!.text.toString())

        val saved = saveAs("Feet")
        assertEquals(30.48f, saved.accuracy, 0.001f)
        assertEquals(304.8f, saved.altitude, 0.001f)
    }

    @Test
    fun routeSettingsDialogKeepsItselfOpenWithAnErrorOnEmptyOrNonNumericFields() {
        launch()
        // Opens the dialog directly with a route that sets only its activity type.
        home().onRouteSettingsClicked(Route(activityType = ActivityType.Walking))
        TestHost.idle({ true })
        val dialog = latestDialog()
        val field = { id: Int -> dialog.getCustomView().findViewById<EditText>(id) }
        // One empty field and one non-numeric field; bearing keeps whatever the dialog filled in.
        field(R.id.altitudeEditText).setText("")
        field(R.id.accuracyEditText).setText("abc")

        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        val error = app.getString(R.string.route_settings_not_valid)
        assertEquals(error, field(R.id.altitudeEditText).error?.toString())
        assertEquals(error, field(R.id.accuracyEditText).error?.toString())
        // An untouched field gets no error.
        assertNull(field(R.id.bearingEditText).error)
        // The click with invalid fields leaves the dialog open.
        assertTrue(dialog.isShowing)

        field(R.id.altitudeEditText).setText("100")
        field(R.id.accuracyEditText).setText("5")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // Once both fields parse, the same click closes the dialog.
        assertFalse(dialog.isShowing)
    }
}
