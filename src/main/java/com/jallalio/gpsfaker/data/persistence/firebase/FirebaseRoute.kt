package com.jallalio.gpsfaker.data.persistence.firebase

import androidx.annotation.Keep

/**
 * A route as stored in Firestore: i id, c created, n name, s segments, d distance, a activity type
 * name. Defaults give the no-arg constructor that reading a stored route needs.
 */
@Keep
data class FirebaseRoute(
    val i: Long = 0,
    val c: Long = 0,
    val n: String = "",
    val s: List<FirebaseSegment> = emptyList(),
    val d: Int = 0,
    val a: String = "walking"
)
