/*
 * Turns a distance in whole metres into display text in the unit the resolver reports: metres or
 * kilometres for metric, feet or miles for imperial. formatDistance builds a number format that
 * rounds down to one decimal and passes it, with the resolved unit, to formatByUnit, which picks
 * the metric or the imperial branch. formatTotalDistance puts that text into a string resource,
 * except for a route under one metre, where it shows the last point's coordinates instead.
 */
package com.jallalio.gpsfaker.f.format

import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.f.route.DistanceUnit
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.toDMS
import com.jallalio.gpsfaker.network.UnitsResolver
import app.resources.ResourceProvider
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.floor

object DistanceFormatter {
    fun formatDistance(meters: Int, unitsResolver: UnitsResolver): String {
        // The format follows the device locale and always rounds down, so 1999 m shows as 1.9 km,
        // not 2 km.
        val format = NumberFormat.getNumberInstance(Locale.getDefault()) as DecimalFormat
        format.applyPattern("#.#")
        format.roundingMode = RoundingMode.FLOOR

        return formatByUnit(format, meters, unitsResolver.resolveUnits())
    }

    fun formatTotalDistance(route: Route, resourcesProvider: ResourceProvider, unitsResolver: UnitsResolver): String {
        // A route whose distance is below one metre but which has points shows the last point in
        // degrees, minutes and seconds; an empty route falls through to the distance text.
        return if (route.distance < 1 && route.points.isNotEmpty()) {
            route.points.last().toDMS()
        } else {
            resourcesProvider.getString(R.string.total_distance, formatDistance(route.distance, unitsResolver))
        }
    }

    /**
     * A mile counts as 1609 m here, the same factor formatMiles uses.
     */
    fun unitMeters(unitsResolver: UnitsResolver): Int = if (unitsResolver.resolveUnits() == DistanceUnit.Miles) 1609 else 1000

    private fun formatByUnit(format: DecimalFormat, meters: Int, unit: DistanceUnit): String {
        return when (unit) {
            DistanceUnit.Kilometers -> formatMetric(format, meters)
            DistanceUnit.Miles -> formatImperial(format, meters)
        }
    }

    private fun formatMetric(format: DecimalFormat, meters: Int): String {
        // Exactly 1000 m already switches to kilometres; below that the whole metres print without
        // the decimal format, so 999 gives "999 m".
        return if (meters >= 1000) {
            "%s km".format(Locale.getDefault(), format.format(meters.toFloat() / 1000))
        } else {
            "%s m".format(Locale.getDefault(), meters)
        }
    }

    private fun formatImperial(format: DecimalFormat, meters: Int): String {
        // 528 ft is a tenth of a 5280-ft mile, so 160 m (about 524.9 ft) stays in feet and 161 m
        // (about 528.2 ft) becomes 0.1 mi.
        val feet = meters / 0.3048

        // Below a tenth of a mile the distance is shown in feet.
        return when {
            feet < 10 -> formatFeet(feet)
            feet < 528 -> formatFeetRounded(feet)
            else -> formatMiles(format, meters)
        }
    }

    private fun formatFeet(feet: Double): String {
        // Below 10 ft the feet are floored, so 9.8 ft shows as 9 ft.
        return "%d ft".format(Locale.getDefault(), floor(feet).toInt())
    }

    private fun formatFeetRounded(feet: Double): String {
        // Floors to a multiple of ten, so 123.7 ft becomes 120 ft.
        val roundedFeet = floor(feet / 10).toInt() * 10
        return "%d ft".format(Locale.getDefault(), roundedFeet)
    }

    private fun formatMiles(format: DecimalFormat, meters: Int): String {
        return "%s mi".format(Locale.getDefault(), format.format(meters / 1609.0))
    }
}
