package lib.core.config

import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jallalio.gpsfaker.data.config.SearchConfigFlag
import lib.common.config.FeatureFlags

/**
 * Feature flags through Firebase Remote Config. Flags answer from the defaults below until a fetch
 * has activated other values; a flag without a default is off.
 */
class RemoteConfig {
    private val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance().apply {
        // Defaults apply asynchronously, so a read right after construction can come before they
        // are in place.
        setDefaultsAsync(DEFAULTS)
    }

    fun fetch(activity: Activity) {
        // The result is not observed. Activated values apply to later reads, and a failed fetch
        // leaves the current values in place.
        firebaseRemoteConfig.fetchAndActivate()
    }

    fun getBoolean(flag: FeatureFlags.Flag): Boolean = firebaseRemoteConfig.getBoolean(flag.key)

    private companion object {
        // The place search opens only with the search flag on: its fallback button is never set.
        val DEFAULTS: Map<String, Any> = mapOf(SearchConfigFlag.key to true)
    }
}
