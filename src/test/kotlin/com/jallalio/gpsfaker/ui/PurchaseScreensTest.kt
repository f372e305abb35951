/*
 * Drives the purchase-related screens of HomeActivity under Robolectric, launched through
 * TestHost. The test BillingClient supplies placeholder prices, records launched flows and adds
 * test purchases. Screens are opened from the navigation drawer, and TestHost.idle waits on a
 * condition before any view is read. Stored purchases are read from PurchaseRepository on a
 * background thread, and texts and viewWithText walk the view tree to find what a list shows. The
 * upgrade test follows the result from UpgradeActivity back into HomeActivity and on to the
 * billing flow it starts.
 */
package com.jallalio.gpsfaker.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.navigation.NavigationView
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.HomeActivity
import com.jallalio.gpsfaker.KoinCleanup
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.TestHost
import com.jallalio.gpsfaker.ViewIds
import com.jallalio.gpsfaker.f.route.VipProduct
import lib.core.billing.model.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The upgrade screen and purchase flow, the purchases screen and the about screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class PurchaseScreensTest : KoinCleanup() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * performIdentifierAction runs the drawer item's action as a tap would. The wait ends only
     * once the first fragment's view has been laid out, so later lookups find its views.
     */
    private fun open(itemId: Int): HomeActivity = TestHost.launchHome().get().also {
        it.findViewById<NavigationView>(ViewIds.navigationView).menu.performIdentifierAction(itemId, 0)
        TestHost.idle(until = { it.supportFragmentManager.fragments.firstOrNull()?.view?.isLaidOut == true })
    }

    /** Room refuses the main thread. */
    private fun storedPurchases(): List<Purchase> =
        Executors.newSingleThreadExecutor().submit(Callable { PurchaseRepository(app).getAllPurchases() }).get()

    /**
     * Collects every TextView's text under view, depth first; buttons and chips count, since they
     * are TextViews. Other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first TextView, in depth-first order, whose text equals text exactly, or null.
     */
    private fun viewWithText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun upgradeForVipPlusOffersOnlyVipPlusAndItsUnpaidFlowStoresNothing() {
        val home = TestHost.launchHome().get()
        home.upgrade(VipProduct.VipPlus)
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(UpgradeActivity::class.java.name, started.intent.component!!.className)

        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, started.intent).setup().get()
        val action = upgrade.findViewById<MaterialButton>(R.id.upgradeAction)
        // The price arrives asynchronously, so the test waits until it shows in the button before
        // comparing the whole label.
        TestHost.idle(until = { action.text.contains(BillingClient.PLACEHOLDER_PRICE) })
        assertEquals(app.getString(R.string.upgrade_dialog_action) + " - " + BillingClient.PLACEHOLDER_PRICE, action.text.toString())
        // Upgrading for VIP+ hides the product chips and preselects the VIP+ chip.
        assertEquals(View.GONE, upgrade.findViewById<View>(R.id.chipGroup).visibility)
        assertTrue(upgrade.findViewById<Chip>(R.id.chipVIPPlus).isChecked)

        action.performClick()
        val result = shadowOf(upgrade)
        assertTrue(upgrade.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The chosen chip id travels back in CHIP_ID_EXTRA; 0 is the default read when the extra
        // is absent.
        assertEquals(R.id.chipVIPPlus, result.resultIntent.getIntExtra("CHIP_ID_EXTRA", 0))

        // Handing the result to HomeActivity starts the billing flow, and only for the VIP+
        // product id.
        shadowOf(home).receiveResult(started.intent, result.resultCode, result.resultIntent)
        TestHost.idle(until = { BillingClient.getLaunchedFlows().isNotEmpty() })
        assertEquals(listOf(VipProduct.VipPlus.id), BillingClient.getLaunchedFlows())
        TestHost.idle()
        // Idling again lets the remaining work finish. With no test purchase added, nothing is
        // stored.
        assertTrue(storedPurchases().isEmpty())
    }

    @Test
    fun aPurchaseIsAcknowledgedOrConsumedStoredAndListed() {
        val home = open(R.id.navPurchases)
        // The test purchases are added after the screen is open. The list shows two rows once both
        // are handled.
        val vipPlus = BillingClient.addTestPurchase(VipProduct.VipPlus.id, BillingClient.SkuType.SUBS)
        val vip = BillingClient.addTestPurchase(VipProduct.Vip.id, BillingClient.SkuType.INAPP)
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        TestHost.idle(until = { list.childCount == 2 })

        // The subscription is acknowledged while the in-app purchase is not, yet both tokens are
        // stored.
        assertTrue(vipPlus.isAcknowledged)
        assertFalse(vip.isAcknowledged)
        assertEquals(setOf(vipPlus.purchaseToken, vip.purchaseToken), storedPurchases().map { it.token }.toSet())
        assertEquals(View.VISIBLE, list.visibility)
        // Only the in-app purchase's time is formatted, but every row must contain the
        // purchased-on text for that date. So both test purchases have to fall on the same day.
        val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date(vip.purchaseTime))
        val rows = (0 until 2).map { texts(list.getChildAt(it)) }
        // The first text in each row is the product name; row order is not checked.
        assertEquals(setOf("VIP", "VIP+"), rows.map { it.first() }.toSet())
        assertTrue(rows.all { app.getString(R.string.purchased_on, date) in it })
    }

    @Test
    fun withNoPurchasesTheEmptyStateButtonOpensTheUpgradeScreen() {
        val home = open(R.id.navPurchases)
        TestHost.idle(until = { home.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.emptyLayout).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.recyclerView).visibility)

        home.findViewById<View>(R.id.emptyButton).performClick()
        assertEquals(UpgradeActivity::class.java.name, shadowOf(home).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun aboutShowsItsCardsAndTheLicencesRowOpensTheLicences() {
        val home = open(R.id.navAbout)
        val list = home.findViewById<RecyclerView>(ViewIds.recyclerView)
        // The about list has three cards. The list is scrolled to the third, and its texts are
        // added to those already gathered.
        TestHost.idle(until = { list.adapter!!.itemCount == 3 })
        val shown = texts(list).toMutableList()
        list.scrollToPosition(2)
        // A short idle with no condition follows each scroll, before texts are read or clicked.
        TestHost.idle(timeoutMillis = 100)
        shown += texts(list)
        for (text in listOf(R.string.app_name, R.string.about_licenses, R.string.about_libraries, R.string.about_icons)) {
            assertTrue(app.getString(text) in shown)
        }
        assertTrue("Retrofit - Square, Inc." in shown)

        list.scrollToPosition(0)
        TestHost.idle(timeoutMillis = 100)
        (viewWithText(list, app.getString(R.string.about_licenses))!!.parent.parent as View).performClick()
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
