/*
 * Callbacks for rendering purchases or an empty state, and opening links.
 */
package com.jallalio.gpsfaker.ui.purchase.list

import com.jallalio.gpsfaker.f.route.GPSFakerPurchase

interface PurchasesView {
    fun showPurchases(purchases: List<GPSFakerPurchase>)
    fun showEmptyState()
    fun openUrl(url: String)
}
