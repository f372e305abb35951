package com.jallalio.gpsfaker.f.route

import lib.core.billing.model.Purchase

/**
 * Converts a billing purchase into a GPSFakerPurchase.
 */
fun Purchase.toGPSFaker(): GPSFakerPurchase {
    // An unrecognised product id becomes VipProduct.Vip through fromId.
    return GPSFakerPurchase(
        product = VipProduct.fromId(product.id),
        purchaseToken = purchaseToken,
        timestamp = timestamp,
        isActive = isActive
    )
}
