package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.network.LocalDataSource

/**
 * Returns a list of Route domain objects.
 * It does not require any input parameters (Unit).
 * It always returns the locally stored routes on the right.
 */
class GetAllRoutesUseCase(
    private val localDataSource: LocalDataSource
) : UseCase<Unit, Either<Unit, List<Route>>>() {

    override suspend fun execute(parameters: Unit): Either<Unit, List<Route>> {
        // Never returns Left; whatever the store holds, including no routes, comes back on the
        // right.
        return Either.Right(localDataSource.allRoutes)
    }
}
