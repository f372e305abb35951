/*
 * Shows the user's saved routes in a list, acting as the view half of a presenter pair. It builds
 * SavedRoutesPresenter with itself and injected data sources, and the presenter calls back through
 * the SavedRoutesView methods to switch between a shimmer placeholder, the route list, an empty
 * state and an optional banner ad. Row actions from the adapter and swipe gestures go to the
 * presenter for deletion, to GpxExporter for export, or to the host activity for opening a route.
 * The sync menu item asks the presenter to check the subscription, and a sign-in launched through
 * launchSignIn comes back in onActivityResult, which re-runs that check on success. The host
 * activity must implement UpgradeView, which is captured in onAttach and cleared in onDetach.
 */
package com.jallalio.gpsfaker.ui.savedroutes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.ads.AdView
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.AdManager
import com.jallalio.gpsfaker.auth.AuthManager
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.events.ClickRouteDeleteEvent
import com.jallalio.gpsfaker.events.ClickRouteGpxEvent
import com.jallalio.gpsfaker.events.DeleteRouteEvent
import com.jallalio.gpsfaker.export.GpxExporter
import com.jallalio.gpsfaker.ui.map.UpgradeView
import com.jallalio.gpsfaker.ui.savedroutes.SavedRouteViewHolder.SavedRouteAction
import com.jallalio.gpsfaker.ui.savedroutes.presenter.SavedRoutesPresenter
import es.dmoral.toasty.Toasty
import lib.core.analytics.Analytics
import app.resources.ResourceProvider
import app.toolbar.ToolbarFragment
import core.kit.ui.extensions.hide
import core.kit.ui.extensions.show
import org.koin.android.ext.android.inject

class SavedRoutesFragment : ToolbarFragment(), SavedRoutesView {

    private val localDataSource: LocalDataSource by inject()
    private val billingRepository: PurchaseRepository by inject()
    private val networkDataSource: NetworkDataSource by inject()
    private val resourceProvider: ResourceProvider by inject()
    private val unitsResolver: UnitsResolver by inject()
    private val analytics: Analytics by inject()
    /**
     * Lazy because requireContext() throws before the fragment is attached, so the manager is
     * created on first use instead of at construction.
     */
    private val authManager by lazy { AuthManager(requireContext()) }
    /**
     * Lazy so the presenter, which needs this fragment and authManager, is built on first use
     * after attachment, and every caller shares that one instance.
     */
    private val presenter by lazy { SavedRoutesPresenter(this, networkDataSource, localDataSource, billingRepository, authManager) }

