package app.location

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * A screen that follows the device location.
 */
interface LocationSource {
    val locationData: LocationLiveData

    fun onLocationChanged(location: LocationFix)

    /**
     * Delivers every fix to onLocationChanged while owner is started.
     */
    fun registerLocationObserver(owner: LifecycleOwner) {
        // Each call adds a new observer, so calling this twice delivers every fix twice.
        locationData.observe(owner, Observer { onLocationChanged(it) })
    }
}
