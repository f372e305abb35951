/*
 * Holds one snapped point, whose coordinate getPoints copies directly into its result.
 */
package com.jallalio.gpsfaker.data.repository.entity.bing

import androidx.annotation.Keep
import com.google.android.gms.maps.model.LatLng

@Keep
data class SnappedPoints(
    val coordinate: LatLng
)
