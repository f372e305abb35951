package com.jallalio.gpsfaker.ui.map

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.textfield.TextInputEditText
import com.jallalio.billing.persistence.BillingStore
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.data.device.DeviceRepository
import com.jallalio.gpsfaker.data.device.DeviceSettings
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsmock.GpsMock
import kotlinx.android.synthetic.main.layout_route_settings.view.*
import org.koin.android.ext.android.inject
import shared.core.config.AppConfig
import app.resources.ResourceProvider
import shared.core.data.routes.RouteRepository
import shared.core.device.info.Device
import com.jallalio.gpsfaker.ui.map.DynamicLinksProvider
import shared.core.preferences.PreferenceStore

class HomeFragment : Fragment() {

    private val dynamicLinksProvider: DynamicLinksProvider by inject()

    private val gpsMock: GpsMock by inject()

    private val routeRepository: RouteRepository by inject()

    private val deviceSettings: DeviceSettings by inject()

    private val billingStore: BillingStore by inject()

    private val deviceRepository: DeviceRepository by inject()

    private val resourceProvider: ResourceProvider by inject()

    private val unitsResolver: UnitsResolver by inject()

    private val preferenceStore: PreferenceStore by inject()

    private val deviceProvider: Device by inject()

    private val appConfig: AppConfig by inject()

    /**
     * Read by RouteSettingsConfirmAction; it throws if Save runs before this is assigned.
     */
    private lateinit var presenter: HomePresenter


    private fun routeSettingsDialogView(route: Route): View {
        // Fields start from the route's current values as plain string renderings of the numbers.
        return LayoutInflater.from(activity).inflate(R.layout.layout_route_settings, null).apply {
            altitudeEditText.setText("${route.altitude}")
            accuracyEditText.setText("${route.accuracy}")
            bearingEditText.setText("${route.bearing}")
        }
    }


    fun onRouteSettingsClicked(route: Route) {
        val dlg = MaterialDialog(requireActivity()).apply {
            customView(view = routeSettingsDialogView(route))
            cornerRadius(9f)
            // Buttons no longer close the dialog on their own, so Save can keep it open to show
            // field errors; Cancel and Back must dismiss explicitly.
            noAutoDismiss()
            // Back is routed through this listener, which closes the dialog itself.
            setOnKeyListener(BackKeyDismissListener(this))
        }

        val action = RouteSettingsConfirmAction(dlg, this)
        dlg.positiveButton(R.string.action_save, null, action)
        val action3 = DismissAction(dlg)
        dlg.negativeButton(android.R.string.cancel, null, action3)
        dlg.show()
    }


    // Applies the route settings only when all three fields hold valid numbers.
    private class RouteSettingsConfirmAction(
        private val ownerDialog: MaterialDialog, private val fragment: HomeFragment
    ) : (MaterialDialog) -> Unit {

        override fun invoke(dialog: MaterialDialog) {
            applySettings(dialog)
        }

        private fun applySettings(dialog: MaterialDialog) {
            val altitudeEditText = dialog.getCustomView().findViewById<TextInputEditText>(R.id.altitudeEditText)

            val accuracyEditText = dialog.getCustomView().findViewById<TextInputEditText>(R.id.accuracyEditText)

            val bearingEditText = dialog.getCustomView().findViewById<TextInputEditText>(R.id.bearingEditText)

            // These zero defaults are never applied, because any failed parse clears valid.
            var altitude = 0f
            var accuracy = 0f
            var bearing = 0f

            var valid = true

            // Each field is parsed in its own try so every bad field gets an error in one pass,
            // not just the first. An empty or non-numeric entry makes toFloat throw.
            try {
                altitude = altitudeEditText.text.toString().toFloat()
            } catch (e: Exception) {
                altitudeEditText.error = fragment.getString(R.string.route_settings_not_valid)
                valid = false
            }

            try {
                accuracy = accuracyEditText.text.toString().toFloat()
            } catch (e: Exception) {
                accuracyEditText.error = fragment.getString(R.string.route_settings_not_valid)
                valid = false
            }

            try {
                bearing = bearingEditText.text.toString().toFloat()
            } catch (e: Exception) {
                bearingEditText.error = fragment.getString(R.string.route_settings_not_valid)
                valid = false
            }

            if (valid) {
                // Argument order is accuracy, altitude, bearing, unlike the field order above.
                fragment.presenter.updateRouteSettings(accuracy, altitude, bearing)

                // Reached only when all three parsed; otherwise the dialog stays open showing the
                // errors.
                ownerDialog.dismiss()
            }
        }
    }


    private class BackKeyDismissListener(private val ownerDialog: MaterialDialog) :
        DialogInterface.OnKeyListener {

        /**
         * Consumes Back after dismissing; other keys return false and keep default handling.
         */
        override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            return if (keyCode == KeyEvent.KEYCODE_BACK) {
                ownerDialog.dismiss()

                return true
            } else false
        }
    }


    /**
     * Needed for Cancel because noAutoDismiss stops buttons from closing the dialog.
     */
    private class DismissAction(private val ownerDialog: MaterialDialog) :
        (MaterialDialog) -> Unit {

        override fun invoke(dialog: MaterialDialog) {
            onDismiss(dialog)
        }

        private fun onDismiss(dialog: MaterialDialog) {
            ownerDialog.dismiss()
        }
    }


}
