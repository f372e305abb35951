package com.jallalio.gpsfaker.utils.ui

import com.google.android.gms.maps.model.LatLng
import com.mapbox.api.geocoding.v5.models.CarmenFeature

/**
 * Converts the receiver's Point to a LatLng, or returns null when there is no point.
 */
fun CarmenFeature.toLatLng(): LatLng? {
    val latitude = center()?.latitude()
    val longitude = center()?.longitude()

    // The result is null unless both latitude and longitude are present.
    return if (latitude != null && longitude != null) {
        LatLng(latitude,longitude)
    } else null
}
