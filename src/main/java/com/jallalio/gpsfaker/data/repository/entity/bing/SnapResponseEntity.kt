/*
 * Turns a deserialized snap response into a flat LatLng list, reading only the first resource
 * set's first resource.
 */
package com.jallalio.gpsfaker.data.repository.entity.bing

import androidx.annotation.Keep
import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.data.repository.entity.PointsSource

@Keep
data class SnapResponseEntity(
    val resourceSets: List<ResourceSets>
) : PointsSource {

    override fun getPoints(): List<LatLng> {
        // Deserialized lists may still be null at runtime
        if (this.resourceSets.isNullOrEmpty()) return arrayListOf()
        // Each level is checked before first(), which throws on an empty list, so any missing
        // level gives an empty result.
        if (this.resourceSets.first().resources.isNullOrEmpty()) return arrayListOf()
        if (this.resourceSets.first().resources.first().snappedPoints.isNullOrEmpty()) return arrayListOf()
        return this.resourceSets.first().resources.first().snappedPoints.map {
            it.coordinate
        }
    }
}
