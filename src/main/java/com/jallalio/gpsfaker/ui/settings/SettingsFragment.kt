/*
 * Builds the settings screen from an XML preference resource and shows it under the toolbar. It
 * stamps the time of settings changes, resets the pace when the activity type changes, and turns
 * premium-only preferences on or off by the VIP purchase state. onAttach keeps the host as an
 * UpgradeView and registers the change listener; onDetach reverses both. onCreateView moves the
 * toolbar below the status bar and the list below the toolbar. It adds a tap handler that offers
 * an upgrade to non-buyers. It also rechecks the premium state after the first layout and after
 * billing setup or purchase success.
 */
package com.jallalio.gpsfaker.ui.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.preference.DropDownPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView

import app.billing.store.BillingManager
import core.kit.ui.extensions.getStatusBarHeight

import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.f.format.SpeedFormatter
import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.domain.usecase.IsPurchasedUseCase
import com.jallalio.gpsfaker.ui.map.UpgradeView
import com.jallalio.gpsfaker.utils.ui.RecyclerTouchListener

import org.koin.android.ext.android.inject

internal class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Set in onAttach and cleared in onDetach, so upgrade calls after detach do nothing.
     */
    private var host: UpgradeView? = null
    private val adsManager: BillingManager by inject()
    private val localDataSource: LocalDataSource by inject()
    private val billingStore: PurchaseRepository by inject()
    private val unitsResolver: UnitsResolver by inject()
    /**
     * A change to any key except last_update_settings stores the current time through the local
     * data source.
     */
    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences?, key: String? ->
            if (sharedPreferences == null || key == null) {
                return@OnSharedPreferenceChangeListener
            } else if (key != "last_update_settings") {
                localDataSource.setLastUpdateSettings(System.currentTimeMillis())
            }
        }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run first, since every findPreference below looks up keys from this resource.
        setPreferencesFromResource(R.xml.settings, rootKey)

        // The safe cast yields null if the key is missing or of another type, and then every pace
        // step below is skipped.
        val paceEditTextPreference =
            findPreference<Preference>("pace") as? EditTextPreference

        paceEditTextPreference?.setOnBindEditTextListener { editText ->
            editText.inputType = InputType.TYPE_CLASS_NUMBER or
                    // Digits and a decimal point only; without the signed flag, the keyboard
                    // offers no minus sign.
                    InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

        paceEditTextPreference?.setSummaryProvider(object :
            Preference.SummaryProvider<Preference> {
            @Suppress("ReturnCount")
            override fun provideSummary(preference: Preference): CharSequence {
                // The summary comes from localDataSource.pace formatted for the current units, not
                // from the preference's own stored text.
                return SpeedFormatter.formatSpeed(localDataSource.pace, unitsResolver)
            }
        })

        (findPreference<Preference>("activity_type") as? DropDownPreference)?.setOnPreferenceChangeListener { _, newValue ->
            paceEditTextPreference?.setText(
                ActivityType.fromName(newValue as String).getSpeed().toString()
            )
            // Returning true lets the new activity type be saved; before that, the pace text is
            // overwritten with that type's speed.
            true
        }
        (findPreference<Preference>("distance_units") as? DropDownPreference)?.setOnPreferenceChangeListener { _, _ ->
            listView.adapter?.notifyDataSetChanged()
            // Rebinding every row makes summaries such as pace re-render in the newly chosen
            // units.
            true
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.title = getString(R.string.nav_menu_settings)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast throws if the hosting context does not implement UpgradeView.
        host = context as UpgradeView

        // Paired with the unregister call in onDetach, so the listener lives only while the
        // fragment is attached.
        localDataSource.registerPreferenceListener(preferenceChangeListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Passes the fragment's container; its parent is what holds the toolbar.
        container.adjustToolbarLayout()

        val listContainer = view?.findViewById<View>(android.R.id.list_container)
        val listLayoutParams = listContainer?.layoutParams as ViewGroup.MarginLayoutParams
        // A fixed 56dp top margin keeps the list clear of the toolbar.
        val top = resources.getDimension(R.dimen.Design_56dp).toInt()

        listLayoutParams.setMargins(0, top, 0, 0)
        listContainer.layoutParams = listLayoutParams

        val activity = activity

        if (activity != null) {
            // If no view with this id is found, the fading edge, tap handler and layout check are
            // all skipped.
            listContainer.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
                isVerticalFadingEdgeEnabled = true
                setFadingEdgeLength(60)
                addOnItemTouchListener(
                    RecyclerTouchListener(
                        activity,
                        this,
                        object : RecyclerTouchListener.OnItemClickListener {
                            override fun onItemClick(
                                view: View,
                                position: Int
                            ) {
                                // Tapping an item from position 3 on offers the upgrade when not purchased
                                if (position >= 3) {
                                    // A failed check does nothing, and a purchased result does
                                    // nothing; only a false result asks the host to upgrade.
                                    IsPurchasedUseCase(billingStore)(VipProduct.Vip) { result ->
                                        result.fold({}) {
                                            if (!it) {
                                                host?.upgrade()
                                            }
                                        }
                                    }
                                }
                            }

                            override fun onItemLongClick(
                                view: View,
                                position: Int
                            ) {
                            }
                        }))

                // Removes itself on the first layout, so the premium state is applied once after
                // the list is laid out.
                viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        applyPremiumState()
                    }
                })
            }
        }

        // Set on every view creation, replacing any earlier listener, so setup or purchase success
        // re-enables the premium preferences.
        adsManager.setListener(object : BillingManager.BillingListener {
            override fun onSetupSuccess() {
                applyPremiumState()
            }

            override fun onPurchaseSuccess() {
                applyPremiumState()
            }
        })

        return view
    }

    override fun onDetach() {
        super.onDetach()

        host = null

        localDataSource.unregisterPreferenceListener(preferenceChangeListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Toggles the premium-only preferences by the purchase state of the VIP product
    private fun applyPremiumState() {
        // On failure, enabled states stay as they are; on success, each listed key that exists is
        // enabled or disabled to match the result.
        IsPurchasedUseCase(billingStore)(VipProduct.Vip) {
            it.fold({}, { premiumStatus ->
                PREFERENCE_KEYS.forEach { key ->
                    preferenceScreen.findPreference<Preference>(key)?.isEnabled = premiumStatus
                }
            })
        }
    }

    /**
     * The receiver's parent is cast to a View and given a status-bar-high top margin, and its
     * toolbar child is made visible.
     */
    private fun View?.adjustToolbarLayout() {
        val toolbar = this?.parent as View
        val layoutParamsToolbar = toolbar.layoutParams as ViewGroup.MarginLayoutParams
        layoutParamsToolbar.setMargins(0, getStatusBarHeight(resources), 0, 0)
        toolbar.layoutParams = layoutParamsToolbar

        toolbar
            .findViewById<View>(R.id.toolbar)
            .visibility = View.VISIBLE
    }

    companion object {
        /**
         * Keys that applyPremiumState enables only for VIP buyers.
         */
        val PREFERENCE_KEYS = listOf(
            "map_style",
            "activity_type",
            "estimate_steps",
            "center_route_on_save",
            "route_color",
            "route_pattern",
            "route_width",
            "pace"
        ).toTypedArray()

        fun create() = SettingsFragment()
    }
}
