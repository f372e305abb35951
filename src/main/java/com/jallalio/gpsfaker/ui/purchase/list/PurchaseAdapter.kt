/*
 * Shows purchases in a RecyclerView. setPurchases swaps in a new list and redraws every row, and
 * onCreateViewHolder inflates a row and gives each holder the same resource provider and click
 * listener.
 */
package com.jallalio.gpsfaker.ui.purchase.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.f.route.GPSFakerPurchase
import app.resources.ResourceProvider

/**
 * Adapter listing the user's purchases.
 *
 */

class PurchaseAdapter(private val resourcesProvider: ResourceProvider,
					  private val listener: (GPSFakerPurchase) -> Unit
) : RecyclerView.Adapter<PurchaseViewHolder>() {

	private var purchases = mutableListOf<GPSFakerPurchase>()

	fun setPurchases(purchases: List<GPSFakerPurchase>) {
		// The list is copied, so later changes to the caller's list do not reach the adapter until
		// setPurchases runs again.
		this.purchases = purchases.toMutableList()
		notifyDataSetChanged()
	}

	override fun onBindViewHolder(holder: PurchaseViewHolder, position: Int) {
		// The position indexes straight into the current copy, which holds getItemCount rows.
		holder.bind(purchases[position])
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseViewHolder =
		LayoutInflater.from(parent.context).inflate(R.layout.purchase_item, parent, false).let {
			return@let PurchaseViewHolder(it, resourcesProvider, listener)
		}

	override fun getItemCount(): Int = purchases.size

}
