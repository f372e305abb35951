package lib.core.billing.model

import billing.core.data.model.Product

/**
 * purchaseToken and isActive are other names of token and active.
 */
data class Purchase(
    val product: Product,
    val token: String,
    val timestamp: Long,
    val active: Boolean = true
) {
    /**
     * These are not constructor properties, so equals, hashCode and copy ignore them.
     */
    val purchaseToken: String
        get() = token

    val isActive: Boolean
        get() = active
}
