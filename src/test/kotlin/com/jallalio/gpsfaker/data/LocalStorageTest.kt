/*
 * Robolectric tests of local storage. They cover routes in LocalDataSource, the purchases database
 * and its migration from version 1, and active and inactive records in PurchaseRepository. They
 * also check VIP+ precedence in the purchase use cases, plus one-shot flags and snap credits. Room
 * calls run through onWorker against the test's Application.
 */
package com.jallalio.gpsfaker.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import arrow.core.Either
import com.google.android.gms.maps.model.LatLng
import com.jallalio.billing.persistence.PurchaseDatabase
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.KoinCleanup
import com.jallalio.gpsfaker.domain.usecase.GetActivePurchaseUseCase
import com.jallalio.gpsfaker.domain.usecase.IsPurchasedUseCase
import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.onWorker
import lib.core.billing.model.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStorageTest : KoinCleanup() {
    private val context = RuntimeEnvironment.getApplication()
    private val local by lazy { LocalDataSource(context) }

    /**
     * Every optional field is set, and there are two segments, the first flagged true with three
     * points. A read-back must therefore keep segment order, point order and flags. created is id
     * * 10, so id 7 gives 70.
     */
    private fun route(id: Long, mocked: Boolean = false) = Route(id = id, created = id * 10, name = "route $id", distance = 420,
            activityType = ActivityType.Cycling, accuracy = 3f, altitude = 12f, bearing = 90f, isMocked = mocked,
            segments = listOf(Segment(listOf(LatLng(1.0, 2.0), LatLng(1.5, 2.5), LatLng(1.2, 2.1)), true),
                    Segment(listOf(LatLng(3.0, 4.0), LatLng(3.1, 4.1)))))

    @Test
    fun savedRouteReadsBackWithItsSegmentsAndPoints() {
        val saved = route(7)
        onWorker { local.insertRoute(saved) }
        // Route equality compares all fields, segments and points included.
        assertEquals(listOf(saved), onWorker { local.allRoutes })
        assertEquals(saved, onWorker { local.getRouteById(7) })
    }

    @Test
    fun clearMockedRouteRemovesOnlyTheMockedRoute() {
        onWorker {
            local.insertRoute(route(1))
            local.insertRoute(route(2, mocked = true))
        }
        // mockedRoute finds the route saved with isMocked true, here route 2.
        assertEquals(route(2, mocked = true), onWorker { local.mockedRoute })
        onWorker { local.clearMockedRoute() }
        assertNull(onWorker { local.mockedRoute })
        // Clearing removes only the mocked route, and route 1 remains.
        assertEquals(listOf(route(1)), onWorker { local.allRoutes })
    }

    @Test
    fun purchasesDatabaseMigratesFromVersionOne() {
        // The app's start already opened the purchases database; start again from a version-1 file.
        onWorker { PurchaseRepository(context).getAllPurchases() }
        // Closes and forgets the Room singleton by reflection, so the next PurchaseRepository
        // opens the file again.
        val field = PurchaseDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as RoomDatabase).close()
        field.set(null, null)
        // The billing file is replaced by a hand-made version-1 table with product, token as
        // primary key and timestamp, and no active column.
        context.deleteDatabase("billing")
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("billing"), null).apply {
            execSQL("CREATE TABLE purchases (product TEXT NOT NULL, token TEXT PRIMARY KEY NOT NULL, timestamp INTEGER NOT NULL)")
            execSQL("INSERT INTO purchases VALUES ('faker_vip', 'tok-1', 1234)")
            // This sets SQLite's user_version, which Room reads as the schema version it must
            // migrate from.
            version = 1
            close()
        }
        // Opening through the repository migrates the file. The row must keep its product id,
        // token and timestamp, and active must read true.
        val purchases = onWorker { PurchaseRepository(context).getAllPurchases() }
        assertEquals(listOf("faker_vip" to "tok-1"), purchases.map { it.product.id to it.token })
        assertEquals(1234L, purchases[0].timestamp)
        assertTrue(purchases[0].active)
    }

    @Test
    fun purchaseRepositoryKeepsActiveAndInactivePurchases() {
        val repository = PurchaseRepository(context)
        // Vip is saved active and VipPlus inactive, with tokens tok-a and tok-b.
        val active = Purchase(VipProduct.Vip, "tok-a", 1)
        val cancelled = Purchase(VipProduct.VipPlus, "tok-b", 2, active = false)
        onWorker {
            repository.save(active)
            repository.save(cancelled)
            // hasActivePurchase works per product; VipPlus has only an inactive record, so it
            // gives false.
            assertTrue(repository.hasActivePurchase(VipProduct.Vip))
            assertFalse(repository.hasActivePurchase(VipProduct.VipPlus))
            assertTrue(repository.isActive(active))
            assertFalse(repository.isActive(cancelled))
            // exists counts the inactive record, unlike isActive.
            assertTrue(repository.exists(cancelled))
            // After the delete, exists and isActive are both false for tok-a, and only tok-b
            // remains.
            repository.delete(active)
            assertFalse(repository.exists(active))
            assertFalse(repository.isActive(active))
            assertEquals(listOf("tok-b"), repository.getAllPurchases().map { it.token })
        }
    }

    @Test
    fun vipPlusGrantsVipAndComesFirst() {
        val repository = PurchaseRepository(context)
        val isPurchased = IsPurchasedUseCase(repository)
        val activePurchase = GetActivePurchaseUseCase(repository)
        onWorker {
            // With nothing stored, isPurchased gives Right(false) and the active-purchase use case
            // gives Left(Unit).
            assertEquals(Either.Right(false), isPurchased.execute(VipProduct.Vip))
            assertEquals(Either.Left(Unit), activePurchase.execute(Unit))
            repository.save(Purchase(VipProduct.Vip, "tok-vip", 1))
            assertEquals(Either.Right(true), isPurchased.execute(VipProduct.Vip))
            // A Vip purchase does not grant VipPlus.
            assertEquals(Either.Right(false), isPurchased.execute(VipProduct.VipPlus))
            assertEquals(Either.Right(VipProduct.Vip), activePurchase.execute(Unit))
            repository.delete(Purchase(VipProduct.Vip, "tok-vip", 1))
            repository.save(Purchase(VipProduct.VipPlus, "tok-plus", 2))
            // A VipPlus purchase alone makes isPurchased true for Vip.
            assertEquals(Either.Right(true), isPurchased.execute(VipProduct.Vip))
            repository.save(Purchase(VipProduct.Vip, "tok-vip", 1))
            // With both stored, VipPlus is reported as the active purchase.
            assertEquals(Either.Right(VipProduct.VipPlus), activePurchase.execute(Unit))
        }
    }

    @Test
    fun oneShotCountersAndSnapCredits() {
        // Each flag is asked three times and must answer true, then false, false.
        listOf(local::shouldShowTapTarget, local::shouldShowTapTargetCap, local::shouldShowPowerInfo,
                local::shouldShowFullscreenTapTarget, local::shouldShowBatteryInfo).forEach { counter ->
            assertEquals(listOf(true, false, false), List(3) { counter() })
        }
        // Each step reads and then decrements: 3, 2, 1, 0. Decrementing at 0 leaves 0, so the
        // fifth read is 0 again.
        assertEquals(listOf(3, 2, 1, 0, 0), List(5) { local.getSnapAvailable().also { local.decrementSnapAvailable() } })
    }
}
