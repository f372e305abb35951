/*
 * Backs AppDatabase with a SQLite schema of three tables, routes, segments and points. Each
 * segment belongs to a route and each point to a segment, both through cascading foreign keys.
 * createOpenHelper() wires a RoomOpenHelper delegate that creates, drops, opens and checks that
 * schema, and the open path turns on foreign key enforcement and hooks up the invalidation tracker
 * before user callbacks run. The three DAO getters lazily build one DAO per database instance,
 * each holding this object, so all DAO work shares the same open helper and transactions.
 * clearAllTables() empties the tables inside one transaction.
 */
package com.jallalio.gpsfaker.data.persistence;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.jallalio.gpsfaker.data.persistence.dao.PointDao;
import com.jallalio.gpsfaker.data.persistence.dao.PointDaoImpl;
import com.jallalio.gpsfaker.data.persistence.dao.RouteDao;
import com.jallalio.gpsfaker.data.persistence.dao.RouteDaoImpl;
import com.jallalio.gpsfaker.data.persistence.dao.SegmentDao;
import com.jallalio.gpsfaker.data.persistence.dao.SegmentDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Each DAO field is volatile so the unlocked read in its getter sees a fully built DAO once
     * another thread has assigned it; it stays null until that getter's first call.
     */
    private volatile RouteDao routeDao;

    private volatile SegmentDao segmentDao;

    private volatile PointDao pointDao;

    @Override // com.jallalio.gpsfaker.data.persistence.AppDatabase
    public PointDao pointDao() {
        PointDao pointDao;
        // Double-checked locking: once the field is set, this returns without locking; otherwise
        // the lock on this lets only one thread build the PointDaoImpl, and every later call
        // returns that same instance.
        if (this.pointDao != null) {
            return this.pointDao;
        }
        synchronized (this) {
            if (this.pointDao == null) {
                this.pointDao = new PointDaoImpl(this);
            }
            // The value is copied to a local inside the lock so the return after it does not read
            // the volatile field a second time.
            pointDao = this.pointDao;
        }
        return pointDao;
    }

    @Override // com.jallalio.gpsfaker.data.persistence.AppDatabase
    public RouteDao routeDao() {
        RouteDao routeDao;
        // Same double-checked pattern as pointDao(), locking on the same monitor, so first calls
        // to the three getters also wait on each other.
        if (this.routeDao != null) {
            return this.routeDao;
        }
        synchronized (this) {
            if (this.routeDao == null) {
                this.routeDao = new RouteDaoImpl(this);
            }
            routeDao = this.routeDao;
        }
        return routeDao;
    }

    @Override // com.jallalio.gpsfaker.data.persistence.AppDatabase
    public SegmentDao segmentDao() {
        SegmentDao segmentDao;
        // Same double-checked pattern as pointDao(); one SegmentDaoImpl per database instance.
        if (this.segmentDao != null) {
            return this.segmentDao;
        }
        synchronized (this) {
            if (this.segmentDao == null) {
                this.segmentDao = new SegmentDaoImpl(this);
            }
            segmentDao = this.segmentDao;
        }
        return segmentDao;
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps start empty, so the tracker gets no shadow-table or view mappings and watches
        // only the table names passed below.
        HashMap hashMap = new HashMap(0);
        HashMap map = new HashMap(0);
        // These table names must match the ones created in createAllTables() and checked in
        // validateMigration().
        return new InvalidationTracker(this, hashMap, map, "routes", "segments", "points");
    }

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Passes 2 as the schema version to the Delegate; the two hash strings after the Delegate
        // let RoomOpenHelper check that the schema stored in the file is the one this class
        // describes.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column names, types and NOT NULL flags here must match the routes check in
                // validateMigration(); routes id is a plain primary key without AUTOINCREMENT,
                // while segments and points below use AUTOINCREMENT ids.
                db.execSQL("CREATE TABLE IF NOT EXISTS `routes` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `created` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `activityType` TEXT NOT NULL, `accuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `bearing` REAL NOT NULL, `mocked` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // ON DELETE CASCADE means deleting a route removes its segments, and the same
                // clause on points removes those segments' points, once foreign keys are switched
                // on in onOpen().
                db.execSQL("CREATE TABLE IF NOT EXISTS `segments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `routeId` INTEGER NOT NULL, `snapped` INTEGER NOT NULL, FOREIGN KEY(`routeId`) REFERENCES `routes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSQL("CREATE TABLE IF NOT EXISTS `points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `segmentId` INTEGER NOT NULL, FOREIGN KEY(`segmentId`) REFERENCES `segments`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash literal is the same one passed to RoomOpenHelper below, so change both
                // together.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a3dc695606d25602b7506d576c6640fb')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Only the three entity tables are dropped; room_master_table is left in place.
                db.execSQL("DROP TABLE IF EXISTS `routes`");
                db.execSQL("DROP TABLE IF EXISTS `segments`");
                db.execSQL("DROP TABLE IF EXISTS `points`");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            protected void onCreate(SupportSQLiteDatabase db) {
                // mCallbacks is null-checked, and when present every entry is called in list order
                // with this db.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is assigned first so the tracker setup and the callbacks below work
                // against the database that was just opened.
                AppDatabase_Impl.this.mDatabase = db;
                db.execSQL("PRAGMA foreign_keys = ON");
                // Hooks the invalidation tracker to this db for the three tables named in
                // createInvalidationTracker(), before any callback's onOpen() runs.
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // DBUtil drops any FTS sync triggers in db before a migration runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            protected void validateMigration(SupportSQLiteDatabase db) {
                // This is the expected shape of routes, and it must mirror the CREATE TABLE in
                // createAllTables(). The trailing 1 appears only on id, the primary-key column. Every
                // column is marked NOT NULL, as in the DDL.
                HashMap hashMap = new HashMap(9);
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                hashMap.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                hashMap.put("created", new TableInfo.Column("created", "INTEGER", true, 0));
                hashMap.put("distance", new TableInfo.Column("distance", "INTEGER", true, 0));
                hashMap.put("activityType", new TableInfo.Column("activityType", "TEXT", true, 0));
                hashMap.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0));
                hashMap.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0));
                hashMap.put("bearing", new TableInfo.Column("bearing", "REAL", true, 0));
                hashMap.put("mocked", new TableInfo.Column("mocked", "INTEGER", true, 0));
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableInfo expectedRoutes = new TableInfo("routes", hashMap, hashSet, hashSet2);
                // TableInfo.read() builds the actual shape of routes from db, and equals()
                // compares it column by column along with foreign keys and indices; a migration
                // that left distance nullable, for example, would throw here.
                TableInfo foundRoutes = TableInfo.read(db, "routes");
                if (!expectedRoutes.equals(foundRoutes)) {
                    throw new IllegalStateException("Migration didn't properly handle routes(com.jallalio.gpsfaker.data.persistence.entity.RouteEntity).\n Expected:\n" + expectedRoutes + "\n Found:\n" + foundRoutes);
                }
                HashMap hashMap2 = new HashMap(3);
                hashMap2.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                hashMap2.put("routeId", new TableInfo.Column("routeId", "INTEGER", true, 0));
                hashMap2.put("snapped", new TableInfo.Column("snapped", "INTEGER", true, 0));
                HashSet hashSet3 = new HashSet(1);
                // This mirrors FOREIGN KEY(routeId) REFERENCES routes(id) ON UPDATE NO ACTION ON
                // DELETE CASCADE in createAllTables(). Changing one without the other makes the check above
                // throw.
                hashSet3.add(new TableInfo.ForeignKey("routes", "CASCADE", "NO ACTION", Arrays.asList("routeId"), Arrays.asList("id")));
                HashSet hashSet4 = new HashSet(0);
                TableInfo expectedSegments = new TableInfo("segments", hashMap2, hashSet3, hashSet4);
                TableInfo foundSegments = TableInfo.read(db, "segments");
                if (!expectedSegments.equals(foundSegments)) {
                    throw new IllegalStateException("Migration didn't properly handle segments(com.jallalio.gpsfaker.data.persistence.entity.SegmentEntity).\n Expected:\n" + expectedSegments + "\n Found:\n" + foundSegments);
                }
                HashMap hashMap3 = new HashMap(4);
                hashMap3.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                hashMap3.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
                hashMap3.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
                hashMap3.put("segmentId", new TableInfo.Column("segmentId", "INTEGER", true, 0));
                HashSet hashSet5 = new HashSet(1);
                // Mirrors FOREIGN KEY(segmentId) REFERENCES segments(id) ON DELETE CASCADE in
                // createAllTables(); the arguments are the referenced table, on-delete action,
                // on-update action, local columns and referenced columns.
                hashSet5.add(new TableInfo.ForeignKey("segments", "CASCADE", "NO ACTION", Arrays.asList("segmentId"), Arrays.asList("id")));
                HashSet hashSet6 = new HashSet(0);
                TableInfo expectedPoints = new TableInfo("points", hashMap3, hashSet5, hashSet6);
                TableInfo foundPoints = TableInfo.read(db, "points");
                if (!expectedPoints.equals(foundPoints)) {
                    throw new IllegalStateException("Migration didn't properly handle points(com.jallalio.gpsfaker.data.persistence.entity.LatLngEntity).\n Expected:\n" + expectedPoints + "\n Found:\n" + foundPoints);
                }
            }
        }, "a3dc695606d25602b7506d576c6640fb", "9c8e83cd4aa6d9857160ede93e67e155");
        // The builder passes the file name from configuration and openHelper as the callback to
        // the configured factory, so the Delegate methods above run when that helper creates,
        // migrates or opens the file.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openHelper);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Throws when called on the main thread unless the configuration allows main-thread
        // queries.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        // Children first, so no foreign key is left pointing at a deleted row.
        super.beginTransaction();
        try {
            db.execSQL("DELETE FROM `points`");
            db.execSQL("DELETE FROM `segments`");
            db.execSQL("DELETE FROM `routes`");
            super.setTransactionSuccessful();
        } finally {
            // If any delete throws, setTransactionSuccessful() is skipped and endTransaction()
            // rolls back all three deletes together.
            super.endTransaction();
        }
    }
}
