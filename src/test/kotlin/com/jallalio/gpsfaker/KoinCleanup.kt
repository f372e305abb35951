package com.jallalio.gpsfaker

import org.junit.After
import org.koin.core.context.stopKoin

/**
 * Robolectric makes a new Application for every test in one JVM: each test stops the Koin that
 * GPSFakerApplication started and forgets the database singletons that hold its context.
 */
open class KoinCleanup {
    @After
    fun stopApp() {
        stopKoin()
    }
}
