/*
 * Lets the service's test-provider calls take effect in Robolectric by routing each one to the
 * matching ShadowLocationManager operation. A test provider then behaves as an ordinary provider
 * whose state tests can read back.
 */
package com.jallalio.gpsfaker.gpsmock

import android.location.Location
import android.location.LocationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * Robolectric's LocationManager ignores test providers: this shadow maps them onto what
 * ShadowLocationManager keeps (provider list, enabled state, last known location).
 */
@Implements(LocationManager::class)
class ShadowTestProviderLocationManager : ShadowLocationManager() {

    /**
     * The provider is registered disabled, so it reports enabled only after
     * setTestProviderEnabled(name, true).
     */
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun addTestProvider(
        name: String, requiresNetwork: Boolean, requiresSatellite: Boolean, requiresCell: Boolean,
        hasMonetaryCost: Boolean, supportsAltitude: Boolean, supportsSpeed: Boolean,
        supportsBearing: Boolean, powerRequirement: Int, accuracy: Int
    ) = setProviderEnabled(name, false)

    @Implementation
    protected fun setTestProviderEnabled(name: String, enabled: Boolean) = setProviderEnabled(name, enabled)

    /**
     * simulateLocation makes the location the provider's last known location, which
     * MockServiceTest reads.
     */
    @Implementation
    protected fun setTestProviderLocation(name: String, location: Location) = simulateLocation(name, location)

    @Implementation
    protected fun removeTestProvider(name: String) = removeProvider(name)
}
