/*
 * Wraps the snapped points list that SnapResponseEntity reads from the first resource.
 */
package com.jallalio.gpsfaker.data.repository.entity.bing

import androidx.annotation.Keep

@Keep
data class Resources(
    val snappedPoints : List<SnappedPoints>
)
