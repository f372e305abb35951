package com.jallalio.gpsfaker.data.persistence.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jallalio.gpsfaker.data.persistence.entity.SegmentEntity

/**
 * Implemented by SegmentDaoImpl.
 */
@Dao
interface SegmentDao {
    /**
     * Returns the rowid, which is the assigned id when id was 0.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(segmentEntity: SegmentEntity): Long

    /**
     * Empty list when the route has no segments.
     */
    @Query("SELECT * FROM segments where routeId=:routeId")
    fun getByRouteId(routeId: Long): List<SegmentEntity>
}
