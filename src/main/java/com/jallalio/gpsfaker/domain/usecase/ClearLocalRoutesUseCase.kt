package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.network.LocalDataSource

/**
 * Clears the locally stored preferences.
 * It does not require any input parameters (Unit) and always returns Unit on the right.
 */
class ClearLocalRoutesUseCase(
    private val localDataSource: LocalDataSource
) : UseCase<Unit, Either<Option, Unit>>() {

    /**
     * Only preferences are cleared; the mocked route is removed by ClearMockedRouteUseCase. Left is
     * never produced.
     */
    override suspend fun execute(parameters: Unit): Either<Option, Unit> {
        localDataSource.clearPreferences()

        return Either.Right(Unit)
    }
}
