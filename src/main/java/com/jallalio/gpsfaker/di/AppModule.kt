/*
 * Declares a Koin module in which each service is a single, built lazily on first injection. A
 * get() argument is filled with another registered definition of the required type.
 */
package com.jallalio.gpsfaker.di

import app.billing.store.BillingManager
import app.location.LocationLiveData
import app.resources.ResourceProvider
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsmock.LocationPermissions
import lib.core.analytics.Analytics
import lib.core.config.RemoteConfig
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import shared.kit.system.KeyboardHelper

/**
 * Every class injected with `by inject()` anywhere in the app, each created once.
 */
fun appModule(): Module = module {
    single { BillingManager(androidContext(), VipProduct.getAllIds(), get()) }
    single { LocalDataSource(androidContext()) }
    single { PurchaseRepository(androidContext()) }
    single { NetworkDataSource() }
    single { UnitsResolver(get()) }
    single { Analytics() }
    single { RemoteConfig() }
    single { ResourceProvider(androidContext()) }
    single { LocationPermissions(androidContext()) }
    // Because this is a single, every screen shares one LocationLiveData. Its updates run while
    // any screen observes it and stop when the last observer stops.
    single { LocationLiveData(androidContext()) }
    single { KeyboardHelper() }
}
