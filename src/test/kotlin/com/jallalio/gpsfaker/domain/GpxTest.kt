/*
 * Checks GPX import and export end to end under Robolectric. Text is written to a file in the
 * app's files directory, turned into a file Uri and passed to ImportGpxUseCase, whose Either
 * result is either Left(Unit) or a Route whose segments and distance are compared. The export test
 * writes a route with GpxExporter, then reads the written file back through the same import path.
 * It also inspects the chooser intent the export starts.
 */
package com.jallalio.gpsfaker.domain

import android.app.Activity
import android.content.Intent
import android.net.Uri
import arrow.core.Either
import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.KoinCleanup
import com.jallalio.gpsfaker.domain.usecase.ImportGpxUseCase
import com.jallalio.gpsfaker.export.GpxExporter
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import kotlinx.coroutines.runBlocking
import lib.core.analytics.Analytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GpxTest : KoinCleanup() {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a fresh use case and blocks on its suspend execute, so the tests stay
     * sequential. A failed import, a missing file included, is expected to come back as Left
     * rather than throw.
     */
    private fun import(file: File): Either<Unit, Route> =
            runBlocking { ImportGpxUseCase(context.contentResolver, Analytics()).execute(Uri.fromFile(file)) }

    /**
     * Every text import overwrites the same in.gpx file, so only the content written last is read.
     */
    private fun import(text: String) = import(File(context.filesDir, "in.gpx").apply { writeText(text) })

    private fun gpx(body: String) = """<?xml version="1.0" encoding="UTF-8"?>
        <gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">$body</gpx>"""

    @Test
    fun trackSegmentsBecomeSegmentsWithTheDistanceSummed() {
        val route = import(gpx("""<trk><name>t</name>
            <trkseg><trkpt lat="0.0" lon="0.0"><ele>3</ele></trkpt><trkpt lat="0.0" lon="0.01"></trkpt></trkseg>
            <trkseg><trkpt lat="0.0" lon="0.02"/><trkpt lat="0.0" lon="0.03"/></trkseg></trk>""")) as Either.Right
        assertEquals(listOf(Segment(listOf(LatLng(0.0, 0.0), LatLng(0.0, 0.01))), Segment(listOf(LatLng(0.0, 0.02), LatLng(0.0, 0.03)))),
                route.value.segments)
        // 3340 m equals three 0.01° hops of about 1113 m along the equator. So the gap from the
        // end of the first track segment to the start of the second is counted as well as the two
        // segments.
        assertEquals(3340, route.value.distance)
    }

    @Test
    fun withoutTracksTheRouteIsUsed() {
        // A route (rte) in a file with no track is read as a single segment of its points in
        // order.
        val route = import(gpx("""<rte><name>r</name><rtept lat="1.0" lon="2.0"/><rtept lat="1.5" lon="-2.5"/></rte>""")) as Either.Right
        assertEquals(listOf(Segment(listOf(LatLng(1.0, 2.0), LatLng(1.5, -2.5)))), route.value.segments)
    }

    @Test
    fun aFileThatIsNotGpxGivesLeft() {
        assertEquals(Either.Left(Unit), import("name,lat,lon\nhome,1.0,2.0\n"))
        assertEquals(Either.Left(Unit), import("<html><body>no gpx</body></html>"))
        assertEquals(Either.Left(Unit), import(File(context.filesDir, "missing.gpx")))
    }

    @Test
    fun exportedRouteImportsBackAndItsNameIsEscaped() {
        val points = listOf(LatLng(48.1, 11.5), LatLng(48.2, 11.6), LatLng(48.25, 11.4))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        GpxExporter.exportRoute(activity, "Tom & <Jerry>", points)
        // The file is named after the raw route name, special characters included, while the XML
        // name element holds the escaped form.
        val file = File(context.filesDir, "Tom & <Jerry>.gpx")
        assertTrue(file.readText().contains("<name>Tom &amp; &lt;Jerry&gt;</name>"))
        assertEquals(listOf(Segment(points)), (import(file) as Either.Right).value.segments)
        // The export starts a chooser wrapping a send intent whose stream is a content Uri under
        // the app's provider authority.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/gpx+xml", send.type)
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://com.jallalio.gpsfaker.provider/"))
    }
}
