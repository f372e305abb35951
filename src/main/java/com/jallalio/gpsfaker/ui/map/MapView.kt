/*
 * Declares what a map screen can be asked to do: show tap-target hints, errors and upgrade
 * prompts, toggle the ad banner, upgrade button and search, change or reset the map, and focus a
 * place or the user.
 */
package com.jallalio.gpsfaker.ui.map

import com.google.android.gms.maps.model.LatLng
import billing.core.data.model.Product

interface MapView {
    fun showCapTapTarget(title: String, message: String)
    fun showFullScreenTapTarget(title: String, message: String)
    fun showFabTapTarget(title: String, message: String)

    fun showGenericError()
    /**
     * Callers may omit the product, which then defaults to null.
     */
    fun showUpgradeDialog(product: Product? = null)
    fun toggleSearch()
    fun hideUpgradeButton()

    fun setMapType(type: Int)
    fun resetMap()
    fun showPlace(latLng: LatLng)
    fun showUpgradeButton()
    fun hideAdBanner()

    fun uncheckSnapToRoads()
    fun locateMe()

    fun openMapTypeSelector()
    fun closeMapTypeSelector()

    fun showAdBanner()
}
