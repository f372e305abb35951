package com.jallalio.gpsfaker.ui.savedroutes.presenter

import arrow.core.Either
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.auth.AuthManager
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.domain.usecase.GetAllRoutesUseCase
import com.jallalio.gpsfaker.domain.usecase.IsPurchasedUseCase
import com.jallalio.gpsfaker.domain.usecase.DeleteRouteUseCase
import com.jallalio.gpsfaker.domain.usecase.SyncRoutesUseCase
import com.jallalio.gpsfaker.ui.savedroutes.SavedRoutesView
import java.util.Timer
import java.util.TimerTask

/**
 * Each use case is built per call from the data sources this presenter holds, and its result
 * arrives through a callback.
 */
class SavedRoutesPresenter(
    private val view: SavedRoutesView,
    private val networkDataSource: NetworkDataSource,
    private val localDataSource: LocalDataSource,
    private val purchasesLocalDataSource: PurchaseRepository,
    private val authManager: AuthManager
) {

    /**
     * Once the route is deleted, routes and premium state are reloaded.
     */
    fun deleteRoute(route: Route) {
        // Deleting goes through the network, local and purchase sources together, and the reload
        // happens only in the callback.
        val deleteRouteUseCase =
            DeleteRouteUseCase(networkDataSource, localDataSource, purchasesLocalDataSource)
        deleteRouteUseCase(route) { refresh() }
    }

    // Shows the delete hint half a second later, while the stored counter is below 2.
    private fun scheduleDeleteInfo() {
        // This code never resets the counter, so once it reaches 2, no later refresh schedules the
        // hint.
        if (localDataSource.deleteRouteInfoCounter >= 2) {
            return
        }
        localDataSource.incrementDeleteRouteInfoCounter()
        // Each call creates a new Timer with its own background thread. view.showDeleteInfo() runs
        // on that thread, not on the main thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                view.showDeleteInfo()
            }
        }, 500)
    }

    /**
     * Routes and the Vip state are loaded by two separate calls, and each result updates only its
     * own part of the view.
     */
    fun refresh() {
        view.startLoading()
        val getAllRoutesUseCase = GetAllRoutesUseCase(localDataSource)
        // On Left, no view method is called, so the loading state set above stays as it is.
        getAllRoutesUseCase(Unit) { result ->
            when (result) {
                is Either.Right -> {
                    // result.b is the Right value of the arrow Either.
                    val routes: List<Route> = result.b
                    // showContent ends loading in both the empty and the non-empty case.
                    view.showContent()
                    if (routes.isEmpty()) {
                        view.showEmptyState()
                    } else {
                        view.showRoutes(routes)
                        // The delete hint is scheduled only when the route list is non-empty.
                        scheduleDeleteInfo()
                    }
                }
                is Either.Left -> {
                }
            }
        }
        val isPurchasedUseCase = IsPurchasedUseCase(purchasesLocalDataSource)
        // Vip decides between the premium and upgrade views. checkSubscription checks VipPlus
        // instead.
        isPurchasedUseCase(VipProduct.Vip) { result ->
            when (result) {
                is Either.Right -> {
                    if (result.b) {
                        view.hideAd()
                    } else {
                        view.showAd()
                    }
                }
                is Either.Left -> {
                }
            }
        }
    }

    /**
     * On Left no view method is called.
     */
    fun checkSubscription() {
        val useCase = IsPurchasedUseCase(purchasesLocalDataSource)
        useCase(VipProduct.VipPlus) { result ->
            when (result) {
                is Either.Right -> {
                    val isPurchased = result.b
                    if (isPurchased) {
                        // Loading starts before the sign-in check, so with no signed-in user the
                        // loading state stays while sign-in launches.
                        view.startLoading()
                        // A VipPlus owner has to be signed in before routes can sync. Otherwise
                        // only the sign-in prompt is shown.
                        if (authManager.getCurrentUser() != null) {
                            val syncRoutesUseCase =
                                SyncRoutesUseCase(localDataSource, networkDataSource)
                            // Success is shown only for a sync that worked, a failure shows the
                            // error, and routes are reloaded either way.
                            syncRoutesUseCase(Unit) { syncResult ->
                                if (syncResult is Either.Right) view.showSyncSuccess() else view.showGenericError()
                                // refresh starts loading again and ends it only when the routes
                                // load.
                                refresh()
                            }
                        } else {
                            view.launchSignIn()
                        }
                    } else {
                        view.showVipPlusUpgrade()
                    }
                }
                is Either.Left -> {
                }
            }
        }
    }

}
