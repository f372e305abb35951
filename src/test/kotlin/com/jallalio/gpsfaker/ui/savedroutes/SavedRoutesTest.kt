/*
 * Checks the saved routes list that opens from HomeActivity's drawer: its order and rows, the
 * empty state, opening, deleting and swiping away a route, GPX export and cloud sync. Each test
 * stores its routes through LocalDataSource on a worker, opens the list with openSavedRoutes and
 * waits until the RecyclerView's adapter counts them. Rows are read through their view holders, so
 * they must have been laid out. Row menus show in popup windows that are found through the
 * application shadow, and effects are checked on both the list and the store.
 */
package com.jallalio.gpsfaker.ui.savedroutes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.HomeActivity
import com.jallalio.gpsfaker.KoinCleanup
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.TestHost
import com.jallalio.gpsfaker.data.persistence.firebase.toFirebaseRoute
import com.jallalio.gpsfaker.drawnPoints
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.onWorker
import com.jallalio.gpsfaker.shownFragment
import com.jallalio.gpsfaker.shownMap
import com.jallalio.gpsfaker.tapDrawerItem
import com.jallalio.gpsfaker.testRoute
import com.jallalio.gpsfaker.ui.UpgradeActivity
import com.jallalio.gpsfaker.ui.map.HomeFragment
import lib.core.billing.model.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SavedRoutesTest : KoinCleanup() {

    /**
     * The newer route's second argument is larger by 500 000; in newest-first order it sits at row
     * 0 and the older route at row 1.
     */
    private val older = testRoute("Morning walk", 1_600_000_000_000, LatLng(40.0, -3.0), LatLng(40.01, -3.01))
    private val newer = testRoute("Evening run", 1_600_000_500_000, LatLng(51.5, -0.1), LatLng(51.51, -0.11))
    private lateinit var activity: HomeActivity
    /**
     * Resolved through Koin on each access, so every call uses the store of the current test.
     */
    private val store get() = GlobalContext.get().get<LocalDataSource>()
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun savedRoutesShowNewestFirstWithNameAndDistance() {
        openSavedRoutes(older, newer)
        assertEquals(listOf("Evening run", "Morning walk"), shownNames())
        // Uses the default distance unit, since this class sets no preference.
        assertEquals("Distance: 1.5 mi", row(0).findViewById<TextView>(R.id.distanceTextView).text.toString())
    }

    @Test
    fun theEmptyListButtonGoesBackToTheMap() {
        // With no routes stored, the list is empty and the empty button shows.
        openSavedRoutes()
        val button = activity.findViewById<View>(R.id.emptyButton)
        TestHost.idle(until = { button.isShown })
        assertTrue(button.isShown)
        button.performClick()
        TestHost.idle(until = { activity.shownFragment() is HomeFragment })
        assertTrue(activity.shownFragment() is HomeFragment)
    }

    @Test
    fun tappingARouteOpensItOnTheMap() {
        openSavedRoutes(older, newer)
        // Row 1 is the older route in newest-first order.
        row(1).performClick()
        TestHost.idle(until = { activity.shownFragment() is HomeFragment })
        // distinct drops repeated points before the comparison with the stored points.
        assertEquals(older.points, activity.shownMap { it.polylines.isNotEmpty() }.drawnPoints().distinct())
    }

    @Test
    fun deletingFromTheRowMenuRemovesTheRoute() {
        openSavedRoutes(older, newer)
        // Row 0 is the newer route, so the older one is left.
        tapRowMenu(0, R.string.menu_route_delete)
        TestHost.idle(until = { list.adapter!!.itemCount == 1 })
        assertEquals(listOf("Morning walk"), shownNames())
        assertEquals(listOf(older.id), onWorker { store.allRoutes }.map { it.id })
    }

    @Test
    fun swipingARouteLeftRemovesIt() {
        openSavedRoutes(older, newer)
        // The vertical centre of row 1, the older route.
        val y = row(1).top + row(1).height / 2f
        val start = SystemClock.uptimeMillis()
        // Step k sends x = width × (1 − k/10) − 5 at 10k ms, going from width − 5 at step 0 to
        // width × 0.1 − 5 at step 9, a right-to-left drag over 90 ms.
        fun touch(action: Int, step: Int) = list.dispatchTouchEvent(MotionEvent.obtain(
            start, start + step * 10, action, list.width * (1f - step / 10f) - 5, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..9).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 9)
        // One second lets the swipe's removal play out on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Both the store and the adapter must be down to one route before the rows are read.
        TestHost.idle(until = { onWorker { store.allRoutes }.size == 1 && list.adapter!!.itemCount == 1 })
        assertEquals(listOf("Evening run"), shownNames())
        assertEquals(listOf(newer.id), onWorker { store.allRoutes }.map { it.id })
    }

    @Test
    fun exportHandsAGpxShareIntentHoldingTheRoutePoints() {
        openSavedRoutes(newer)
        tapRowMenu(0, R.string.menu_route_gpx)
        // The GPX item has already started a chooser once tapRowMenu has idled.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/gpx+xml", share.type)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        val gpx = activity.contentResolver.openInputStream(stream)!!.bufferedReader().readText()
        // Each point must appear as a trkpt element whose attributes are the coordinates as Kotlin
        // prints the doubles.
        newer.points.forEach { assertTrue(gpx.contains("<trkpt lat=\"${it.latitude}\" lon=\"${it.longitude}\">")) }
    }

    @Test
    fun vipPlusSyncSignsInAndBringsACloudOnlyRouteIntoTheList() {
        val cloud = testRoute("Cloud hike", 1_600_000_900_000, LatLng(45.0, 7.0), LatLng(45.01, 7.01))
        // The cloud route goes under users/<account>/routes/<id>, and the account matches the one
        // the sign-in result gives below.
        FirebaseFirestore.getInstance().collection("users").document("saved-routes-user-1")
            .collection("routes").document(cloud.id.toString()).set(cloud.toFirebaseRoute())
        openSavedRoutes(older)
        val purchases = GlobalContext.get().get<PurchaseRepository>()
        // VipPlus is saved after launch, on a worker, so the sync tap sees it.
        onWorker { purchases.save(Purchase(VipProduct.VipPlus, "saved-routes-vip-plus", 1L)) }
        tapSync()
        // Sync starts the sign-in activity for a result.
        TestHost.idle(until = { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val signIn = shadowOf(activity).nextStartedActivityForResult.intent
        // The RESULT_OK intent carries the account id under which the Firestore document was
        // stored.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "saved-routes-user-1"))
        TestHost.idle(until = { shownNames().size == 2 })
        // The cloud route's second argument is the largest, so it comes first.
        assertEquals(listOf("Cloud hike", "Morning walk"), shownNames())
    }

    @Test
    fun syncWithoutVipPlusOpensTheUpgradeScreen() {
        openSavedRoutes(older)
        tapSync()
        TestHost.idle(until = { shadowOf(activity).peekNextStartedActivity() != null })
        val upgrade = shadowOf(activity).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, upgrade.component?.className)
        // MIN_PRODUCT_EXTRA names VipPlus as the product the upgrade screen asks for.
        assertEquals(VipProduct.VipPlus, upgrade.getParcelableExtra<VipProduct>("MIN_PRODUCT_EXTRA"))
    }

    private fun openSavedRoutes(vararg routes: Route) {
        activity = TestHost.launchHome().get()
        // Inserted after launch and before the list is opened.
        onWorker { routes.forEach { store.insertRoute(it) } }
        activity.tapDrawerItem(R.id.navMyRoutes)
        // With no routes, this holds as soon as the adapter is set and empty.
        TestHost.idle(until = { list.adapter?.itemCount == routes.size })
        // A further 100 ms lets the rows lay out before row() reads their view holders.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun tapSync() {
        // Checks that the toolbar is on screen, then fires the sync item by id without opening the
        // menu's views.
        activity.findViewById<Toolbar>(R.id.toolbar).apply { assertTrue(isShown) }.menu.performIdentifierAction(R.id.action_sync, 0)
    }

    /**
     * !! throws when the position has no laid-out view holder.
     */
    private fun row(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun shownNames(): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Reads the name on every row, so every row must be laid out.
        return (0 until list.adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.routeNameTextView).text.toString() }
    }

    /** Opens the row's overflow menu and taps the item with the given title. */
    private fun tapRowMenu(position: Int, title: Int) {
        row(position).findViewById<View>(R.id.moreImageView).performClick()
        // The overflow menu shows in the latest popup window; the first ListView inside it is
        // taken.
        val menu = findList(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        // Matches each item's text against the localized title; first throws when nothing matches.
        val index = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == activity.getString(title) }
        menu.performItemClick(null, index, 0)
        TestHost.idle(until = { true })
        // A second of main-looper time lets the chosen action and its list update finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Searches depth-first and returns null when the tree holds no ListView, unlike the throwing
     * version in MapJobsTest.
     */
    private fun findList(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findList(group.getChildAt(it)) } }
}
