/*
 * Fills one purchase row and offers a menu for it. bind sets the title and type label from the
 * product, a purchase date and an active or cancelled state. It fades the more button in only for
 * an active subscription. Tapping that button opens a popup menu whose items each pass the bound
 * purchase to the listener.
 */
package com.jallalio.gpsfaker.ui.purchase.list

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.f.route.GPSFakerPurchase
import com.jallalio.gpsfaker.f.route.VipProduct
import core.kit.ui.extensions.fadeIn
import core.kit.ui.extensions.fadeOut
import app.resources.ResourceProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PurchaseViewHolder(view: View, private val resourcesProvider: ResourceProvider, private val listener: (GPSFakerPurchase) -> Unit) : RecyclerView.ViewHolder(view) {

	// Product name
	private val nameTextView: TextView by lazy {
		itemView.findViewById<TextView>(R.id.productNameTextView)
	}

	private val descTextView: TextView by lazy {
        itemView.findViewById<TextView>(R.id.productDescTextView)
    }

	private val activeSinceTextView: TextView by lazy {
		itemView.findViewById<TextView>(R.id.activeSinceTextView)
	}

	private val stateTextView: TextView by lazy {
		itemView.findViewById<TextView>(R.id.purchaseStateTextView)
	}

	// More popup
	private val moreImageView: ImageView by lazy {
		itemView.findViewById<ImageView>(R.id.moreImageView)
	}

	fun bind(purchase: GPSFakerPurchase) {
		// The click listener is set again on every bind, so a recycled holder reports the purchase
		// it was last bound to, not an earlier one.
		moreImageView.setOnClickListener { showPurchaseMenu(it, purchase, listener) }
		nameTextView.text = getProductTitle(purchase)
		descTextView.text = getTypeLabel(purchase)
        activeSinceTextView.text = formatPurchaseDate(purchase.timestamp)

        stateTextView.text = if (purchase.isActive) {
            resourcesProvider.getString(R.string.purchase_active)
        } else {
            resourcesProvider.getString(R.string.purchase_cancelled)
        }

        // Only a purchase that is both a subscription and active shows the more button. Any other,
        // such as a cancelled subscription or a one-time purchase, has it faded out.
        if (purchase.product.isSubscription && purchase.isActive) {
			moreImageView.fadeIn()
		} else {
			moreImageView.fadeOut()
		}
	}

    private fun formatPurchaseDate(timestamp: Long): String {
        // Formats as day-month-year with the device locale. Date reads the timestamp as epoch
        // milliseconds, so the value must be in milliseconds, not seconds.
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val date = dateFormat.format(Date(timestamp))

        return resourcesProvider.getString(R.string.purchased_on, date)
    }

    /**
     * The when has no else branch, so it must cover each VipProduct value. A new product needs a
     * label here and a title in getProductTitle.
     */
    private fun getTypeLabel(purchase: GPSFakerPurchase): String = when (purchase.product) {
        VipProduct.Vip -> resourcesProvider.getString(R.string.purchase_onetime)
        VipProduct.VipPlus -> resourcesProvider.getString(R.string.purchase_monthly_subscription)
    }

    private fun getProductTitle(purchase: GPSFakerPurchase): String = when (purchase.product) {
        VipProduct.Vip -> resourcesProvider.getString(R.string.word_vip)
        VipProduct.VipPlus -> resourcesProvider.getString(R.string.word_vip_plus)
    }

	private fun showPurchaseMenu(anchorView: View, purchase: GPSFakerPurchase, listener: (GPSFakerPurchase) -> Unit) {
		val moreOptionsPopupMenu = PopupMenu(anchorView.context, anchorView)
		moreOptionsPopupMenu.inflate(R.menu.purchase_options)
		moreOptionsPopupMenu.setOnMenuItemClickListener(PurchaseMenuClickListener(listener, purchase))
		moreOptionsPopupMenu.show()
	}

	private class PurchaseMenuClickListener(private val listener: (GPSFakerPurchase) -> Unit, private val purchase: GPSFakerPurchase) : PopupMenu.OnMenuItemClickListener {
		/**
		 * Every menu item calls the same listener with the bound purchase, whichever item was
		 * picked. Returning true marks the click as handled.
		 */
		override fun onMenuItemClick(item: MenuItem): Boolean {
			listener(purchase)
			return true
		}

	}
}
