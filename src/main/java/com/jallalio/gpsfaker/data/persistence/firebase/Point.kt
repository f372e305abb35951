/*
 * One latitude/longitude pair; all-default values give Firestore a no-argument constructor.
 */
package com.jallalio.gpsfaker.data.persistence.firebase

import androidx.annotation.Keep

@Keep
data class Point(
    val la: Double = 0.0,
    val lo: Double = 0.0
)
