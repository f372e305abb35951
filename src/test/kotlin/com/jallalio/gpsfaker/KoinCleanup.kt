package com.jallalio.gpsfaker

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
 * signs out of the auth stand-in and forgets the billing stand-in's test purchases.
 */
open class KoinCleanup {
    @After
    fun stopApp() {
        stopKoin()
        for (type in listOf(AppDatabase::class.java, PurchaseDatabase::class.java)) {
            val field = type.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as RoomDatabase?)?.close()
            field.set(null, null)
        }
        FirebaseAuth.getInstance().signOut()
        BillingClient.clearTestPurchases()
    }
}
