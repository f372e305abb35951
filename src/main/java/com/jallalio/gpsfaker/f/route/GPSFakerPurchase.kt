/*
 * Holds a purchase's product, private token, time and whether it is active.
 */
package com.jallalio.gpsfaker.f.route

data class GPSFakerPurchase(
    val product: VipProduct,
    private val purchaseToken: String,
    val timestamp: Long,
    val isActive: Boolean
)
