/*
 * Snaps a route's not-yet-snapped points to roads through the network source, sending them in
 * chunks, and returns the route rebuilt from its snapped segments. Each chunk's reply becomes one
 * snapped segment, and the per-chunk results are folded into a single Either. On success, one snap
 * credit is taken from the local source and a success event is tracked. On failure, an error event
 * is tracked and the Left is returned.
 */
package com.jallalio.gpsfaker.domain.usecase

import android.os.Bundle
import lib.core.analytics.Analytics
import app.usecase.UseCase
import arrow.core.Either
import arrow.core.right
import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.events.SnapErrorEvent
import com.jallalio.gpsfaker.events.SnapSuccessEvent
import com.jallalio.gpsfaker.data.repository.entity.SnapRequestEntity
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import com.jallalio.gpsfaker.f.route.compress
import com.jallalio.gpsfaker.f.route.sumTotalDistance
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource

class SnapRouteToRoadsUseCase(
    private val localDataSource: LocalDataSource,
    private val networkDataSource: NetworkDataSource,
    private val tracker: Analytics
) : UseCase<Route, Either<Option, Route>>() {
    override suspend fun execute(params: Route): Either<Option, Route> {
        val unsnappedPoints = params.segments.filter { segment -> !segment.isSnapped }
        // At most 100 points are sent in each snap request
        val pointsChunks = unsnappedPoints.compress().chunked(100)

        // Every chunk is requested even when an earlier one has failed, because map does not stop
        // at a Left.
        val snappedPointsResults = pointsChunks.map { points ->
            when (val result = networkDataSource.submitSnapRequest(SnapRequestEntity(points))) {
                is Either.Right -> {
                    // Each chunk's reply becomes exactly one segment, so 250 points give three new
                    // snapped segments.
                    val snappedSegment = Segment(result.value.getPoints(), isSnapped = true)
                    Either.Right(listOf(snappedSegment))
                }
                is Either.Left -> Either.Left(result.value)
            }
        }

        // Without this guard, reduce would throw on an empty list; with no chunks, the route comes
        // back unchanged.
        if (snappedPointsResults.isEmpty()) {
            return params.right()
        }

        // If any chunk failed, the last Left wins. For example, [Right(a), Left(x), Right(b)]
        // reduces to Left(x), and [Left(x), Left(y)] reduces to Left(y).
        val snappedPointsResult = snappedPointsResults.reduce { r1, r2 ->

            if (r2 is Either.Right && r1 is Either.Right) {
                Either.Right(r1.value + r2.value)
            } else if (r2 is Either.Right) {
                r1
            } else {
                r2
            }
        }

        return when (snappedPointsResult) {
            is Either.Right -> {
                // Runs once per successful call, however many chunks were sent.
                localDataSource.decrementSnapAvailable()
                tracker.track(SnapSuccessEvent, buildAnalyticsBundle(params.distance, pointsChunks))

                // Previously snapped segments come before the newly snapped ones, so their order
                // relative to unsnapped segments is not kept.
                val snappedSegments = params.segments.filter { segment -> segment.isSnapped }

                /**
                 * Add the just snapped points
                 */
                val allSegments = snappedSegments + snappedPointsResult.value
                /**
                 * Sum all distances of the route
                 */
                val distance = snappedSegments.sumTotalDistance() + snappedPointsResult.value.sumTotalDistance()
                // Distance is recomputed from the segments; params.distance only feeds analytics. The
                // route keeps its other values (accuracy, altitude, bearing).
                val newRoute = params.copy(segments = allSegments, distance = distance)
                Either.Right(newRoute)
            }
            is Either.Left -> {
                tracker.track(SnapErrorEvent, buildAnalyticsBundle(params.distance, pointsChunks))
                Either.Left(snappedPointsResult.value)
            }
        }
    }

    /**
     * Create a [Bundle] to be sent to analytics engine with required information about the call
     */
    private fun buildAnalyticsBundle(
        distance: Int,
        pointsChunks: List<List<LatLng>>
    ) = Bundle().apply {
        putInt("requests", pointsChunks.size)
        putInt("distance", distance)
        // Counts the points actually sent, after compress, not the route's original point count.
        putInt("points", pointsChunks.flatten().size)
    }
}
