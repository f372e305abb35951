package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import arrow.core.right
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.network.LocalDataSource

/**
 * A failing insert throws instead of returning Left, and UseCase then never calls onResult.
 */
class SaveRouteUseCase(private val localDataSource: LocalDataSource) : UseCase<Route, Either<Option, Boolean>>() {

    /**
     * @return Either failures or if route was inserted in local data source
     */
    override suspend fun execute(params: Route): Either<Option, Boolean> {
        // Inserts the route locally; the Boolean from that insert is always
        // wrapped as Right.
        return localDataSource.insertRoute(params).right()
    }
}
