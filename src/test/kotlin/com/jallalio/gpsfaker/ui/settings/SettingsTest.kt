/*
 * Robolectric tests of the settings screen that launch the home activity through TestHost, open
 * the drawer's settings entry and work the preferences through their rows as laid out on screen.
 * Rows are found by title text, spinners inside them are set by position, and clicks go to the row
 * views. VIP is granted by adding a billing test purchase and counts as granted once the pace
 * preference turns enabled. Results are checked in the default shared preferences, in the
 * summaries and enabled flags the rows show, and in the style of the GoogleMap. The sync test
 * restarts the application on the same storage to check that settings reach a Firestore document
 * and come back into emptied preferences. Each test calls openSettings first, since the row
 * helpers and the home controller need the fragment and activity it sets up.
 */
package com.jallalio.gpsfaker.ui.settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.GPSFakerApplication
import com.jallalio.gpsfaker.HomeActivity
import com.jallalio.gpsfaker.KoinCleanup
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.TestHost
import com.jallalio.gpsfaker.onWorker
import com.jallalio.gpsfaker.ViewIds
import com.jallalio.gpsfaker.auth.AuthManager
import com.jallalio.gpsfaker.data.persistence.firebase.FirebaseSettings
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.ui.map.HomeFragment
import lib.core.billing.model.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The settings screen, opened from the drawer, and the settings sync of VIP+ users. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class SettingsTest : KoinCleanup() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The default shared preferences file, which the settings screen writes and the assertions
     * read; as a getter it is looked up on every use.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Selects the drawer entry as a tap would, through the menu's identifier action, then waits
     * until the first fragment has a laid-out view, because the row helpers read list children
     * that exist only after layout.
     */
    private fun openDrawerItem(activity: HomeActivity, itemId: Int) {
        activity.findViewById<NavigationView>(ViewIds.navigationView).menu.performIdentifierAction(itemId, 0)
        TestHost.idle(until = { activity.supportFragmentManager.fragments.firstOrNull()?.view?.isLaidOut == true })
    }

    /**
     * Set by openSettings and used by the sync test to finish the first session; being lateinit,
     * any read before openSettings throws.
     */
    private lateinit var home: ActivityController<HomeActivity>

    /**
     * prepare runs after the activity has launched but before the settings entry is chosen, so a
     * sign-in or purchase made there happens before the screen opens. single() throws unless
     * exactly one PreferenceFragmentCompat is present.
     */
    private fun openSettings(prepare: () -> Unit = {}): Pair<HomeActivity, PreferenceFragmentCompat> {
        home = TestHost.launchHome()
        val activity = home.get()
        prepare()
        openDrawerItem(activity, R.id.navSettings)
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
    }

    /** The row of the preference titled [titleRes] as it is on screen. */
    private fun PreferenceFragmentCompat.row(titleRes: Int): View {
        // Only children currently attached to the list are searched, so a preference whose row is
        // not laid out is not found and first() throws NoSuchElementException.
        val list = listView
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(android.R.id.title)?.text == getString(titleRes) }
    }

    /**
     * Reads the summary the row displays, not the stored preference value, so the test sees what a
     * user would see.
     */
    private fun PreferenceFragmentCompat.summaryOf(titleRes: Int) =
        row(titleRes).findViewById<TextView>(android.R.id.summary).text.toString()

    /**
     * Selects position in the first Spinner inside the row, then idles 100 ms so the selection can
     * be stored and the rows re-bound before the next read; for the units row, position 1 stores
     * "miles".
     */
    private fun PreferenceFragmentCompat.choose(titleRes: Int, position: Int) {
        // Depth-first search: the view itself if it is a Spinner, else the first Spinner among its
        // descendants; null when there is none, which makes the !! below throw.
        fun spinner(view: View): Spinner? = view as? Spinner
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { spinner(group.getChildAt(it)) } }
        spinner(row(titleRes))!!.setSelection(position)
        TestHost.idle(timeoutMillis = 100)
    }

    /**
     * The billing client posts the purchase to every connected client's listener on the main
     * looper, so the wait ends when pace turns enabled, and the extra 100 ms lets the other
     * premium rows re-bind.
     */
    private fun PreferenceFragmentCompat.becomeVip() {
        BillingClient.addTestPurchase(VipProduct.Vip.id, BillingClient.SkuType.INAPP)
        TestHost.idle(until = { findPreference<Preference>("pace")!!.isEnabled })
        TestHost.idle(timeoutMillis = 100)
    }

    @Test
    fun paceSummaryShowsThePaceInTheChosenUnits() {
        // With pace left at its default, units position 1 gives "5 mph" and position 2 gives "5
        // km/h": the number stays 5 and only the unit label changes.
        val (_, settings) = openSettings()
        settings.choose(R.string.pref_distance_units_title, 1)
        assertEquals("miles", prefs.getString("distance_units", null))
        assertEquals("5 mph", settings.summaryOf(R.string.pref_pace_title))
        settings.choose(R.string.pref_distance_units_title, 2)
        assertEquals("5 km/h", settings.summaryOf(R.string.pref_pace_title))
    }

    @Test
    fun changingTheActivityTypeResetsThePaceToItsSpeed() {
        // Units are set to km/h before the activity type, so the pace that position 3 ("cycling")
        // resets to 25.0 is shown as "25 km/h"; the stored value keeps one decimal while the
        // summary drops it.
        val (_, settings) = openSettings()
        settings.becomeVip()
        settings.choose(R.string.pref_distance_units_title, 2)
        settings.choose(R.string.pref_activity_type_title, 3)
        assertEquals("cycling", prefs.getString("activity_type", null))
        assertEquals("25.0", prefs.getString("pace", null))
        assertEquals("25 km/h", settings.summaryOf(R.string.pref_pace_title))
    }

    @Test
    fun premiumPreferencesAreDisabledForNonVipAndEnabledForVip() {
        val (_, settings) = openSettings()
        // Waiting for pace to turn disabled lets the asynchronous VIP check settle to non-VIP
        // before the assertions.
        TestHost.idle(until = { !settings.findPreference<Preference>("pace")!!.isEnabled })
        // Every key in PREFERENCE_KEYS must exist on the screen or !! throws; distance_units is
        // checked as a row that stays enabled without VIP.
        val premium = SettingsFragment.PREFERENCE_KEYS.map { settings.findPreference<Preference>(it)!! }
        assertTrue(premium.none { it.isEnabled })
        assertTrue(settings.findPreference<Preference>("distance_units")!!.isEnabled)
        // The on-screen row is checked as well, so the enabled state must reach the bound view and
        // not only the Preference object.
        assertFalse(settings.row(R.string.pref_pace_title).isEnabled)

        settings.becomeVip()
        assertTrue(premium.all { it.isEnabled })
        assertTrue(settings.row(R.string.pref_pace_title).isEnabled)
    }

    @Test
    fun changingASettingStampsLastUpdateSettings() {
        val (_, settings) = openSettings()
        // Removing the stamp and capturing the time before the click makes the >= check prove that
        // this click wrote it; commit writes synchronously, so the removal is done before the
        // click.
        prefs.edit().remove("last_update_settings").commit()
        val before = System.currentTimeMillis()
        settings.row(R.string.pref_distance_markers_title).performClick()
        // One click turns distance_markers off, so it was on before the click.
        assertFalse(prefs.getBoolean("distance_markers", true))
        assertTrue(prefs.getLong("last_update_settings", 0L) >= before)
    }

    @Test
    fun theChosenMapStyleIsTheOneTheMapApplies() {
        val (activity, settings) = openSettings()
        settings.becomeVip()
        // The map style row holds a child view with id dark that is clicked directly, and the
        // summary then shows the dark style's text.
        settings.row(R.string.pref_map_style_title).findViewById<View>(R.id.dark).performClick()
        TestHost.idle(timeoutMillis = 100)
        assertEquals(app.getString(R.string.map_style_summary_dark), settings.summaryOf(R.string.pref_map_style_title))

        openDrawerItem(activity, R.id.navMap)
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        var map: GoogleMap? = null
        // getMapAsync hands the map over through a callback, so map is filled in later and the
        // wait below polls it.
        home.childFragmentManager.fragments.filterIsInstance<SupportMapFragment>().single().getMapAsync { map = it }
        TestHost.idle(until = { map?.mapStyle != null })
        val dark = app.resources.openRawResource(R.raw.dark_style).bufferedReader().use { it.readText() }
        // The style JSON set on the map must equal the raw dark_style resource character for
        // character.
        assertEquals(dark, map!!.mapStyle!!.json)
    }

    /** A new start of the app: a new GPSFakerApplication on the same storage, the previous Koin stopped. */
    private fun restartApp() {
        // Koin keeps one global context, so it is stopped before the new application starts.
        stopKoin()
        val application = GPSFakerApplication()
        // Application.attach is not public, so reflection calls it with the test application's
        // base context, giving the new instance the same files and preferences before onCreate
        // runs.
        Application::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }.invoke(application, app.baseContext)
        application.onCreate()
    }

    private fun signIn(uid: String) {
        // The result Intent carries only the account id, and the success and failure callbacks do
        // nothing; the wait ends once FirebaseAuth reports a current user.
        AuthManager(app).handleSignInResult(Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, uid), {}, {})
        TestHost.idle(until = { FirebaseAuth.getInstance().currentUser != null })
    }

    /**
     * A user who bought VIP, then VIP+. From the restarts on the licence server is out of reach, so
     * the start's purchase check keeps the purchases and the user (a refusal would sign the user out
     * while the settings sync that starts beside it runs).
     */
    @Test
    fun vipPlusSettingsReachTheCloudAndComeBackOnAFreshInstall() {
        // The same id is used for both sign-ins, so the second session reads the document the
        // first one wrote.
        val uid = "settings-sync-user"
        val (_, settings) = openSettings {
            signIn(uid)
            BillingClient.addTestPurchase(VipProduct.Vip.id, BillingClient.SkuType.INAPP)
            BillingClient.addTestPurchase(VipProduct.VipPlus.id, BillingClient.SkuType.SUBS)
        }
        TestHost.idle(until = { settings.findPreference<Preference>("pace")!!.isEnabled })
        // Position 1 stores "running", the value later expected both in the cloud document and
        // back in the preferences.
        settings.choose(R.string.pref_activity_type_title, 1)
        home.pause().stop().destroy()

        // Kept so the finally block can put the base URL back for later tests in the same JVM.
        val api = System.getProperty(NetworkDataSource.BASE_URL_PROPERTY)
        System.setProperty(NetworkDataSource.BASE_URL_PROPERTY, "http://localhost:1/")
        try {
            // The document at users/<uid>/settings/settings.
            val cloud = FirebaseFirestore.getInstance().collection("users").document(uid)
                .collection("settings").document("settings")
            restartApp()
            TestHost.idle(until = { cloud.get().result.exists() })
            // The activity type chosen before the restart, "running", is read back from the
            // uploaded document.
            assertEquals("running", cloud.get().result.toObject(FirebaseSettings::class.java)!!.AT)

            // A fresh install: no local settings; the user signs in and the VIP+ purchase is restored
            FirebaseAuth.getInstance().signOut()
            // commit writes synchronously, so the preferences are empty on storage before the
            // restart reads them.
            prefs.edit().clear().commit()
            signIn(uid)
            val vipPlus = Purchase(VipProduct.VipPlus, "settings-sync-token", System.currentTimeMillis())
            // The VIP+ purchase is saved on a worker thread through PurchaseRepository, so the new
            // application starts with it on record.
            onWorker { PurchaseRepository(app).save(vipPlus) }
            restartApp()
            // The emptied preferences have no last_sync_settings_date, so its appearance marks a
            // completed download.
            TestHost.idle(until = { prefs.contains("last_sync_settings_date") })
            assertEquals("running", prefs.getString("activity_type", null))
            // A pace of 10.0 comes back with "running" although pace was never set in this test.
            assertEquals("10.0", prefs.getString("pace", null))
            // The restored last_update_settings must equal the LU value of the cloud document
            // exactly, not a new time taken during the restore.
            assertEquals(cloud.get().result.toObject(FirebaseSettings::class.java)!!.LU, prefs.getLong("last_update_settings", 0L))
        } finally {
            // Runs even when an assertion fails, so later tests still see the previous base URL.
            System.setProperty(NetworkDataSource.BASE_URL_PROPERTY, api)
        }
    }
}
