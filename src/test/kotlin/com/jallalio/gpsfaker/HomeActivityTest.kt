/*
 * Robolectric tests of HomeActivity: drawer navigation, share and rate intents, GPX import by
 * picker, VIEW and SEND intents, shared route links read from Firestore, sign-in from the drawer
 * header, the VIP chip and the purchase sync at start. The top-level helpers tap drawer items,
 * find the shown fragment and wait for the map screen's GoogleMap. They all go through
 * TestHost.idle, so results posted back from background work arrive before the assertions.
 */
package com.jallalio.gpsfaker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.BillingClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.chip.Chip
import com.google.android.material.navigation.NavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.data.persistence.firebase.toFirebaseRoute
import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.ui.about.AboutFragment
import com.jallalio.gpsfaker.ui.map.HomeFragment
import com.jallalio.gpsfaker.ui.purchase.list.PurchasesFragment
import com.jallalio.gpsfaker.ui.savedroutes.SavedRoutesFragment
import com.jallalio.gpsfaker.ui.settings.SettingsFragment
import lib.core.billing.model.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Runs the item's menu action as a tap would, then drains the main looper once, because until is
 * true at the first check.
 */
fun HomeActivity.tapDrawerItem(id: Int) {
    findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
    TestHost.idle(until = { true })
}

/**
 * The fragment the drawer swaps into the container; null while none is there.
 */
fun HomeActivity.shownFragment() = supportFragmentManager.findFragmentById(R.id.container)

/** The map of the shown map screen, once that screen has drawn something (or after the bounded wait). */
fun HomeActivity.shownMap(until: (GoogleMap) -> Boolean = { true }): GoogleMap {
    var map: GoogleMap? = null
    // Each pass asks again for the SupportMapFragment and its map, since either may not exist yet.
    // getMapAsync's callback fills map, and until decides whether the map shows enough.
    TestHost.idle(until = {
        val home = shownFragment() as? HomeFragment
        (home?.childFragmentManager?.findFragmentById(R.id.map) as? SupportMapFragment)?.getMapAsync { map = it }
        map?.let(until) ?: false
    })
    // If no map arrived before the timeout, map!! throws. If until never held, the last map seen
    // is still returned and the caller's own assertion decides.
    return map!!
}

/**
 * Concatenates the points of all polylines in the map's order; repeated points are kept.
 */
fun GoogleMap.drawnPoints() = polylines.flatMap { it.points }

/**
 * One-segment walking route whose id equals its created value, with distance 2500.
 */
