package com.jallalio.gpsfaker.domain.usecase

import android.os.Bundle
import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.gpsfaker.events.SaveRouteEvent
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.network.LocalDataSource
import lib.core.analytics.Analytics

/**
 * Tracks a save event and returns false when the route is not stored locally;
 * otherwise returns whether it equals the stored route with the same id.
 */
class IsRouteSavedUseCase(
    private val localDataSource: LocalDataSource,
    private val tracker: Analytics? = null,
    private val routeName: String = "",
) : UseCase<Route, Either<Unit, Boolean>>() {

    /**
     * Both branches return Right, so this use case never yields Left.
     */
    override suspend fun execute(parameters: Route): Either<Unit, Boolean> {
        // Only a route that is not stored locally is tracked, with routeName, distance and
        // point count. When tracker is null nothing is sent, but false is still returned.
        return if (!localDataSource.isRouteSaved(parameters)) {
            // routeName is sent even when left at its default.
            val analyticsArgs = Bundle()
            analyticsArgs.putString("name", routeName)
            analyticsArgs.putInt("distance", parameters.distance)
            analyticsArgs.putInt("points", parameters.points.size)
            // RouteMapState.setupControls builds this use case without a tracker, so nothing is
            // tracked from there.
            tracker?.track(SaveRouteEvent, analyticsArgs)
            Either.Right(false)
        } else {
            // True only when the stored route with the same id equals the given one.
            Either.Right(parameters == localDataSource.getRouteById(parameters.id))
        }
    }
}
