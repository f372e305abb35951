/*
 * Reconciles subscription purchases with the server by purchase token alone and reduces them to
 * one active flag. Each purchase is answered from storage if it is recorded as inactive. Otherwise
 * it is fetched and saved with its server state through the save lambda.
 */
package com.jallalio.gpsfaker.domain.usecase

import android.os.Bundle
import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.events.SubscriptionCancelledEvent
import com.jallalio.gpsfaker.data.repository.entity.SubscriptionEntity
import com.jallalio.gpsfaker.f.route.Option
import lib.core.billing.model.Purchase
import com.jallalio.gpsfaker.network.NetworkDataSource
import lib.core.analytics.Analytics

/**
 * Checks the given subscriptions against the server and stores whether each one is still active.
 * Returns true if any of them is active.
 */
class SubscriptionSync(
    private val localDataSource: PurchaseRepository,
    private val networkDataSource: NetworkDataSource,
    private val tracker: Analytics
) : UseCase<List<Purchase>, Either<Option, Boolean>>() {

    override suspend fun execute(params: List<Purchase>): Either<Option, Boolean> {
        // An active subscription saves the purchase unchanged. Otherwise a copy with active =
        // false is stored and the cancellation is tracked with its order id.
        val save: (Purchase, SubscriptionEntity) -> Unit =
            { fPurchase, subscription ->
                if (subscription.active) {
                    localDataSource.save(fPurchase)
                } else {
                    localDataSource.save(fPurchase.copy(active = false))

                    val parameters = Bundle().apply {
                        putString("orderId", subscription.orderId)
                    }
                    tracker.track(SubscriptionCancelledEvent, parameters)
                }
            }

        return params.map {
            // A stored inactive purchase returns false without contacting the server.
            if (localDataSource.exists(it) && !localDataSource.isActive(it)) {
                Either.Right(false)
            } else {
                networkDataSource.getSubscription(it.purchaseToken)
                    .fold(
                        ifLeft = { error ->
                            localDataSource.save(it)
                            Either.Left(error)
                        },
                        ifRight = { subscription ->
                            save(it, subscription)
                            Either.Right(subscription.active)
                        }
                    )
            }
        }.firstOrNull { it is Either.Right && it.b } ?: Either.Right(false)
    }
}
