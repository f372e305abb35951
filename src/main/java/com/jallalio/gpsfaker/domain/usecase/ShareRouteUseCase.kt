package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import arrow.core.right
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.network.NetworkDataSource

class ShareRouteUseCase(private val networkDataSource: NetworkDataSource) : UseCase<Route, Either<Option, String>>() {
    /**
     * An exception from saveSharedRoute propagates, and onResult is then not called.
     */
    override suspend fun execute(params: Route): Either<Option, String> {
        // The string from saveSharedRoute is wrapped as Right; this use case never yields a Left
        // itself.
        return networkDataSource.saveSharedRoute(params).right()
    }
}
