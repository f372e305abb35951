/*
 * Declares the screen-level actions an upgrade flow can trigger, from mocking a route to
 * permission requests and upgrading.
 */
package com.jallalio.gpsfaker.ui.map

import com.jallalio.gpsfaker.f.route.Route
import billing.core.data.model.Product

interface UpgradeView {
    fun stopMock()
    fun showMap()
    fun openDrawer()
    fun requestLocationPermission()
    fun upgrade(product: Product? = null)
    fun startMock(route: Route, isRandom: Boolean)
    fun openRoute(route: Route)
}
