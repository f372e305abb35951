package com.jallalio.gpsfaker.data.persistence.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.jallalio.gpsfaker.data.persistence.converter.ActivityTypeConverter
import com.jallalio.gpsfaker.f.route.ActivityType

/**
 * mocked is 1 for the route being mocked and 0 for a saved route.
 */
@Entity(tableName = "routes")
@TypeConverters(ActivityTypeConverter::class)
data class RouteEntity(
    @PrimaryKey
    val id: Long,
    val name: String,
    val created: Long,
    val distance: Int,
    val activityType: ActivityType,
    val accuracy: Float,
    val altitude: Float,
    val bearing: Float,
    val mocked: Int
)
