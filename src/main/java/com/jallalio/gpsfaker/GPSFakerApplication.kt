/*
 * Sets up the app process. It starts Koin dependency injection and the monitor, then connects to
 * the billing store so that stored purchases can be synced with what the store reports, and
 * finally runs a settings sync when VIP+ is recorded as purchased. Injected members are looked up
 * in Koin on first access, so onCreate has to start Koin before anything reads them. The use cases
 * report through Either callbacks, where Right carries a boolean result.
 */
package com.jallalio.gpsfaker

import android.app.Application
import arrow.core.Either
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.di.appModule
import com.jallalio.gpsfaker.auth.AuthManager
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.domain.usecase.IsPurchasedUseCase
import com.jallalio.gpsfaker.domain.usecase.PurchaseSubscriptionSync
import com.jallalio.gpsfaker.domain.usecase.SubscriptionSync
import com.jallalio.gpsfaker.domain.usecase.SyncSettingsUseCase
import lib.core.analytics.Analytics
import app.billing.store.BillingManager
import lib.monitor.core.Monitor
import lib.monitor.core.config.MonitorConfigBuilder
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class GPSFakerApplication : Application() {

    /**
     * These delegates resolve on first use, so no lookup happens before startKoin runs in
     * onCreate; adHelper and analytics both resolve the Analytics type.
     */
    private val billingClient by inject<BillingManager>()
    private val settings by inject<LocalDataSource>()
    private val purchaseRepository by inject<PurchaseRepository>()
    private val locationProvider by inject<NetworkDataSource>()
    private val adHelper by inject<Analytics>()
    private val analytics by inject<Analytics>()

    /**
     * Created only when a subscription sync first reports that no subscription is active.
     */
    private val authManager by lazy { AuthManager(context = this) }

    private fun registerBillingListener() {
        billingClient.startConnection(object : BillingManager.BillingListener {

            override fun onPurchaseError() {
                super.onPurchaseError()
            }

            override fun onSetupError() {
                super.onSetupError()
            }

            // Both queries run only after setup succeeds. In-app purchases go to
            // PurchaseSubscriptionSync, which is also given the settings source. Subscriptions go
            // to SubscriptionSync, whose result decides whether the user stays signed in.
            override fun onSetupSuccess() {
                billingClient.queryInappPurchases { purchases ->
                    val syncPInApp = PurchaseSubscriptionSync(
                        purchaseRepository, settings, locationProvider, adHelper)
                    syncPInApp(purchases) {}
                }

                billingClient.querySubPurchases { purchases ->
                    val syncSubs = SubscriptionSync(
                        purchaseRepository, locationProvider, adHelper
                    )
                    // Only Right(false) signs the user out; Right(true) and any Left keep the
                    // current session.
                    syncSubs(purchases) { result ->
                        when (result) {
                            is Either.Right-> {
                                // No active subscription left
                                if (!result.b) {
                                    authManager.signOut()
                                }
                            }
                            is Either.Left -> {
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onCreate() {
        super.onCreate()
        // This must come first, because the billing listener, analytics and the VIP+ check below
        // all read Koin-injected properties.
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@GPSFakerApplication)
            modules(appModule())
        }

        val config = MonitorConfigBuilder().apply {
            enable()
            preset(Monitor.Presets.standard())
        }.build()
        Monitor(this, config)

        registerBillingListener()
        analytics.start()

        // IsPurchasedUseCase is given only the repository, so the answer comes from stored
        // purchases. Only Right(true) starts the settings sync; Left and Right(false) do nothing.
        IsPurchasedUseCase(purchaseRepository).invoke(VipProduct.VipPlus) {
            when(it) {
                is Either.Left-> { }
                is Either.Right-> {
                    if (it.b) {
                        SyncSettingsUseCase(
                            settings,
                            locationProvider
                        ).invoke(Unit) { }
                    }
                }
            }
        }
    }
}
