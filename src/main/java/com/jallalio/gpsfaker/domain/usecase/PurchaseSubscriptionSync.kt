/*
 * Reconciles purchases with the server and reduces them to one active flag. An empty list instead
 * prunes stored non-subscription purchases and yields Right(false). Otherwise each purchase is
 * answered from storage or fetched by product id and token, then saved with its server state.
 * Storage is consulted before the network.
 */
package com.jallalio.gpsfaker.domain.usecase

import android.os.Bundle
import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.events.ProductCancelledEvent
import com.jallalio.gpsfaker.f.route.Option
import lib.core.billing.model.Purchase
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import lib.core.analytics.Analytics

/**
 * Checks the given purchases against the server and stores whether each one is still active.
 * Returns true if any of them is active.
 */
class PurchaseSubscriptionSync(
    private val purchasesLocalDataSource: PurchaseRepository,
    private val localDataSource: LocalDataSource,
    private val networkDataSource: NetworkDataSource,
    private val tracker: Analytics
) : UseCase<List<Purchase>, Either<Option, Boolean>>() {

    override suspend fun execute(params: List<Purchase>): Either<Option, Boolean> {

        // An empty list deletes every stored purchase whose product is not a subscription. The
        // route-clearing use case runs once per deleted purchase, so when nothing is deleted,
        // routes are not cleared.
        if (params.isEmpty()) {
            purchasesLocalDataSource
                .getAllPurchases()
                .filterNot { it.product.isSubscription }
                .forEach { purchase ->
                    purchasesLocalDataSource.delete(purchase)
                    ClearLocalRoutesUseCase(localDataSource)(Unit, ResultIgnorer)
                }
        }

        val results: List<Either<Option, Boolean>> = params.map {
            // A purchase already stored as inactive yields false without a network call. Only
            // purchases that are unknown or still stored as active reach the server.
            if (purchasesLocalDataSource.exists(it) && !purchasesLocalDataSource.isActive(
                    it
                )
            ) {
                Either.Right(false)
            } else {
                networkDataSource.getProductSubscription(it.product.id, it.purchaseToken)
                    .fold(
                        ifLeft = { error ->
                            purchasesLocalDataSource.save(it)
                            Either.Left(error)
                        },
                        ifRight = { subscription ->
                            if (subscription.active) {
                                purchasesLocalDataSource.save(it)
                            } else {
                                // Storing active = false makes the check above skip this purchase
                                // on later runs. The order id goes with the cancellation event.
                                purchasesLocalDataSource.save(it.copy(active = false))
                                val parameters = Bundle().apply {
                                    putString("orderId", subscription.orderId)
                                }
                                tracker.track(ProductCancelledEvent, parameters)
                            }
                            Either.Right(subscription.active)
                        }
                    )
            }
        }

        // Left results are dropped here. [Left(error), Right(false), Right(true)] gives
        // Right(true), and [Left(error)] alone gives Right(false).
        return if (results.any { it is Either.Right && it.b }) {
            Either.Right(true)
        } else {
            Either.Right(false)
        }
    }

    /**
     * Passed as the callback to the route-clearing use case, so its outcome is discarded.
     */
    private object ResultIgnorer : (Either<Option, Unit>) -> Unit {
        override fun invoke(result: Either<Option, Unit>) {}
    }
}
