package app.billing.model

import billing.core.data.model.Product

/**
 * price is the store's price text, already formatted with its currency.
 */
class ProductPrice(val product: Product, val price: String) {
    /**
     * Returns price unchanged, so any currency formatting must already be in it.
     */
    fun formattedPrice(): String = price
}