    private lateinit var adapter: SavedRoutesAdapter
    /**
     * Each of these getters looks the view up again on every access. They are null before
     * onCreateView and after the view is destroyed, which is why every call site uses safe calls.
     */
    private val shimmerLayout get() = view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)
    private val content get() = view?.findViewById<View>(R.id.content)
    private val adView get() = view?.findViewById<AdView>(R.id.adView)
    private val emptyLayout get() = view?.findViewById<View>(R.id.emptyLayout)
    private val recyclerView get() = view?.findViewById<RecyclerView>(R.id.recyclerView)
    private val emptyButton get() = view?.findViewById<View>(R.id.emptyButton)
    /**
     * The host activity, set in onAttach and set back to null in onDetach so a detached fragment
     * no longer reaches it.
     */
    private var listener: UpgradeView? = null

    /**
     * Calls showContent before the toast so a failed load does not leave the shimmer placeholder
     * spinning.
     */
    override fun showGenericError() {
        activity?.let {
            showContent()
            Toasty.error(it, R.string.generic_error, Toast.LENGTH_LONG).show()
        }
    }

    override fun showSyncSuccess() {
        context?.let {
            Toasty.success(it, R.string.successfully_sync, Toast.LENGTH_SHORT).show()
        }
    }

    override fun showContent() {
        shimmerLayout?.stopShimmer()
        shimmerLayout?.hide()
        content?.show()
    }

    override fun showAd() {
        adView?.show()
        AdManager.loadBanner(adView)
    }

    override fun startLoading() {
        content?.hide()
        shimmerLayout?.startShimmer()
        shimmerLayout?.show()
    }

    /**
     * Swaps the empty layout for the list. showEmptyState does the reverse, and neither touches
     * content, which only startLoading and showContent toggle.
     */
    override fun showRoutes(savedRoutes: List<Route>) {
        shimmerLayout?.stopShimmer()
        shimmerLayout?.hide()
        emptyLayout?.hide()
        recyclerView?.show()
        adapter.updateRoutes(savedRoutes)
    }

    override fun showEmptyState() {
        shimmerLayout?.stopShimmer()
        shimmerLayout?.hide()
        recyclerView?.hide()
        emptyLayout?.show()
    }

    /**
     * Public entry point for code outside the fragment to re-query the routes through the same
     * presenter.
     */
    fun reloadRoutes() {
        presenter.refresh()
    }

    override fun showVipPlusUpgrade() {
        listener?.upgrade(VipProduct.VipPlus)
    }

    /**
     * The toast is posted with runOnUiThread, so this call also works when made off the main
     * thread.
     */
    override fun showDeleteInfo() {
        activity?.let {
            it.runOnUiThread {
                Toasty.info(it, R.string.delete_route_info, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun hideAd() {
        adView?.hide()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.title = getString(R.string.nav_menu_my_routes)

        emptyButton?.setOnClickListener {
            listener?.showMap()
        }

        recyclerView?.layoutManager = LinearLayoutManager(context)

        shimmerLayout?.startShimmer()
        // The callback receives a route and a SavedRouteAction. EXPORT_GPX and DELETE record an
        // analytics event before acting, while LOAD hands the route to the host activity.
        adapter = SavedRoutesAdapter(resourceProvider, unitsResolver, localDataSource) { route, action ->
            when (action) {
                SavedRouteAction.EXPORT_GPX -> {
                    analytics.track(ClickRouteGpxEvent)
                    GpxExporter.exportRoute(context, route.name, route.points)
                }
                SavedRouteAction.LOAD -> listener?.openRoute(route)
                SavedRouteAction.DELETE -> {
                    analytics.track(ClickRouteDeleteEvent)
                    presenter.deleteRoute(route)
                }
            }
        }
        recyclerView?.adapter = adapter
        // Must follow the adapter assignment: showRoutes calls adapter.updateRoutes, and the
        // lateinit field would throw if the presenter answered before this point.
        presenter.refresh()

        // Swiping a route away deletes it
        val swipeHandler = object : DeleteSwipeCallback(context!!) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                analytics.track(DeleteRouteEvent)
                // The swiped row's current adapter position is used to look up the Route that is
                // passed for deletion.
                presenter.deleteRoute(adapter.getRoute(viewHolder.adapterPosition))
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed result only restores the content. A RESULT_OK result without data
        // counts as an error. Both cases return before the request code is examined.
        if (resultCode != Activity.RESULT_OK) {
            showContent()
            return
        } else if (data == null) {
            showGenericError()
            return
        }

        when (requestCode) {
            // Only the sign-in request is handled here. On success the subscription check that the
            // sync action started is retried, and on failure the generic error is shown.
            RC_SIGN_IN -> {
                authManager.handleSignInResult(data, {
                    presenter.checkSubscription()
                }, {
                    showGenericError()
                })
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This cast throws a ClassCastException if the host activity does not implement
        // UpgradeView.
        listener = context as UpgradeView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.saved_routes, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // setHasOptionsMenu(true) is required before onCreateOptionsMenu is called to inflate the
        // saved_routes menu.
        setHasOptionsMenu(true)
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.saved_routes_fragment, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Sync begins with a subscription check rather than a direct upload, so the presenter
            // can decide between syncing, sign-in or an upgrade.
            R.id.action_sync -> {
                presenter.checkSubscription()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun launchSignIn() {
        startActivityForResult(authManager.getSignInIntent(), RC_SIGN_IN)
    }

    companion object {
        /**
         * The request code that onActivityResult matches to recognise a returning sign-in.
         */
        private const val RC_SIGN_IN = 1010

        fun newInstance() = SavedRoutesFragment()
    }
}
