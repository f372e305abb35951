/*
 * Drives Google Play in-app billing for a fixed list of product ids and records finished purchases
 * in a local repository. startConnection registers a BillingListener and connects, and the setup
 * result is sent to every listener and kept in the connected flag. launchPurchase looks up the
 * product's SkuDetails and opens the billing flow, whose outcome arrives in the client's
 * PurchasesUpdatedListener. Each bought item is then acknowledged or consumed and saved through
 * SavePurchaseUseCase, and listeners are told onPurchaseSuccess only after the save. The history
 * and price queries pass mapped results straight to the caller's lambdas and say nothing on
 * failure.
 */
package app.billing.store

import android.app.Activity
import android.content.Context
import billing.core.data.model.Product
import app.billing.model.ProductPrice
import lib.core.billing.model.Purchase
import app.billing.usecase.SavePurchaseUseCase
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.jallalio.billing.persistence.PurchaseRepository
import com.android.billingclient.api.Purchase as BillingPurchase

class BillingManager(
        context: Context,
        productsId: List<String>,
        private val purchasesLocalDataSource: PurchaseRepository
) {

    /**
     * Every callback has an empty default body, so an implementer overrides only the ones it
     * needs.
     */
    interface BillingListener {
        fun onSetupError() {}
        fun onSetupSuccess() {}
        fun onPurchaseError() {}
        fun onPurchaseSuccess() {}
    }

    /**
     * Listeners are only ever added, never removed, so the same listener added twice gets each
     * callback twice.
     */
    private val listeners = mutableListOf<BillingListener>()
    /**
     * True between a successful setup and a disconnect; setListener reads it to tell late
     * listeners at once.
     */
    private var connected = false

    /**
     * Both parameter sets carry the full productsId list and differ only in type, which picks the
     * in-app or subscription catalog for lookups.
     */
    private val inAppParams = SkuDetailsParams.newBuilder().apply {
        setSkusList(productsId)
        setType("inapp")
    }.build()
    private val subsParams = SkuDetailsParams.newBuilder().apply {
        setSkusList(productsId)
        setType("subs")
    }.build()

    /**
     * Built on first use, so a query made before startConnection still creates the client, but
     * that client is not yet connected.
     */
    private val billingClient by lazy {
        BillingClient.newBuilder(context).apply {
            // A success result with a null list falls to the else branch: code 0 is not 1, so
            // listeners get onPurchaseError. A success with purchases sends each one through
            // acknowledgeOrConsume, which reports the outcome later.
            setListener(PurchasesUpdatedListener { billingResult, purchases ->
                if (billingResult.success() && purchases != null) {
                    purchases.forEach {
                        acknowledgeOrConsume(it)
                    }
                } else if (billingResult.responseCode != 1) {// 1 means that user canceled the purchase
                    // Iterating a copy lets a listener call setListener during the callback
                    // without a concurrent modification error.
                    listeners.toList().forEach { it.onPurchaseError() }
                }
            })
            enablePendingPurchases()
        }.build()
    }

    /**
     * The listener is added before connecting, so it is already in the list when the setup result
     * is sent.
     */
    fun startConnection(listener: BillingListener) {
        setListener(listener)
        billingClient.startConnection(BillingStateAdapter())
    }

    /**
     * Adds a listener; the others are kept. A listener added after the connection is set up is
     * told onSetupSuccess at once.
     */
    fun setListener(listener: BillingListener) {
        listeners.add(listener)
        if (connected) listener.onSetupSuccess()
    }

    fun launchPurchase(activity: Activity, product: Product) {
        val params = if (product.isSubscription) subsParams else inAppParams
        billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(result: BillingResult, details: MutableList<SkuDetails>) {
                if (result.success()) {
                    // If the lookup fails or the product's sku is absent, nothing happens and no
                    // listener is told.
                    details
                            .firstOrNull { it.sku == product.sku }
                            ?.let {
                                val purchaseParams = BillingFlowParams.newBuilder().apply {
                                    setSkuDetails(it)
                                }.build()
                                // The purchase outcome comes back through the
                                // PurchasesUpdatedListener set on the client, not through this
                                // callback.
                                billingClient.launchBillingFlow(activity, purchaseParams)
                            }
                }
            }
        })
    }

    /**
     * Asks for in-app purchase history; on a failed result the lambda is never called.
     */
    fun queryInappPurchases(lambda: (List<Purchase>) -> Unit) {
        billingClient.queryPurchaseHistoryAsync("inapp", object : PurchaseHistoryResponseListener {
            override fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>) {
                if (billingResult.success()) {
                    purchaseHistoryRecordList
                            .map { it.toPurchaseRecord() }
                            .also { lambda(it) }
                }
            }
        })
    }

    /**
     * Always searches the in-app catalog, so a subscription sku finds no match and the lambda is
     * not called.
     */
    fun queryProductPrice(product: Product, lambda: (ProductPrice) -> Unit){
        billingClient.querySkuDetailsAsync(inAppParams, ProductPriceFetcher(product, lambda))
    }

    fun querySubPurchases(lambda: (List<Purchase>) -> Unit) {
        billingClient.queryPurchaseHistoryAsync("subs", object : PurchaseHistoryResponseListener {
            override fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>) {
                if (billingResult.success()) {
                    purchaseHistoryRecordList
                            .map { it.toPurchaseRecord() }
                            .also { lambda(it) }
                }
            }
        })
    }

    private class ProductPriceFetcher(private val product: Product, private val onResult: (ProductPrice) -> Unit): SkuDetailsResponseListener{
        override fun onSkuDetailsResponse(result: BillingResult, details: MutableList<SkuDetails>) {
            if (result.success()) {
                details.firstOrNull { it.sku == product.sku }
                        ?.let {
                            onResult(ProductPrice(product, it.price))
                        }
            }
        }

    }

    private inner class BillingStateAdapter : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // The flag is set before notifying, so a listener that calls setListener inside
            // onSetupSuccess is told at once by setListener and is not in the copy being iterated,
            // so it hears the result just once.
            connected = billingResult.success()
            listeners.toList().forEach { listener ->
                if (billingResult.success()) {
                    listener.onSetupSuccess()
                } else {
                    listener.onSetupError()
                }
            }
        }

        override fun onBillingServiceDisconnected() {
            // Nothing here reconnects; listeners are only told onSetupError.
            connected = false
            listeners.toList().forEach { listener ->
                listener.onSetupError()
            }
        }
    }

    /**
     * Handles the outcome of both acknowledging and consuming; a failure in either reaches
     * listeners as onPurchaseError, and nothing is saved.
     */
    private fun onAcknowledgeResult(billingResult: BillingResult, purchase: BillingPurchase) {
        if (billingResult.success()) {
            // Listeners are told once the purchase is stored, so a reload lists it
            SavePurchaseUseCase(purchasesLocalDataSource)(purchase.toPurchase()) {
                listeners.toList().forEach { it.onPurchaseSuccess() }
            }
        } else {
            listeners.toList().forEach { it.onPurchaseError() }
        }
    }

    private fun acknowledgeOrConsume(purchase: BillingPurchase) {
        // Only purchases in state 1 are handled; a purchase in any other state is dropped without
        // saving it or telling listeners.
        if (purchase.purchaseState == 1) {
            // Check for consumable
            if (purchase.sku == "faker_vip_plus") {
                // Only the sku faker_vip_plus is acknowledged and so stays owned; every other sku
                // is consumed, which lets it be bought again.
                val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().apply {
                    setPurchaseToken(purchase.purchaseToken)
                }.build()
                // Acknowledge non-consumable purchases
                billingClient.acknowledgePurchase(acknowledgeParams) {
                    onAcknowledgeResult(it, purchase)
                }
            } else {
                val consumeParams = ConsumeParams.newBuilder().apply {
                    setPurchaseToken(purchase.purchaseToken)
                }.build()
                // Consume all other purchases
                billingClient.consumeAsync(consumeParams) { it, _ ->
                    onAcknowledgeResult(it, purchase)
                }
            }
        }
    }

    /**
     * Both mappers keep only the sku, purchase token and purchase time.
     */
    private fun BillingPurchase.toPurchase() = Purchase(
            Product(sku),
            purchaseToken,
            purchaseTime
    )

    private fun PurchaseHistoryRecord.toPurchaseRecord() = Purchase(
            Product(sku),
            purchaseToken,
            purchaseTime
    )
}
