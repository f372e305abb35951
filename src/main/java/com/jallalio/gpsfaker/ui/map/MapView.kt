package com.jallalio.gpsfaker.ui.map

import com.google.android.gms.maps.model.LatLng
import billing.core.data.model.Product

/**
 * Screen-level operations the map presenter asks the hosting screen to perform.
 */
interface MapView {
    fun showAlert(title: String, message: String)
    fun showDialog(title: String, message: String)
    fun showError(title: String, message: String)

    fun showRoutes()
    /**
     * Callers may omit the upgrade, which then defaults to null.
     */
    fun showUpgradeDialog(upgrade: Product? = null)
    fun showProgress()
    fun hideProgress()

    fun setMapType(type: Int)
    fun resetMap()
    fun moveCamera(latLng: LatLng)
    fun zoomToFit()
    fun clearMap()

    fun enableLocation()
    fun startMock()

    fun finish()
    fun close()

    fun hideLoading()
}
