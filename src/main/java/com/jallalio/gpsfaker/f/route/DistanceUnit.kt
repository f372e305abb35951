/*
 * Two distance units whose toString returns their lowercase label, for example "miles".
 */
package com.jallalio.gpsfaker.f.route

sealed class DistanceUnit(private val label: String) {
    object Miles : DistanceUnit("miles")
    object Kilometers : DistanceUnit("kilometers")

    override fun toString(): String = label
}
