/*
 * Holds the resources list one level below the snap response's resourceSets.
 */
package com.jallalio.gpsfaker.data.repository.entity.bing

import androidx.annotation.Keep

@Keep
data class ResourceSets(
    val resources: List<Resources>
)
