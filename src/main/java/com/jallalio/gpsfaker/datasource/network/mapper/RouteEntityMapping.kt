package com.jallalio.gpsfaker.datasource.network.mapper

import com.jallalio.gpsfaker.data.persistence.entity.RouteEntity
import com.jallalio.gpsfaker.f.route.Route

/**
 * The route row only; segments and points are stored by LocalDataSource.insertRoute.
 */
fun Route.toRouteEntity(): RouteEntity {
    // isMocked becomes 1 or 0, the values RouteDao's mocked=1 and mocked=0 queries select on.
    return RouteEntity(
        id = id,
        name = name,
        created = created,
        distance = distance,
        activityType = activityType,
        accuracy = accuracy,
        altitude = altitude,
        bearing = bearing,
        mocked = if (isMocked) 1 else 0
    )
}
