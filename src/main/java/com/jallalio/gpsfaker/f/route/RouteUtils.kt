/*
 * Extension helpers that turn routes and point lists into map polyline options, a bounding box,
 * distances in whole metres, a thinned point list and a degrees-minutes-seconds label. Every
 * distance goes through android.location.Location objects built from each LatLng, so sumDistance
 * and distanceTo measure the same way and each rounds to an Int. The sumTotalDistance helpers both
 * reduce to sumDistance.
 */
package com.jallalio.gpsfaker.f.route

import android.location.Location
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

fun Route.getPolylineOptions(
    routeWidth: Float,
    routeColor: Int,
    pattern: String
): PolylineOptions = PolylineOptions()
    .addAll(points)
    .width(routeWidth)
    .color(routeColor)
    .geodesic(true)
    .pattern(
        when (pattern) {
            "dot" -> listOf<PatternItem>(Dot(), Gap(6f))
            else -> null
        }
    )

fun Route.getBounds(): LatLngBounds? {
    // All four stay null until the first point is seen, so an empty route gets null bounds instead
    // of a box.
    var maxLat: Double? = null
    var maxLon: Double? = null
    var minLat: Double? = null
    var minLon: Double? = null

    for (point in points) {
        maxLat = maxLat?.let { max(point.latitude, it) } ?: point.latitude
        minLat = minLat?.let { min(point.latitude, it) } ?: point.latitude
        maxLon = maxLon?.let { max(point.longitude, it) } ?: point.longitude
        minLon = minLon?.let { min(point.longitude, it) } ?: point.longitude
    }

    return if (maxLat != null && maxLon != null && minLat != null && minLon != null) {
        // The two opposite corners are enough for the builder to cover every point in between.
        LatLngBounds.Builder()
            .include(LatLng(maxLat, maxLon))
            .include(LatLng(minLat, minLon))
            .build()
    } else {
        null
    }
}

/**
 * Reads from the last segment, not from the flattened points, and returns null when isEmpty
 * reports true, when there are no segments or when the last segment has no points.
 */
fun Route.getLastPoint(): LatLng? = if (!isEmpty() && segments.isNotEmpty() && segments.last().points.isNotEmpty()) {
    segments.last().points.last()
} else {
    null
}

fun Route.sumTotalDistance(): Int = points.sumDistance()

fun List<Segment>.sumTotalDistance(): Int {
    // The segments are flattened in order, so the hop from the end of one segment to the start of
    // the next is measured too.
    val points = mutableListOf<LatLng>()
    forEach { segment -> points.addAll(segment.points) }
    return points.sumDistance()
}

fun List<LatLng>.sumDistance(): Int {
    var distance = 0.0f
    // A list with fewer than two points gives zero. The sum is kept as a Float and rounded only
    // once at the end, so sub-metre hops are not lost step by step.
    for (i in 1 until size) {
        val to = Location("").apply {
            latitude = this@sumDistance[i].latitude
            longitude = this@sumDistance[i].longitude
        }
        val from = Location("").apply {
            latitude = this@sumDistance[i - 1].latitude
            longitude = this@sumDistance[i - 1].longitude
        }
        distance += from.distanceTo(to)
    }
    return distance.roundToInt()
}

// Keeps the first and the last point and drops the points closer than delta metres to the last kept one.
fun List<Segment>.compress(delta: Int = 25): List<LatLng> {
    val route: MutableList<LatLng> = mutableListOf()
    forEach { segment -> route.addAll(segment.points) }

    if (route.isEmpty()) {
        return route
    }

    val result = mutableListOf<LatLng>()
    result.add(0, route.first())
    // The first point seeds the result, and the last is appended after the loop whatever its
    // distance.
    for (i in 1 until route.size - 1) {
        val lastRouteItem = result.last()
        val currentRouteItem = route[i]
        // Each point is compared with the last kept point, not with its neighbour, so with delta
        // 25 points at 10, 20 and 30 m along a line keep only the one at 30 m.
        if (currentRouteItem.distanceTo(lastRouteItem) >= delta) {
            result.add(currentRouteItem)
        }
    }
    result.add(route.last())
    return result
}

fun LatLng.distanceTo(to: LatLng): Int {
    val from = Location("").apply {
        latitude = this@distanceTo.latitude
        longitude = this@distanceTo.longitude
    }
    val destination = Location("").apply {
        latitude = to.latitude
        longitude = to.longitude
    }
    // Rounded to whole metres, so 24.6 m counts as 25 and passes the default delta.
    return from.distanceTo(destination).roundToInt()
}

fun LatLng.toDMS(): String {
    val builder = StringBuilder()
    // FORMAT_SECONDS gives "degrees:minutes:seconds"; absolute values are used so that the
    // hemisphere letter carries the sign.
    val latitude = Location.convert(abs(this.latitude), Location.FORMAT_SECONDS)
    val longitude = Location.convert(abs(this.longitude), Location.FORMAT_SECONDS)
    var latitudeSplit = latitude.split(":")
    var latitudePart = latitudeSplit[2]
    // Seconds are cut to five characters.
    if (latitudePart.length > 4) {
        // A seconds part such as "12.34567" becomes "12.34"; a part of exactly five characters
        // passes through unchanged.
        latitudePart = latitudePart.substring(0, 5)
    }

    builder.append(latitudeSplit[0] + "°" + latitudeSplit[1] + "'" + latitudePart + "\"")
        .append(if (this.latitude < 0) "S " else "N ")
        .append(" ")
    // The latitude variables are reused for the longitude part.
    latitudeSplit = longitude.split(":")
    latitudePart = latitudeSplit[2]
    if (latitudePart.length > 4) {
        latitudePart = latitudePart.substring(0, 5)
    }

    builder.append(latitudeSplit[0] + "°" + latitudeSplit[1] + "'" + latitudePart + "\"")
        .append(if (this.longitude < 0) "W " else "E ")
    return builder.toString()
}
