package com.jallalio.gpsfaker.data.persistence.firebase

import com.google.android.gms.maps.model.LatLng
import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment

// Route to FirebaseRoute
fun Route.toFirebaseRoute(): FirebaseRoute {
    // activityType is stored as its toString text, so fromName must accept that exact text.
    return FirebaseRoute(
        i = id,
        c = created,
        n = name,
        s = segments.map { it.toFirebaseSegment() },
        d = distance,
        a = activityType.toString()
    )
}

fun Segment.toFirebaseSegment(): FirebaseSegment {
    return FirebaseSegment(
        p = points.map { Point(it.latitude, it.longitude) },
        s = isSnapped
    )
}

// FirebaseRoute to Route
fun FirebaseRoute.toRoute(): Route {
    // Route fields not stored here take their defaults, so a round trip drops them.
    return Route(
        id = i,
        created = c,
        name = n,
        segments = s.map { it.toSegment() },
        distance = d,
        activityType = ActivityType.fromName(a)
        // the remaining fields keep their defaults
    )
}

fun FirebaseSegment.toSegment(): Segment {
    // Points are rebuilt in stored order.
    return Segment(
        points = p.map { LatLng(it.la, it.lo) },
        isSnapped = s
    )
}
