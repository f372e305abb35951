package com.jallalio.gpsfaker.domain.route

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import com.jallalio.gpsfaker.f.route.compress
import com.jallalio.gpsfaker.f.route.distanceTo
import com.jallalio.gpsfaker.f.route.sumTotalDistance
import com.jallalio.gpsfaker.f.route.getBounds as routeBounds
import com.jallalio.gpsfaker.f.route.getLastPoint as routeLastPoint
import com.jallalio.gpsfaker.f.route.getPolylineOptions as routePolylineOptions

// The route helpers of f/route/RouteUtils.kt under the names the domain code uses.

fun List<Segment>.compressPoints(): List<LatLng> = compress()

fun LatLng.distanceMeters(to: LatLng): Int = distanceTo(to)

@JvmName("distanceBetween")
fun distanceMeters(from: LatLng, to: LatLng): Int = from.distanceTo(to)

fun Route.getBounds(): LatLngBounds? = routeBounds()

fun Route.getLastPoint(): LatLng? = routeLastPoint()

fun Route.getPolylineOptions(routeWidth: Float, routeColor: Int, pattern: String): PolylineOptions =
    routePolylineOptions(routeWidth, routeColor, pattern)

fun Route.sumRouteDistance(): Int = sumTotalDistance()

fun List<Segment>.sumSegmentsDistance(): Int = sumTotalDistance()
