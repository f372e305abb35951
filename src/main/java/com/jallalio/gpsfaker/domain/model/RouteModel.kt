package com.jallalio.gpsfaker.domain.model

import com.google.android.gms.maps.model.PolylineOptions
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.getPolylineOptions as routePolylineOptions

fun getPolylineOptions(route: Route, routeWidth: Float, routeColor: Int, pattern: String): PolylineOptions =
    route.routePolylineOptions(routeWidth, routeColor, pattern)
