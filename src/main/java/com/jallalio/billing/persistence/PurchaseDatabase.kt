/*
 * Provides a single Room database named "billing" that holds the purchases table of PurchaseEntity
 * rows, reached through PurchaseDao. Callers go through getDatabase, which builds the instance on
 * the first call and returns that same instance afterwards. The migration from version 1 to 2 is
 * registered at build time, so rows written by version 1 are carried over.
 */
package com.jallalio.billing.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.jallalio.billing.persistence.dao.PurchaseDao
import com.jallalio.billing.persistence.entity.PurchaseEntity

@Database(entities = [(PurchaseEntity::class)], version = 2, exportSchema = false)
abstract class PurchaseDatabase : RoomDatabase() {
    abstract fun purchaseDao(): PurchaseDao

    companion object Provider {
        @Volatile
        private var instance: PurchaseDatabase? = null

        // Rebuilds the purchases table with the added "active" column
        private val migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE purchases_backup (product TEXT NOT NULL, token TEXT PRIMARY KEY NOT NULL, timestamp INTEGER NOT NULL, active INTEGER NOT NULL DEFAULT 1)")
                // Only three columns are copied, so every purchase stored under version 1 takes
                // active = 1 from the column default and reads as active after the upgrade.
                database.execSQL("INSERT INTO purchases_backup(product, token, timestamp) select product, token, timestamp from purchases")
                database.execSQL("DROP TABLE purchases")
                database.execSQL("ALTER TABLE purchases_backup RENAME TO purchases")
            }
        }

        fun getDatabase(context: Context): PurchaseDatabase {
            // Double-checked: the outer test skips the lock once the database is built, and the
            // inner test stops two threads that both saw null from each building a database.
            if (instance == null) synchronized(this) {
                if (instance == null) {
                    instance = buildDatabase(context)
                }
            }
            return instance!!
        }

        private fun buildDatabase(context: Context): PurchaseDatabase {
            return Room.databaseBuilder(context, PurchaseDatabase::class.java, "billing")
                    .addMigrations(migration)
                    .build()
        }
    }
}
