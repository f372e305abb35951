package com.jallalio.gpsfaker.domain.format.distance

import com.jallalio.gpsfaker.f.format.DistanceFormatter
import com.jallalio.gpsfaker.network.UnitsResolver

/**
 * Formats this many metres in the resolved distance unit.
 */
fun Int.format(deviceProvider: UnitsResolver): String = DistanceFormatter.formatDistance(this, deviceProvider)
