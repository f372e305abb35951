package com.jallalio.gpsfaker.data.persistence.firebase

import androidx.annotation.Keep

/**
 * A segment as stored in Firestore: p points, s snapped. Defaults give the no-arg constructor.
 */
@Keep
data class FirebaseSegment(
    val p: List<Point> = emptyList(),
    val s: Boolean = false
)
