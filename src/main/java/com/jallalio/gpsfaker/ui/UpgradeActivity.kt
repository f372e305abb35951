/*
 * Shows an upgrade screen where the user picks a product tier from a chip group, and returns the
 * checked chip id to the caller as an activity result when the upgrade button is pressed. onCreate
 * inflates the layout, pads the root below the status bar, wires the listeners, then registers a
 * billing listener that writes a price into the button once billing setup succeeds. An optional
 * intent extra can reveal or force a tier. Choosing a chip logs an analytics event and fades promo
 * rows in or out to match that tier.
 */
package com.jallalio.gpsfaker.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import arrow.core.Either
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.events.ClickChipProEvent
import com.jallalio.gpsfaker.events.ClickChipVipEvent
import com.jallalio.gpsfaker.events.ClickChipVipPlusEvent
import com.jallalio.gpsfaker.events.ClickUpgradeNowEvent
import com.jallalio.gpsfaker.domain.usecase.IsPurchasedUseCase
import com.jallalio.gpsfaker.f.route.VipProduct
import lib.core.analytics.Analytics
import app.billing.store.BillingManager
import core.kit.ui.extensions.fadeIn
import core.kit.ui.extensions.fadeOut
import core.kit.ui.extensions.finishActivity
import core.kit.ui.extensions.getStatusBarHeight
import core.kit.ui.extensions.show
import org.koin.android.ext.android.inject

class UpgradeActivity : AppCompatActivity() {

    private val billingRepository: PurchaseRepository by inject()

    private val analytics: Analytics by inject()

    private val billingManager: BillingManager by inject()

