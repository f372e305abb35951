package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.distanceTo

/**
 * Returns the points at which each further distance interval (in meters) is reached.
 * Each point is represented as a pair of the interval number and its LatLng coordinate.
 */
class SplitRouteByDistanceUseCase(
    private val distanceInterval: Int,
) : UseCase<Route, Either<Unit, List<Pair<Int, LatLng>>>>() {

    /**
     * distanceInterval must be non-zero, or the division below throws. With interval 100 and
     * running totals 0, 60, 130, 250, the result is (1, third point) and (2, fourth point).
     */
    override suspend fun execute(route: Route): Either<Unit, List<Pair<Int, LatLng>>> {
        var queue = mutableListOf<LatLng>()
        val splitPoints = mutableListOf<Pair<Int, LatLng>>()
        var totalDistance = 0
        var lastDistanceTag = 0
        for (latLng in route.points) {
            if (queue.isNotEmpty()) {
                val previousPoint = queue[queue.lastIndex]
                totalDistance += previousPoint.distanceTo(latLng)
            }
            // Integer division. A jump across several intervals adds only the highest tag, so tags
            // can be skipped. The first point never splits.
            val distanceTag = totalDistance / distanceInterval
            if (distanceTag > lastDistanceTag) {
                splitPoints.add(Pair(distanceTag, latLng))
                lastDistanceTag = distanceTag
            }
            queue.add(latLng)
        }

        return Either.Right(splitPoints)
    }
}
