package com.jallalio.gpsfaker.data.persistence

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.jallalio.gpsfaker.data.persistence.dao.PointDao
import com.jallalio.gpsfaker.data.persistence.dao.RouteDao
import com.jallalio.gpsfaker.data.persistence.dao.SegmentDao

/**
 * Routes, their segments and their points (schema version 2). Its Room implementation is the
 * hand-kept AppDatabase_Impl, so this class carries no @Database annotation.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun routeDao(): RouteDao

    abstract fun segmentDao(): SegmentDao

    abstract fun pointDao(): PointDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The unlocked read skips the lock once built; @Volatile makes the built instance
            // visible to other threads.
            if (instance == null) synchronized(this) {
                // Checked again inside the lock, so two racing threads build only one database.
                if (instance == null) {
                    // No migration from version 1 exists, so an older database is rebuilt empty.
                    instance = Room.databaseBuilder(context, AppDatabase::class.java, "gpsfaker.db")
                        .fallbackToDestructiveMigration()
                        .build()
                }
            }
            // Cannot be null here: the block above has set it.
            return instance!!
        }
    }
}