    /**
     * Reads an optional VipProduct from the "MIN_PRODUCT_EXTRA" extra; with no intent or no extra
     * the layout stays as inflated. For Vip it only reveals the PRO chip. For VipPlus it forces
     * the VIPPlus chip checked and hides the chip group, its label and divider, so no other tier
     * can be picked.
     */
    private fun applyIntentProduct() {
        intent?.getParcelableExtra<VipProduct>("MIN_PRODUCT_EXTRA")?.let {
            when (it) {
                VipProduct.Vip -> {
                    findViewById<Chip>(R.id.chipPRO)
                        .show()
                }
                VipProduct.VipPlus -> {
                    // These checks run before setupListeners attaches the chip group listener, so
                    // they fire no analytics event and no fades.
                    findViewById<Chip>(R.id.chipVIPPlus)
                        .apply { isChecked = true }
                    findViewById<Chip>(R.id.chipVIP)
                        .apply { isChecked = false }

                    findViewById<ChipGroup>(R.id.chipGroup).visibility = View.GONE
                    findViewById<TextView>(R.id.promoSelect).visibility = View.GONE
                    findViewById<View>(R.id.divider).visibility = View.GONE

                    // The purchase result arrives through a callback. A Left is ignored and a
                    // Right of false changes nothing. A Right of true replaces the info text and
                    // shows the settings, ads, snap and search promo rows.
                    IsPurchasedUseCase(billingRepository).invoke(VipProduct.Vip) { either ->
                        when (either) {
                            is Either.Right -> {
                                val isPurchasedVip = either.b
                                if (isPurchasedVip) {
                                    findViewById<TextView>(R.id.promoInfo)
                                        .apply { text = getText(R.string.upgrade_dialog_vip_plus_info) }
                                    findViewById<RelativeLayout>(R.id.settingsPromoLayout)
                                        .show()
                                    findViewById<RelativeLayout>(R.id.adsPromoLayout)
                                        .show()
                                    findViewById<RelativeLayout>(R.id.snapPromoLayout)
                                        .show()
                                    findViewById<RelativeLayout>(R.id.searchPromoLayout)
                                        .show()
                                }
                            }
                            is Either.Left -> {
                                // Nothing to do
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes the root layout down by the status bar height. The cast requires the root's layout
     * params to support margins, or it throws.
     */
    private fun applyStatusBarMargin() {
        findViewById<RelativeLayout>(R.id.upgradeLayout)
            .apply {
                val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.setMargins(0, getStatusBarHeight(resources), 0, 0)
                setLayoutParams(layoutParams)
            }
    }

    /**
     * The price is queried only after billing setup reports success, so until then, or if setup
     * never succeeds, the button keeps its plain label. The price shown is always that of
     * VipProduct.Vip, whichever chip is checked.
     */
    private fun observeBillingPrice() {
        billingManager.setListener(
            object : BillingManager.BillingListener {
                override fun onSetupSuccess() {
                    super.onSetupSuccess()
                    billingManager.queryProductPrice(VipProduct.Vip) {
                        findViewById<MaterialButton>(R.id.upgradeAction).apply {
                            text = getString(R.string.upgrade_dialog_action) +
                                " - " + it.formattedPrice()
                        }
                    }
                }
            }
        )
    }

    private fun setupListeners() {
        findViewById<RelativeLayout>(R.id.syncPromoLayout)
            ?.let {
                // The listener removes itself on the first layout pass, so the sync promo row
                // fades out once, after it has been laid out.
                it.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        findViewById<RelativeLayout>(R.id.syncPromoLayout)
                            .fadeOut()
                    }
                })
            }

        applyIntentProduct()

        findViewById<ImageView>(R.id.closeIcon)
            .setOnClickListener { finishActivity() }

        // Fades per tier: PRO hides the sync, snap and search rows; VIP hides sync and shows snap
        // and search; VIPPlus shows all three.
        findViewById<ChipGroup>(R.id.chipGroup)
            .setOnCheckedChangeListener { chipGroup, checkedId: Int ->
                when (checkedId) {
                    R.id.chipPRO -> {
                        analytics.track(ClickChipProEvent)
                        findViewById<RelativeLayout>(R.id.syncPromoLayout)
                            .fadeOut()
                        findViewById<RelativeLayout>(R.id.snapPromoLayout)
                            .fadeOut()
                        findViewById<RelativeLayout>(R.id.searchPromoLayout)
                            .fadeOut()
                    }
                    R.id.chipVIP -> {
                        analytics.track(ClickChipVipEvent)
                        findViewById<RelativeLayout>(R.id.syncPromoLayout)
                            .fadeOut()
                        findViewById<RelativeLayout>(R.id.snapPromoLayout)
                            .fadeIn()
                        findViewById<RelativeLayout>(R.id.searchPromoLayout)
                            .fadeIn()
                    }
                    R.id.chipVIPPlus -> {
                        analytics.track(ClickChipVipPlusEvent)
                        findViewById<RelativeLayout>(R.id.syncPromoLayout)
                            .fadeIn()
                        findViewById<RelativeLayout>(R.id.snapPromoLayout)
                            .fadeIn()
                        findViewById<RelativeLayout>(R.id.searchPromoLayout)
                            .fadeIn()
                    }
                }

                // Disable checked ones
                for (x in 0..chipGroup.childCount) {
                    // Makes the checked chip unclickable so tapping it again cannot uncheck it,
                    // and makes every other chip clickable again. The loop reaches index
                    // childCount, where getChildAt returns null and the safe call skips it.
                    chipGroup.getChildAt(x)
                        ?.apply { isClickable = id != checkedId }
                }
            }

        findViewById<MaterialButton>(R.id.upgradeAction)
            .setOnClickListener {
                analytics.track(ClickUpgradeNowEvent)
                val data = Intent()
                // The caller receives the checked chip's view id under "CHIP_ID_EXTRA", or
                // View.NO_ID (-1) if no chip is checked.
                data.putExtra("CHIP_ID_EXTRA", findViewById<ChipGroup>(R.id.chipGroup).checkedChipId)
                setResult(Activity.RESULT_OK, data)
                finishActivity()
            }
    }

    /**
     * Leaving with back plays a hold animation for the screen underneath and slides this one down.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(
            R.anim.hold,
            R.anim.slide_down
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call here. setupListeners also runs
        // applyIntentProduct before the chip listener exists, so intent-driven checks stay silent.
        setContentView(R.layout.upgrade_activity)
        applyStatusBarMargin()
        setupListeners()
        observeBillingPrice()
    }
}
