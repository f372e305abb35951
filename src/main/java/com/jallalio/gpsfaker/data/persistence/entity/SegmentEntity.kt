package com.jallalio.gpsfaker.data.persistence.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * snapped is 1 for a segment snapped to roads, else 0. An id of 0 lets SQLite assign one.
 */
@Entity(
    tableName = "segments",
    foreignKeys = [ForeignKey(
        entity = RouteEntity::class,
        parentColumns = ["id"],
        childColumns = ["routeId"],
        onDelete = ForeignKey.CASCADE
    )]
)
/**
 * Deleting a route deletes its segments, and through LatLngEntity's cascade their points.
 */
class SegmentEntity(
    val routeId: Long,
    val snapped: Int
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
