/*
 * Bundles points with an interpolate flag and travel mode, defaulting to true and walking.
 */
package com.jallalio.gpsfaker.data.repository.entity

import androidx.annotation.Keep
import com.google.android.gms.maps.model.LatLng

@Keep
data class SnapRequestEntity(
    val points: List<LatLng>,
    val interpolate: Boolean = true,
    val travelMode: String = "walking"
)
