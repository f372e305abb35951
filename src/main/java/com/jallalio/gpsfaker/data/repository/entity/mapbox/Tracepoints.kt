/*
 * Holds one tracepoint's location as a list of doubles, longitude first.
 */
package com.jallalio.gpsfaker.data.repository.entity.mapbox

import androidx.annotation.Keep

@Keep
data class Tracepoints(
    val location: List<Double>
)
