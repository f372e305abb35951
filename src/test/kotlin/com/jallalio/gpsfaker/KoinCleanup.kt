package com.jallalio.gpsfaker

import androidx.core.content.FileProvider
import androidx.room.RoomDatabase
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.jallalio.billing.persistence.PurchaseDatabase
import com.jallalio.gpsfaker.data.persistence.AppDatabase
import org.junit.After
import org.koin.core.context.stopKoin

/**
 * Robolectric makes a new Application for every test in one JVM: each test stops the Koin that
 * GPSFakerApplication started, closes and forgets the database singletons that hold its context,
 * forgets FileProvider's roots, signs out of the auth stand-in and forgets the billing stand-in's
 * test purchases.
 */
open class KoinCleanup {
    @After
    fun stopApp() {
        // Without this, the next test's application would start Koin a second time, which Koin
        // refuses.
        stopKoin()
        for (type in listOf(AppDatabase::class.java, PurchaseDatabase::class.java)) {
            // The singleton is held in a private static field, read here by reflection.
            val field = type.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as RoomDatabase?)?.run {
                // Waits for an open still running on a worker (the app's start queries purchases):
                // Room 2.2's close during that open deadlocks.
                openHelper.writableDatabase
                close()
            }
            // Once the field is cleared, the next test's application builds a fresh database with
            // its own context.
            field.set(null, null)
        }
        // FileProvider keeps each authority's roots, which name this test's files folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        FirebaseAuth.getInstance().signOut()
        // Test purchases would otherwise carry over into the next test's start-up sync.
        BillingClient.clearTestPurchases()
    }
}
