/*
 * Decides whether the snap feature is available and sends that decision to analytics before
 * returning it. It is available when a Vip or VipPlus purchase is active or when the stored snap
 * count is above zero.
 */
package com.jallalio.gpsfaker.domain.usecase

import android.os.Bundle
import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.events.SnapAvailableEvent
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.network.LocalDataSource
import lib.core.analytics.Analytics

class TrackLocalRouteCountUseCase(
    private val localDataSource: LocalDataSource,
    private val purchasesDataSource: PurchaseRepository,
    private val tracker: Analytics
) : UseCase<Unit, Either<Option, Boolean>>() {

    override suspend fun execute(parameters: Unit): Either<Option, Boolean> {
        // Snap is available to paying users or while snaps remain
        val snapAvailable = localDataSource.getSnapAvailable()
        // The snap count is read before this check, so it is tracked even when a purchase
        // short-circuits the condition.
        val available = purchasesDataSource.hasActivePurchase(
            VipProduct.Vip
        ) ||
            purchasesDataSource.hasActivePurchase(
                VipProduct.VipPlus
            ) ||
            snapAvailable > 0

        // An event goes out on every call, whatever the outcome, with the count as "number".
        val analyticsArgs = Bundle()
        analyticsArgs.putBoolean("available", available)
        analyticsArgs.putInt("number", snapAvailable)
        tracker.track(SnapAvailableEvent, analyticsArgs)
        return Either.Right(available)
    }
}
