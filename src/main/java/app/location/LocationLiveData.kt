/*
 * Turns LocationManager updates into a LiveData of LocationFix. onActive registers one shared
 * listener on the main looper for each enabled provider, and each callback replaces the value.
 * onInactive removes that listener from all providers in one call.
 */
package app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData

/**
 * Follows the device location through LocationManager while it has an active observer, from every
 * enabled provider. Without the fine location permission it reports nothing.
 */
class LocationLiveData(private val context: Context) : LiveData<LocationFix>() {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * One listener object serves every provider, so fixes from different providers interleave and
     * the latest one wins.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            value = LocationFix(location.latitude, location.longitude)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    @SuppressLint("MissingPermission")
    override fun onActive() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // getProviders(true) lists only the providers enabled now, so one enabled later is picked
        // up at the next onActive. Updates come at most every UPDATE_INTERVAL_MS, with no minimum
        // distance.
        locationManager.getProviders(true).forEach { provider ->
            locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
        }
    }

    override fun onInactive() {
        locationManager.removeUpdates(listener)
    }

    private companion object {
        const val UPDATE_INTERVAL_MS = 1000L
    }
}
