package com.jallalio.gpsfaker.data.persistence.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * One point of a segment. An id of 0 lets SQLite assign one.
 */
@Entity(
    tableName = "points",
    foreignKeys = [ForeignKey(
        entity = SegmentEntity::class,
        parentColumns = ["id"],
        childColumns = ["segmentId"],
        onDelete = ForeignKey.CASCADE
    )]
)
/**
 * Deleting a segment deletes its points; inserting with a segmentId that has no segment fails.
 */
class LatLngEntity(
    val latitude: Double,
    val longitude: Double,
    val segmentId: Long
) {
    /**
     * Not a constructor parameter, so callers build a point without an id.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
