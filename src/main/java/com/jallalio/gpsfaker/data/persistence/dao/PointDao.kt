/*
 * Room access to the points table: it inserts single points and lists the points of a segment.
 */
package com.jallalio.gpsfaker.data.persistence.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jallalio.gpsfaker.data.persistence.entity.LatLngEntity

/**
 * Implemented by PointDaoImpl.
 */
@Dao
interface PointDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(latLngEntity: LatLngEntity)

    /**
     * Without ORDER BY, the query sets no order for the points.
     */
    @Query("SELECT * FROM points where segmentId=:segmentId")
    fun getBySegmentId(segmentId: Long): List<LatLngEntity>
}
