package com.jallalio.gpsfaker.domain.usecase

import android.content.ContentResolver
import android.net.Uri
import app.usecase.UseCase
import arrow.core.Either
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jallalio.gpsfaker.events.ImportGpxEvent
import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import com.jallalio.gpsfaker.f.route.sumTotalDistance
import lib.core.analytics.Analytics
import io.ticofab.androidgpxparser.parser.GPXParser
import java.io.File

/**
 * Parses the input GPX file of one or many segments into a route, with no limitation of points.
 */
class ImportGpxUseCase(
    private val contentResolver: ContentResolver,
    private val tracker: Analytics,
) : UseCase<Uri, Either<Unit, Route>>() {

    /**
     * The import event is tracked before parsing, so it is recorded even when the import fails.
     */
    override suspend fun execute(fileUri: Uri): Either<Unit, Route> {
        tracker.track(ImportGpxEvent)

        try {
            // Open the input stream using the file path
            val inputStream = if (fileUri.scheme == "file") {
                // A file URI is read straight from its path; any other scheme goes through the
                // ContentResolver. A failure to open here is caught below and returns Left.
                val filePath = fileUri.path
                val file = File(filePath)
                file.inputStream()
            } else {
                contentResolver.openInputStream(fileUri)
            }
            // Parse the input stream into a Gpx
            val gpx = GPXParser().parse(inputStream)

            // A null parse result returns Left without recording anything in Crashlytics.
            if (gpx == null) {
                return Either.Left(Unit)
            }

            val tracks = gpx.tracks
            // When tracks is null or empty, segments come from gpx.routes instead; the two sources
            // are never mixed. Each inner list of points becomes its own Segment.
            val routeSegments = if (tracks !== null && tracks.isNotEmpty()) {
                tracks.flatMap { track ->
                    val segmentPoints = track.trackSegments.map { trackSegment ->
                        trackSegment.trackPoints.map { point ->
                            LatLng(point.latitude, point.longitude)
                        }
                    }
                    segmentPoints.map {
                        Segment(it)
                    }
                }
            } else {
                val routes = gpx.routes
                if (routes !== null) {
                    routes.map { route ->
                        val points = route.routePoints.map { point ->
                            LatLng(point.latitude, point.longitude)
                        }
                        Segment(points)
                    }
                } else {
                    emptyList()
                }
            }

            // Left when neither source yields any segment. Segments with no points are kept.
            if (routeSegments.isNullOrEmpty()) {
                return Either.Left(Unit)
            }

            // The distance is summed over all segments. Every imported route is typed as Walking.
            val distance = routeSegments.sumTotalDistance()
            return Either.Right(
                Route(
                    segments = routeSegments,
                    distance = distance,
                    activityType = ActivityType.Walking,
                ),
            )
        } catch (exception: Exception) {
            // Any exception from opening or parsing is recorded and turned into Left(Unit), so
            // callers never see it.
            FirebaseCrashlytics.getInstance().recordException(exception)
            return Either.Left(Unit)
        }
    }
}
