/*
 * Converts a snap response's tracepoints into LatLng values by swapping each pair into
 * latitude-first order.
 */
package com.jallalio.gpsfaker.data.repository.entity.mapbox

import androidx.annotation.Keep
import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.data.repository.entity.PointsSource

@Keep
data class MapBoxSnapResponseEntity(
    val tracepoints: List<Tracepoints>,
    val code: String
) : PointsSource {

    override fun getPoints(): List<LatLng> {
        // A malformed entry, such as a location with fewer than two values, throws here and
        // empties the whole result.
        return try {
            // Location is [longitude, latitude]
            tracepoints.filterNotNull().map {
                LatLng(it.location[1], it.location.first())
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
