package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.gpsfaker.network.LocalDataSource

/**
 * Clears the locally stored mocked route.
 * It does not require any input parameters (Unit) and always returns Unit on the right.
 */
class ClearMockedRouteUseCase(
    private val localDataSource: LocalDataSource
) : UseCase<Unit, Either<Unit, Unit>>() {

    /**
     * Only the mocked route is cleared; ClearLocalRoutesUseCase clears preferences. Never returns
     * Left.
     */
    override suspend fun execute(parameters: Unit): Either<Unit, Unit> {
        // An exception thrown here propagates, and UseCase then never calls onResult.
        localDataSource.clearMockedRoute()
        return Either.Right(Unit)
    }
}
