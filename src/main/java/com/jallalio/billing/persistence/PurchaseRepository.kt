/*
 * Translates between the app's Purchase model and stored PurchaseEntity rows, with every query
 * going through the DAO of the shared PurchaseDatabase. The active flag is stored as the integer 1
 * or 0 and becomes a Boolean again on read.
 */
package com.jallalio.billing.persistence

import android.content.Context
import com.jallalio.billing.persistence.entity.PurchaseEntity
import billing.core.data.model.Product
import lib.core.billing.model.Purchase

class PurchaseRepository(context: Context) {

    private val database: PurchaseDatabase = PurchaseDatabase.getDatabase(context)

    /**
     * Only the stored value 1 reads as active; 0 or any other number gives false.
     */
    private fun toPurchase(purchase: PurchaseEntity) =
            Purchase(purchase.product, purchase.token, purchase.timestamp, purchase.active == 1)

    fun getAllPurchases(): List<Purchase> {
        val dao = database.purchaseDao()
        return dao.all.map(::toPurchase)
    }

    /**
     * A token with no stored row gives false, just as an inactive row does.
     */
    fun isActive(purchase: Purchase): Boolean {
        return database.purchaseDao()
                .getByToken(purchase.token)
                ?.let(::toPurchase)
                ?.active ?: false
    }

    /**
     * True if at least one row for the product id is active; a product with no rows gives false.
     */
    fun hasActivePurchase(product: Product): Boolean {
        return database.purchaseDao().getByProduct(product.productId)
                .map(::toPurchase)
                .any { it.active }
    }

    fun exists(purchase: Purchase): Boolean
            = database.purchaseDao().getByToken(purchase.token) != null

    fun delete(purchase: Purchase) {
        database.purchaseDao().delete(purchase.token)
    }

    /**
     * The result is always true and does not report whether the insert changed anything.
     */
    fun save(purchase: Purchase): Boolean {
        val dao = database.purchaseDao()
        PurchaseEntity(
                purchase.product,
                purchase.token,
                purchase.timestamp,
                if (purchase.active) 1 else 0
        ).let(dao::insert)

        return true
    }
}
