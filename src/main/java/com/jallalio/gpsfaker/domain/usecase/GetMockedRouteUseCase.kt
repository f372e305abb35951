package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.network.LocalDataSource

/**
 * Returns the stored mocked (running) route.
 * It does not require any input parameters (Unit).
 * It returns Unit on the left when there is no such route.
 */
class GetMockedRouteUseCase(
    private val localDataSource: LocalDataSource
) : UseCase<Unit, Either<Unit, Route>>() {

    /**
     * Left(Unit) only when no mocked route is stored; there is no other failure path.
     */
    override suspend fun execute(parameters: Unit): Either<Unit, Route> {
        // mockedRoute is read once, so the value tested is the value returned.
        return localDataSource.mockedRoute?.let {
            Either.Right(it)
        } ?: Either.Left(Unit)
    }
}
