/*
 * Loads stored purchases for the purchases screen and opens the store's subscription page for one
 * of them. loadPurchases runs the use case on the repository. Through result.map, it shows an
 * empty state when no purchases come back, or otherwise the list converted with toGPSFaker.
 */
package com.jallalio.gpsfaker.ui.purchase.presenter

import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.f.route.GPSFakerPurchase
import com.jallalio.gpsfaker.f.route.toGPSFaker
import com.jallalio.gpsfaker.ui.purchase.list.PurchasesView
import app.billing.usecase.GetPurchasesUseCase

class PurchasesPresenter(private val view: PurchasesView, private val purchasesLocalDataSource: PurchaseRepository) {

    fun openSubscriptionManagement(purchase: GPSFakerPurchase) {
        // The link carries the purchase's product sku and a fixed package name, so the page opened
        // is tied to that product.
        view.openUrl("https://play.google.com/store/account/subscriptions?sku=${purchase.product.sku}&package=com.jallalio.gpsfaker")
    }

    fun loadPurchases() {
        GetPurchasesUseCase(purchasesLocalDataSource).invoke(Unit) { result ->
            result.map { purchases ->

                if (purchases.isEmpty()) {
                    view.showEmptyState()
                } else {
                    view.showPurchases(purchases.map {
                        it.toGPSFaker()
                    })
                }
            }
        }
    }
}
