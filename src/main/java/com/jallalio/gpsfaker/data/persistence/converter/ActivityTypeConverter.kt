package com.jallalio.gpsfaker.data.persistence.converter

import androidx.room.TypeConverter
import com.jallalio.gpsfaker.f.route.ActivityType

/**
 * Stores an ActivityType as its name; fromName reads it back.
 */
class ActivityTypeConverter {
    @TypeConverter
    fun fromActivityType(activityType: ActivityType?): String? = activityType?.toString()

    @TypeConverter
    fun toActivityType(name: String?): ActivityType = ActivityType.fromName(name ?: "")
}
