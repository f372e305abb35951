/*
 * Room access to the routes table. The mocked column splits it into saved routes, listed newest
 * first, and the mocked route.
 */
package com.jallalio.gpsfaker.data.persistence.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jallalio.gpsfaker.data.persistence.entity.RouteEntity

/**
 * Implemented by RouteDaoImpl.
 */
@Dao
interface RouteDao {
    /**
     * The caller sets the id, so inserting an existing id replaces that route's row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(routeEntity: RouteEntity): Long

    @Delete
    fun delete(routeEntity: RouteEntity)

    /**
     * Removes every row with mocked=1, however many there are.
     */
    @Query("DELETE FROM routes where mocked=1")
    fun deleteMocked()

    @Query("SELECT * FROM routes where id=:routeId")
    fun getById(routeId: Long): RouteEntity?

    @Query("SELECT count(*) FROM routes where id=:routeId LIMIT 1")
    fun exists(routeId: Long): Boolean

    /**
     * Returns at most one row even if several are marked mocked, and null if none is.
     */
    @Query("SELECT * FROM routes where mocked=1 LIMIT 1")
    fun getMocked(): RouteEntity?

    @Query("SELECT * FROM routes where mocked=0 ORDER BY created DESC")
    fun getSaved(): List<RouteEntity>
}
