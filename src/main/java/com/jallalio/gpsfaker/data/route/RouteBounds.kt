package com.jallalio.gpsfaker.data.route

import com.google.android.gms.maps.model.LatLngBounds
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.getBounds as routeBounds

fun Route.getBounds(): LatLngBounds? = routeBounds()
