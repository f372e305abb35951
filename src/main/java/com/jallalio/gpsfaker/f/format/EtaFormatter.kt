/*
 * Builds an estimated travel time text from a distance and a speed, optionally followed by a step
 * estimate for walking. formatEta divides the metres by the speed, rounds to whole seconds and
 * splits the result into hours and minutes. Each part is pluralised through the resource provider,
 * and a no-ETA string is used when both parts come out empty.
 */
package com.jallalio.gpsfaker.f.format

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.f.route.ActivityType
import app.resources.ResourceProvider
import kotlin.math.floor
import kotlin.math.roundToInt

object EtaFormatter {
    fun formatEta(meters: Int, speed: Float, resources: ResourceProvider, activityType: ActivityType, showSteps: Boolean): String {
        // A zero speed with a positive distance gives infinity, which roundToInt clamps; 0/0 gives
        // NaN, which makes roundToInt throw, so it is recorded and treated as zero seconds.
        val seconds = meters / speed

        val resolvedSeconds = try {
            seconds.roundToInt()
        } catch (e: IllegalArgumentException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            0
        }

        // For 3599 s this gives 0 h, 59 min and 59 s, and the round-up below turns that into 1 h 0
        // min.
        var hours = resolvedSeconds / 3600
        var minutes = (resolvedSeconds % 3600) / 60
        val remainingSeconds = resolvedSeconds % 60

        // Leftover seconds over 30 round the minute up, carrying a full hour. Exactly 30 does not.
        if (remainingSeconds > 30) {
            minutes += 1
            if (minutes == 60) {
                hours += 1
                minutes = 0
            }
        }

        val hoursText = formatDuration(hours, R.plurals.hours, resources)
        val minutesText = formatDuration(minutes, R.plurals.minutes, resources)

        val steps = if (showSteps && activityType == ActivityType.Walking) {
            resources.getString(R.string.estimated_steps, estimateSteps(meters))
        } else ""

        val eta = "%s%s".format(hoursText, minutesText).let {
            if (it.isEmpty()) {
                resources.getString(R.string.no_eta)
            } else {
                it
            }
        }
        // When there are no steps, the result still ends with the joining space.
        return "%s %s".format(eta, steps)
    }

    private fun formatDuration(duration: Int, pluralize: Int, resourcesProvider: ResourceProvider): String {
        return when {
            // Each part that is not empty ends with a space, and a zero part becomes an empty
            // string, so 2 h 0 min shows only the hours part.
            duration >= 10 -> "%02d %s ".format(duration, resourcesProvider.getQuantityString(pluralize, duration))
            duration > 0 -> "%01d %s ".format(duration, resourcesProvider.getQuantityString(pluralize, duration))
            else -> ""
        }
    }

    private fun estimateSteps(distance: Int): Int {
        // Assumes 1.312 steps per metre, floored, so 1000 m gives 1312 steps.
        return floor(1.312f * distance).toInt()
    }
}
