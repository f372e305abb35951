package lib.core.analytics

import android.os.Bundle
import android.util.Log
import lib.common.analytics.AnalyticsEvent

/**
 * Writes each event name and its bundle to the log; no analytics service is involved.
 */
class Analytics {

    fun start() {
        Log.i(TAG, "start")
    }

    fun track(event: AnalyticsEvent, bundle: Bundle? = null) {
        // Keys are sorted so the same bundle always logs the same text, for example "name {a=1,
        // b=x}".
        val args = bundle?.keySet()?.sorted()?.joinToString(", ", " {", "}") { key -> "$key=${bundle.get(key)}" } ?: ""
        Log.i(TAG, event.name + args)
    }

    private companion object {
        const val TAG = "Analytics"
    }
}
