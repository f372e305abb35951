package com.jallalio.gpsfaker.ui.savedroutes

import com.jallalio.gpsfaker.f.route.Route

/**
 * The fragment implements this contract and passes itself to SavedRoutesPresenter.
 */
interface SavedRoutesView {
    fun showSyncSuccess()
    fun showGenericError()
    fun showContent()
    fun showAd()
    fun startLoading()
    fun showRoutes(savedRoutes: List<Route>)
    fun showEmptyState()
    fun showVipPlusUpgrade()
    fun showDeleteInfo()
    fun hideAd()
    fun launchSignIn()
}
