package com.jallalio.gpsfaker.ui.map

import com.jallalio.gpsfaker.f.route.Route
import billing.core.data.model.Product

interface UpgradeView {
    fun showStart()
    fun showEmpty()
    fun dismiss()
    fun goBack()
    /**
     * Can be called without an argument, passing null.
     */
    fun upgrade(upgrade: Product? = null)
    fun showRoute(route: Route, zoom: Boolean)
    fun openRoute(route: Route)
}