fun testRoute(name: String, created: Long, vararg points: LatLng) = Route(
    id = created, created = created, name = name, segments = listOf(Segment(points.toList())),
    distance = 2500, activityType = ActivityType.Walking
)

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : KoinCleanup() {

    // A getter, so each use reads the Application that Robolectric made for the running test.
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun drawerItemsShowTheirScreensWithTheToolbarOnAllButTheMap() {
        val activity = TestHost.launchHome().get()
        val toolbar = activity.findViewById<View>(R.id.toolbar)
        // The map screen starts with the toolbar hidden.
        assertFalse(toolbar.isShown)
        // The map appears twice, so returning to it from different screens must hide the toolbar
        // each time. Every step checks the fragment class, and that the toolbar is shown exactly
        // when the screen is not HomeFragment.
        for ((item, screen) in listOf(
            R.id.navSettings to SettingsFragment::class.java,
            R.id.navMap to HomeFragment::class.java,
            R.id.navMyRoutes to SavedRoutesFragment::class.java,
            R.id.navPurchases to PurchasesFragment::class.java,
            R.id.navAbout to AboutFragment::class.java,
            R.id.navMap to HomeFragment::class.java
        )) {
            activity.tapDrawerItem(item)
            assertEquals(screen, activity.shownFragment()?.javaClass)
            assertEquals(screen != HomeFragment::class.java, toolbar.isShown)
        }
    }

    @Test
    fun shareAndRateSendTheirIntents() {
        val activity = TestHost.launchHome().get()
        activity.tapDrawerItem(R.id.navShare)
        // Share is started through a chooser, so the SEND intent is its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT))
        activity.tapDrawerItem(R.id.navRate)
        // nextStartedActivity hands out started intents in order, so after the share chooser this
        // is the rate intent.
        val rate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.jallalio.gpsfaker", rate.dataString)
    }

    @Test
    fun importGpxFromThePickerOpensTheMapWithTheRoute() {
        val activity = TestHost.launchHome().get()
        activity.tapDrawerItem(R.id.navImportGpx)
        // The started intent is a chooser that wraps GET_CONTENT; the result must go back against
        // that same intent.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // Returns a GPX file URI as a pick would. The file holds the given point and one 0.01
        // further in each coordinate.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(gpxFile("picked", 40.1, -3.1)))
        assertTrue(activity.shownMap { it.polylines.isNotEmpty() }.drawnPoints().contains(LatLng(40.1, -3.1)))
    }

    @Test
    fun viewIntentWithAGpxFileOpensTheMapWithTheRoute() {
        val intent = Intent(Intent.ACTION_VIEW, gpxFile("viewed", 41.2, 2.2))
        val activity = TestHost.launchHome(intent).get()
        val points = activity.shownMap { it.polylines.isNotEmpty() }.drawnPoints()
        // For 41.2, 2.2 the points are (41.2, 2.2) and (41.21, 2.21). The second is computed with
        // the same expression gpxFile uses, so the doubles match exactly. distinct ignores how
        // many polylines draw each point.
        assertEquals(listOf(LatLng(41.2, 2.2), LatLng(41.2 + 0.01, 2.2 + 0.01)), points.distinct())
    }

    @Test
    fun sendIntentWithAFileThatIsNotGpxShowsTheImportErrorAndKeepsTheMap() {
        // The name ends in .gpx but the content is not GPX; it reaches the app as the SEND
        // intent's EXTRA_STREAM.
        val file = File(app.filesDir, "notes.gpx").apply { writeText("just some notes") }
        val intent = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        val activity = TestHost.launchHome(intent).get()
        // The error toast comes after background parsing, so the test waits for any toast before
        // comparing its text.
        TestHost.idle(until = { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(app.getString(R.string.import_gpx_error), ShadowToast.getTextOfLatestToast())
        // Without a condition, shownMap returns the first map it sees, and that map must have no
        // polylines.
        assertTrue(activity.shownMap().polylines.isEmpty())
    }

    @Test
    fun sendIntentWithPlainTextOpensTheMap() {
        // A SEND with only text has no file to import; the map screen must still be shown.
        val activity = TestHost.launchHome(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello")).get()
        assertTrue(activity.shownFragment() is HomeFragment)
    }

    @Test
    fun anOrdinaryLaunchKeepsTheMapScreenThatOnCreateAdded() {
        val created = mutableListOf<Fragment>()
        // beforeCreate runs before setup, so the callback sees every HomeFragment created during
        // launch. A list holding only the shown fragment means launch handling added no second map
        // screen.
        val activity = TestHost.launchHome { it.supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                    if (f is HomeFragment) created.add(f)
                }
            }, false) }.get()
        assertEquals(listOf(activity.shownFragment()), created)
    }

    @Test
    fun sharedRouteLinkOpensThatRouteFromTheCloud() {
        // A two-point route written to the share collection, in the Firebase form the app reads,
        // under the id that the link's query carries.
        val route = testRoute("Shared", 1_700_000_000_001, LatLng(48.85, 2.35), LatLng(48.86, 2.36))
        FirebaseFirestore.getInstance().collection("share").document("shared-home-1").set(route.toFirebaseRoute())
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://routes.example/route?id=shared-home-1"))
        val activity = TestHost.launchHome(link).get()
        // The drawn points, without repeats, must equal the route's points in order.
        assertEquals(route.points, activity.shownMap { it.polylines.isNotEmpty() }.drawnPoints().distinct())
    }

    @Test
    fun sharedRouteLinkWithAnUnknownIdOpensTheEmptyMap() {
        // An id with no document in the share collection.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://routes.example/route?id=no-such-route"))
        val activity = TestHost.launchHome(link).get()
        assertTrue(activity.shownFragment() is HomeFragment)
        assertTrue(activity.shownMap().polylines.isEmpty())
    }

    @Test
    fun signInFromTheDrawerHeaderShowsTheUser() {
        val activity = TestHost.launchHome().get()
        // Header view 0 is the header whose click starts sign-in.
        val header = activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        header.performClick()
        val signIn = shadowOf(activity).nextStartedActivityForResult.intent
        // A successful result with account id, name and email extras. The header title should then
        // show the name, the subtitle the email, and the progress view should end GONE.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "home-user-1")
            .putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "Ada Lovelace")
            .putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, "ada@example.org"))
        val title = header.findViewById<TextView>(R.id.navHeaderTitle)
        TestHost.idle(until = { title.text == "Ada Lovelace" })
        assertEquals("Ada Lovelace", title.text)
        assertEquals("ada@example.org", header.findViewById<TextView>(R.id.navHeaderSubtitle).text)
        assertEquals(View.GONE, header.findViewById<View>(R.id.navHeaderProgress).visibility)
    }

    @Test
    fun signInWithoutAnAccountShowsTheErrorAndStopsTheSpinner() {
        val activity = TestHost.launchHome().get()
        val header = activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        header.performClick()
        // RESULT_OK with no account extras must be treated as a failed sign-in.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        TestHost.idle(until = { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(app.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, header.findViewById<View>(R.id.navHeaderProgress).visibility)
    }

    @Test
    fun toolbarButtonOpensTheDrawerWithTheVipPlusChip() {
        val activity = TestHost.launchHome().get()
        // The repository comes from the app's Koin graph, so the activity reads the same purchases
        // that the test saves.
        val purchases = GlobalContext.get().get<PurchaseRepository>()
        onWorker { purchases.save(Purchase(VipProduct.VipPlus, "home-vip-plus", 1L)) }
        // android.R.id.home is the toolbar's navigation button, which opens the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        // The chip is refreshed only when the drawer starts opening.
        val chip = activity.findViewById<Chip>(R.id.inAppChip)
        TestHost.idle(until = { chip.visibility == View.VISIBLE })
        assertEquals("VIP+", chip.text.toString())
    }

    @Test
    fun purchaseSyncAtStartStoresAPurchaseTheServerRefusesAsInactive() {
        // Registers a Vip purchase with the billing client before launch so that the start-up sync
        // finds it; KoinCleanup clears it after the test.
        val purchase = BillingClient.addTestPurchase(VipProduct.Vip.id, BillingClient.SkuType.INAPP)
        TestHost.launchHome()
        val repository = GlobalContext.get().get<PurchaseRepository>()
        // The sync runs in the background, so the test polls the repository until a record
        // appears.
        TestHost.idle(until = { onWorker { repository.getAllPurchases() }.isNotEmpty() })
        val stored = onWorker { repository.getAllPurchases() }.single()
        assertEquals(purchase.purchaseToken, stored.token)
        // The single stored record keeps the billing token and has active false.
        assertFalse(stored.active)
    }

    // Writes a GPX 1.1 track with one segment of two points, (lat, lng) and (lat + 0.01, lng +
    // 0.01), to filesDir and returns its file URI. trimMargin strips the second line's margin up
    // to the bar.
    private fun gpxFile(name: String, lat: Double, lng: Double): Uri {
        val file = File(app.filesDir, "$name.gpx")
        file.writeText(
            """<?xml version="1.0"?><gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1"><trk><trkseg>
              |<trkpt lat="$lat" lon="$lng"/><trkpt lat="${lat + 0.01}" lon="${lng + 0.01}"/></trkseg></trk></gpx>""".trimMargin()
        )
        return Uri.fromFile(file)
    }
}
