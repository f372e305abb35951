/*
 * Exposes an order id and an active flag only this class can change.
 */
package com.jallalio.gpsfaker.data.repository.entity

import androidx.annotation.Keep

@Keep
class SubscriptionEntity {
    val orderId: String = ""
    var active: Boolean = false
        private set
}
