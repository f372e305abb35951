package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import arrow.core.right
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.network.LocalDataSource

/**
 * MockingState calls this when a run starts and ignores the result.
 */
class SaveMockedRouteUseCase(private val localDataSource: LocalDataSource) : UseCase<Route, Either<Option, Boolean>>() {
    override suspend fun execute(params: Route): Either<Option, Boolean> {
        // Whatever the local insert returns is wrapped as Right, so this never yields a Left.
        return localDataSource.saveMockedRoute(params).right()
    }
}
