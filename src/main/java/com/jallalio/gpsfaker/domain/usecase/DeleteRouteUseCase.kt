package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource

class DeleteRouteUseCase(private val networkDataSource: NetworkDataSource, private val localDataSource: LocalDataSource, private val purchasesLocalDataSource: PurchaseRepository) : UseCase<Route, Either<Unit, Unit>>() {
    override suspend fun execute(params: Route): Either<Unit, Unit> {

        // The network deletion runs inside map, so it happens only when the Vip check yields a
        // Right; the local deletion below runs either way.
        IsPurchasedUseCase(purchasesLocalDataSource)(VipProduct.Vip) {
            // This callback runs later on the main thread, so execute does not wait for the
            // network deletion and may return before it starts.
            it.map {
                networkDataSource.deleteRoute(params)
            }
        }

        // Does not wait for the purchase check above.
        localDataSource.deleteRoute(params)

        // Always Right, whatever the purchase check or the local deletion produced.
        return Either.Right(Unit)
    }
}
