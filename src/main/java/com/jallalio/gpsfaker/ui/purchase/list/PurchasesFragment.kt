/*
 * Lists the user's purchases: onActivityCreated starts a shimmer placeholder, wires the list
 * adapter and asks PurchasesPresenter to load from the injected PurchaseRepository. The presenter
 * answers through showPurchases or showEmptyState, and each of these stops the shimmer and shows
 * either the list or the empty layout. The hosting context must implement UpgradeView, which
 * receives clicks on the empty-state button.
 */
package com.jallalio.gpsfaker.ui.purchase.list

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.f.route.GPSFakerPurchase
import com.jallalio.gpsfaker.ui.map.UpgradeView
import com.jallalio.gpsfaker.ui.purchase.presenter.PurchasesPresenter
import core.kit.ui.extensions.hide
import core.kit.ui.extensions.show
import app.resources.ResourceProvider
import app.toolbar.ToolbarFragment
import org.koin.android.ext.android.inject

class PurchasesFragment : ToolbarFragment(), PurchasesView {

    private val purchasesDataSource: PurchaseRepository by inject()

    private val resourcesProvider: ResourceProvider by inject()

    private lateinit var adapter: PurchaseAdapter
    /**
     * Each access repeats the lookup and yields null while the fragment has no view, so the safe
     * calls below then do nothing.
     */
    private val shimmerLayout get() = view?.findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)
    private val emptyLayout get() = view?.findViewById<View>(R.id.emptyLayout)
    private val recyclerView get() = view?.findViewById<RecyclerView>(R.id.recyclerView)
    private val emptyButton get() = view?.findViewById<View>(R.id.emptyButton)

    private var listener: UpgradeView? = null

    /**
     * Lazy, so the presenter is built on the first loadPurchases or subscription-management click.
     */
    private val presenter: PurchasesPresenter by lazy {
        PurchasesPresenter(this, purchasesDataSource)
    }

    override fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun reload() {
        presenter.loadPurchases()
    }

    override fun showPurchases(purchases: List<GPSFakerPurchase>) {
        shimmerLayout?.stopShimmer()
        shimmerLayout?.hide()
        emptyLayout?.hide()
        recyclerView?.show()
        // adapter is lateinit; a showPurchases call before onActivityCreated assigns it would
        // throw.
        adapter.setPurchases(purchases)
    }

    override fun showEmptyState() {
        shimmerLayout?.stopShimmer()
        shimmerLayout?.hide()
        recyclerView?.hide()
        emptyLayout?.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.title = getString(R.string.nav_menu_my_purchases)

        // listener is cleared in onDetach, so a click after detaching does nothing.
        emptyButton?.setOnClickListener { listener?.upgrade() }

        recyclerView?.layoutManager = LinearLayoutManager(context)
        shimmerLayout?.startShimmer()
        adapter = PurchaseAdapter(resourcesProvider) { presenter.openSubscriptionManagement(it) }
        recyclerView?.adapter = adapter
        // The shimmer keeps running until the presenter calls showPurchases or showEmptyState.
        presenter.loadPurchases()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement UpgradeView.
        listener = context as UpgradeView
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.purchases_fragment, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {

        fun newInstance() = PurchasesFragment()
    }

}
