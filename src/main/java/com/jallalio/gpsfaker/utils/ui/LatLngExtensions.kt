package com.jallalio.gpsfaker.utils.ui

import com.google.android.gms.maps.model.LatLng
import f.i.b.c.a.d.i_2

/**
 * Converts the receiver's Point to a LatLng, or returns null when there is no point.
 */
fun i_2.toLatLng(): LatLng? {
    val latitude = c()?.latitude()
    val longitude = c()?.longitude()

    // The result is null unless both latitude and longitude are present.
    return if (latitude != null && longitude != null) {
        LatLng(latitude,longitude)
    } else null
}
