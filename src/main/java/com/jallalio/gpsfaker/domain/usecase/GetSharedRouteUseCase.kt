/*
 * Fetches a route shared under the given string from NetworkDataSource and returns that Either as
 * it is, with Option on the left.
 */
package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.network.NetworkDataSource

class GetSharedRouteUseCase(
    private val networkDataSource: NetworkDataSource
) : UseCase<String, Either<Option, Route>>() {

    override suspend fun execute(parameters: String): Either<Option, Route> {
        return networkDataSource.getSharedRoute(parameters)
    }
}
