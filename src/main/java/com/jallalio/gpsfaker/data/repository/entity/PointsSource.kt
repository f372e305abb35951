package com.jallalio.gpsfaker.data.repository.entity

import com.google.android.gms.maps.model.LatLng

/**
 * Represents a set of points
 */
interface PointsSource {

    /**
     * Lets any holder of points be handled through one call.
     */
    fun getPoints(): List<LatLng>
}
