/*
 * Exercises the purchase, snap, route and settings use cases against NetworkDataSource,
 * LocalDataSource and PurchaseRepository. Most tests use the server reached through TestHost.
 * serverDown instead points NetworkDataSource at a local port with nothing listening, to show what
 * each use case does when requests fail. Outcomes are read afterwards from stored state and from
 * messages logged under the Analytics tag, matched by their leading event name. The route and
 * settings tests first sign a user in through FirebaseAuth, with a different uid in each test.
 */
package com.jallalio.gpsfaker.network

import android.content.Intent
import androidx.preference.PreferenceManager
import arrow.core.Either
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.KoinCleanup
import com.jallalio.gpsfaker.TestHost
import com.jallalio.gpsfaker.domain.usecase.PurchaseSubscriptionSync
import com.jallalio.gpsfaker.domain.usecase.SnapRouteToRoadsUseCase
import com.jallalio.gpsfaker.domain.usecase.SubscriptionSync
import com.jallalio.gpsfaker.domain.usecase.SyncRoutesUseCase
import com.jallalio.gpsfaker.domain.usecase.SyncSettingsUseCase
import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.f.route.sumTotalDistance
import com.jallalio.gpsfaker.onWorker
import lib.core.analytics.Analytics
import lib.core.billing.model.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SyncTest : KoinCleanup() {
    private val context = RuntimeEnvironment.getApplication()
    private val local by lazy { LocalDataSource(context) }
    private val purchases by lazy { PurchaseRepository(context) }

    /**
     * Matching is by prefix, so a message with more text after the event name still counts.
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith(event) }

    /** A NetworkDataSource whose server does not answer: its base URL names a closed local port. */
    private fun <T> serverDown(block: (NetworkDataSource) -> T): T {
        TestHost.server
        val before = System.getProperty(NetworkDataSource.BASE_URL_PROPERTY)
        // ServerSocket(0) takes a free port and use closes it at once, so the URL names a port
        // with no listener.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty(NetworkDataSource.BASE_URL_PROPERTY, "http://localhost:$port/")
        try {
            // The NetworkDataSource is created after the property is set, so block gets one aimed
            // at the closed port.
            return block(NetworkDataSource())
        } finally {
            // Restoring the old value in finally keeps the closed port from reaching later tests,
            // even when an assertion inside block fails.
            System.setProperty(NetworkDataSource.BASE_URL_PROPERTY, before)
        }
    }

    private fun server() = NetworkDataSource().also { TestHost.server }

    private fun signIn(uid: String) {
        // The account comes from GoogleSignIn's result intent with the uid as the account id
        // extra. Its id token is then exchanged for a Firebase credential.
        val account = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, uid)).result
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
    }

    @Test
    fun purchasesTheServerRefusesAreStoredInactive() {
        val inApp = Purchase(VipProduct.Vip, "tok-inapp", 1)
        val subscription = Purchase(VipProduct.VipPlus, "tok-subs", 2)
        onWorker {
            purchases.save(inApp)
            purchases.save(subscription)
            // Both syncs answer Right(false) when the server refuses the purchase, and the stored
            // purchases then report inactive.
            assertEquals(Either.Right(false), PurchaseSubscriptionSync(purchases, local, server(), Analytics()).execute(listOf(inApp)))
            assertEquals(Either.Right(false), SubscriptionSync(purchases, server(), Analytics()).execute(listOf(subscription)))
            assertFalse(purchases.isActive(inApp))
            assertFalse(purchases.isActive(subscription))
        }
        // These checks run after onWorker returns, once each refusal has logged its cancelled
        // event.
        assertTrue(logged("product_cancelled"))
        assertTrue(logged("subscription_cancelled"))
    }

    @Test
    fun purchasesAreKeptWhenTheServerIsUnreachable() {
        val inApp = Purchase(VipProduct.Vip, "tok-inapp", 1)
        val subscription = Purchase(VipProduct.VipPlus, "tok-subs", 2)
        serverDown { network ->
            onWorker {
                purchases.save(inApp)
                purchases.save(subscription)
                assertEquals(Either.Right(false), PurchaseSubscriptionSync(purchases, local, network, Analytics()).execute(listOf(inApp)))
                assertEquals(Either.Right(false), SubscriptionSync(purchases, network, Analytics()).execute(listOf(subscription)))
                // An unreachable server shows up as Left(Option.None) from the network call, while
                // both syncs still answer Right(false). Unlike a refusal, the purchases stay
                // active and no cancelled event is logged.
                assertEquals(Either.Left(Option.None), network.getProductSubscription(VipProduct.Vip.id, inApp.token))
                assertTrue(purchases.isActive(inApp))
                assertTrue(purchases.isActive(subscription))
            }
        }
        assertFalse(logged("product_cancelled"))
        assertFalse(logged("subscription_cancelled"))
    }

    @Test
    fun anEmptyInAppListDeletesStoredInAppPurchases() {
        onWorker {
            purchases.save(Purchase(VipProduct.Vip, "tok-inapp", 1))
            purchases.save(Purchase(VipProduct.VipPlus, "tok-subs", 1))
            // An empty in-app list removes the stored in-app purchase but keeps the subscription,
            // whose token is the only one left.
            assertEquals(Either.Right(false), PurchaseSubscriptionSync(purchases, local, server(), Analytics()).execute(emptyList()))
            assertEquals(listOf("tok-subs"), purchases.getAllPurchases().map { it.token })
        }
    }

    /**
     * The first segment is already flagged snapped through its true argument. The second is five
     * drawn points heading north.
     */
    private val snapped = Segment(listOf(LatLng(0.0, 0.0), LatLng(0.0, 0.001)), true)
    private val drawn = Segment((0..4).map { LatLng(0.001 * it, 0.002) })
    private val drawnRoute = Route(id = 9, created = 10, name = "walk", segments = listOf(snapped, drawn), distance = 1,
            activityType = ActivityType.Running)

    @Test
    fun snapSendsOnlyUnsnappedSegmentsAndUsesACredit() {
        val result = onWorker { SnapRouteToRoadsUseCase(local, server(), Analytics()).execute(drawnRoute) }
        val route = (result as Either.Right).value
        // The drawn segment comes back flagged snapped with its points as sent, and the
        // already-snapped one is left as it was.
        assertEquals(listOf(snapped, Segment(drawn.points, true)), route.segments)
        // The new distance is each segment's own distance added up, so the gap between one
        // segment's end and the next one's start is not in the expected total.
        assertEquals(listOf(snapped).sumTotalDistance() + listOf(drawn).sumTotalDistance(), route.distance)
        // One snap credit is used: 2 remain here, against 3 when the server is down.
        assertEquals(2, local.getSnapAvailable())
        assertTrue(logged("snap_success"))
    }

    @Test
    fun snapWithTheServerDownGivesLeft() {
        val result = serverDown { network -> onWorker { SnapRouteToRoadsUseCase(local, network, Analytics()).execute(drawnRoute) } }
        // With the server down the result is Left(Option.None), no credit is spent and snap_error
        // is logged.
        assertEquals(Either.Left(Option.None), result)
        assertEquals(3, local.getSnapAvailable())
        assertTrue(logged("snap_error"))
    }

    /**
     * The end point's latitude depends on the id. So the two copies of one id differ only in
     * created and name.
     */
    private fun route(id: Long, created: Long, name: String) = Route(id = id, created = created, name = name, distance = 111,
            activityType = ActivityType.Running, segments = listOf(Segment(listOf(LatLng(1.0, 2.0), LatLng(1.0 + id / 1000.0, 2.0)))))

    @Test
    fun routesSyncBothWaysAndTheNewerCopyWins() {
        signIn("routes-user")
        val network = NetworkDataSource()
        val sync = SyncRoutesUseCase(local, network)
        onWorker {
            // Ids 1 and 2 exist on one side only. Ids 3 and 4 exist on both sides, with the larger
            // created value in the cloud for 3 and on the device for 4.
            network.saveRoute(route(1, 100, "cloud only"))
            local.insertRoute(route(2, 100, "local only"))
            network.saveRoute(route(3, 200, "cloud newer"))
            local.insertRoute(route(3, 100, "local older"))
            local.insertRoute(route(4, 200, "local newer"))
            network.saveRoute(route(4, 100, "cloud older"))
            assertEquals(Either.Right(Unit), sync.execute(Unit))
            val expected = listOf(route(1, 100, "cloud only"), route(2, 100, "local only"), route(3, 200, "cloud newer"), route(4, 200, "local newer"))
            // Afterwards both sides hold all four routes, each id with the copy whose created
            // value is larger.
            assertEquals(expected, local.allRoutes.sortedBy { it.id })
            assertEquals(expected.map { it.name }, (network.getRoutes() as Either.Right).value.sortedBy { it.id }.map { it.name })
            // within an hour of the last sync nothing is fetched
            network.saveRoute(route(5, 300, "cloud later"))
            assertEquals(Either.Right(Unit), sync.execute(Unit))
            assertNull(local.getRouteById(5))
        }
    }

    @Test
    fun settingsRoundTripThroughTheCloud() {
        signIn("settings-user")
        val sync = SyncSettingsUseCase(local, NetworkDataSource())
        with(local) {
            // Several setters take strings, as a preference screen stores them, while the getters
            // below return typed values. For instance "2" comes back as 2, "cycling" as
            // ActivityType.Cycling and width 12 as 12f.
            setMapType("2"); setMapStyle(5); setActivityType("cycling"); setPace("21.5"); setEstimateSteps(true)
            setCenterRouteOnSave(false); setDistanceMarkers(false); setRoutePattern("line"); setRouteWidth(12)
            setRouteColor(0xFF00FF00.toInt()); setLastUpdateSettings(1234)
        }
        // Distance units are written straight into the default preferences and are checked to
        // round-trip as well.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("distance_units", "kilometers").commit()
        // nothing in the cloud yet: the local settings are written there
        onWorker { sync.execute(Unit) }
        // a fresh install of the same user reads them back
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit()
        // After the default shared preferences are cleared, the values asserted below are expected
        // to come back from the cloud copy written by the first sync.
        assertEquals(Either.Right(Unit), onWorker { sync.execute(Unit) })
        with(local) {
            assertEquals(listOf(2, 5, ActivityType.Cycling, 21.5f, true, false, false, "line", 12f, 0xFF00FF00.toInt(), 1234L),
                    listOf(mapType, mapStyle, activityType, pace, isEstimateSteps, isCenterRouteOnSave, isDistanceMarkers,
                            routePattern, routeWidth, routeColor, getLastUpdateSettings()))
            assertEquals("kilometers", getDistanceUnits())
        }
    }
}
