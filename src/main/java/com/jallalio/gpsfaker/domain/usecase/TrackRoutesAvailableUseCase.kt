/*
 * Decides whether the user may save another route and sends that decision with the stored route
 * count to analytics. Paying users always may save.
 */
package com.jallalio.gpsfaker.domain.usecase

import android.os.Bundle
import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.events.SaveRouteAvailableEvent
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.network.LocalDataSource
import lib.core.analytics.Analytics

class TrackRoutesAvailableUseCase(
    private val localDataSource: LocalDataSource,
    private val purchasesDataSource: PurchaseRepository,
    private val tracker: Analytics
) : UseCase<Unit, Either<Option, Boolean>>() {

    override suspend fun execute(parameters: Unit): Either<Option, Boolean> {
        val routesNumber = localDataSource.allRoutes.size
        // A user with no active purchase is allowed while at most two routes are stored. For
        // example, 2 stored routes gives true and 3 gives false.
        val available = purchasesDataSource.hasActivePurchase(
            VipProduct.Vip
        ) ||
            purchasesDataSource.hasActivePurchase(
                VipProduct.VipPlus
            ) ||
            routesNumber <= 2

        // The event is sent on every call, so paying users are tracked too.
        val analyticsArgs = Bundle()
        analyticsArgs.putBoolean("available", available)
        analyticsArgs.putInt("number", routesNumber)
        tracker.track(SaveRouteAvailableEvent, analyticsArgs)
        return Either.Right(available)
    }
}
