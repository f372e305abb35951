/*
 * Formats and converts speeds for the unit the resolver reports. formatSpeed prints a value with
 * at most two decimals, rounded down, followed by mph or km/h. convertSpeed turns an entered speed
 * into metres per second, or returns a default for each activity when the two activity types
 * differ.
 */
package com.jallalio.gpsfaker.f.format

import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.DistanceUnit
import com.jallalio.gpsfaker.network.UnitsResolver
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

object SpeedFormatter {
    fun formatSpeed(speed: Float, unitsResolver: UnitsResolver): String {
        val format = NumberFormat.getNumberInstance(Locale.getDefault()) as DecimalFormat
        format.applyPattern("#.##")
        format.roundingMode = RoundingMode.FLOOR
        // Rounding is down, so 4.999 shows as 4.99.
        val resolvedSpeed = format.format(speed)
        return when (unitsResolver.resolveUnits()) {
            DistanceUnit.Miles -> "%s mph".format(Locale.getDefault(), resolvedSpeed)
            DistanceUnit.Kilometers -> "%s km/h".format(Locale.getDefault(), resolvedSpeed)
        }
    }

    // Converts a speed in mph or km/h to metres per second.
    fun convertSpeed(speed: Float, current: ActivityType?, type: ActivityType?, unitsResolver: UnitsResolver): Float {
        // When the activity types differ, the entered speed is ignored and the default for current
        // is returned.
        return if (current != type) {
            defaultSpeed(current)
        } else when (unitsResolver.resolveUnits()) {
            // A mile counts as 1609 m, as in the distance formatter, so 10 mph gives about 4.47
            // m/s.
            DistanceUnit.Miles -> (speed * 1609.0 / 3600).toFloat()
            DistanceUnit.Kilometers -> (speed * 1000.0 / 3600).toFloat()
        }
    }

    // Default speeds in metres per second.
    private fun defaultSpeed(activityType: ActivityType?): Float {
        return when (activityType) {
            // These equal 5, 10, 25, 60 and 90 km/h; a null or any other activity falls back to
            // the walking speed.
            ActivityType.Walking -> 1.38889f
            ActivityType.Running -> 2.77778f
            ActivityType.Cycling -> 6.94444f
            ActivityType.MotorbikeDriving -> 16.6667f
            ActivityType.CarDriving -> 25f
            else -> 1.38889f
        }
    }
}
