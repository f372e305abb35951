/*
 * Turns the stored distance-unit setting into a DistanceUnit, falling back to the device locale
 * when the setting names neither unit.
 */
package com.jallalio.gpsfaker.network

import com.jallalio.gpsfaker.f.route.DistanceUnit
import java.util.Locale

class UnitsResolver(private val localDataSource: LocalDataSource) {

    fun resolveUnits(): DistanceUnit {
        val userChoice = localDataSource.getDistanceUnits()
        return when {
            userChoice == DistanceUnit.Miles.toString() -> DistanceUnit.Miles
            userChoice == DistanceUnit.Kilometers.toString() -> DistanceUnit.Kilometers
            // Exact Locale equality: en_US and en_GB give miles, but es_US gives kilometers.
            Locale.getDefault() == Locale.US || Locale.getDefault() == Locale.UK -> DistanceUnit.Miles
            else -> DistanceUnit.Kilometers
        }
    }
}
