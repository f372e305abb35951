package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.gpsfaker.network.LocalDataSource

/**
 * Clears the locally stored routes.
 * It does not require any input parameters (Unit) and always returns Unit on the right.
 */
class ResetLocalDataUseCase(
    private val localDataSource: LocalDataSource
) : UseCase<Unit, Either<Unit, Unit>>() {

    /**
     * Only routes are cleared; preferences are cleared by ClearLocalRoutesUseCase. Never returns
     * Left.
     */
    override suspend fun execute(parameters: Unit): Either<Unit, Unit> {
        localDataSource.clearRoutes()
        return Either.Right(Unit)
    }
}
