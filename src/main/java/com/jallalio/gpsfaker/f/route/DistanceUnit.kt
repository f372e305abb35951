package com.jallalio.gpsfaker.f.route

sealed class DistanceUnit(private val label: String) {
    object MILES : DistanceUnit("miles")
    object KILOMETERS : DistanceUnit("kilometers")

    companion object {
        val Miles: DistanceUnit = MILES
        val Kilometers: DistanceUnit = KILOMETERS
    }

    /**
     * Returns the lowercase label, e.g. Miles gives "miles".
     */
    override fun toString(): String = label
}
