/*
 * Reads and writes rows of the routes table, converting the activityType column between
 * ActivityType and text through one ActivityTypeConverter held by each DAO instance. Rows with
 * mocked=1 and mocked=0 form two groups: getMocked() and deleteMocked() work on the first,
 * getSaved() lists the second newest first, and getById() and exists() look up a single id. Writes
 * run inside a transaction, with setTransactionSuccessful() reached only on success and
 * endTransaction() in finally. When foreign keys are enforced, as AppDatabase_Impl's onOpen()
 * arranges, deleting a route here also removes its segments and their points.
 */
package com.jallalio.gpsfaker.data.persistence.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.jallalio.gpsfaker.data.persistence.converter.ActivityTypeConverter;
import com.jallalio.gpsfaker.data.persistence.entity.RouteEntity;
import com.jallalio.gpsfaker.f.route.ActivityType;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class RouteDaoImpl implements RouteDao {

    private final RoomDatabase database;

    private final EntityInsertionAdapter<RouteEntity> insertionAdapterOfRouteEntity;

    private final EntityDeletionOrUpdateAdapter<RouteEntity> deletionAdapterOfRouteEntity;

    /**
     * A reusable parameterless statement; each acquire() in deleteMocked() is paired with a
     * release() in finally.
     */
    private final SharedSQLiteStatement preparedStmtOfDeleteMocked;

    /**
     * Converts ActivityType to the text stored in activityType and back; it is used by bind() and
     * by every read method below.
     */
    private final ActivityTypeConverter activityTypeConverter = new ActivityTypeConverter();

    public RouteDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapterOfRouteEntity = new EntityInsertionAdapter<RouteEntity>(database) {
            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement statement, RouteEntity routeEntity) {
                // Unlike points and segments, the id is bound as given with no nullif(), so an id
                // of 0 is stored as 0 and INSERT OR REPLACE overwrites any route already holding
                // that id.
                statement.bindLong(1, routeEntity.getId());
                // bindString() only ever receives non-null values; a null name, like a null
                // converter result below, goes through bindNull().
                if (routeEntity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, routeEntity.getName());
                }
                statement.bindLong(3, routeEntity.getCreated());
                statement.bindLong(4, routeEntity.getDistance());
                String activityTypeName = RouteDaoImpl.this.activityTypeConverter.fromActivityType(routeEntity.getActivityType());
                if (activityTypeName == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, activityTypeName);
                }
                statement.bindDouble(6, routeEntity.getAccuracy());
                statement.bindDouble(7, routeEntity.getAltitude());
                statement.bindDouble(8, routeEntity.getBearing());
                // mocked is stored as an integer; the queries below treat 1 as the mocked group
                // and 0 as saved, so any other value matches neither.
                statement.bindLong(9, routeEntity.getMocked());
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "INSERT OR REPLACE INTO `routes`(`id`,`name`,`created`,`distance`,`activityType`,`accuracy`,`altitude`,`bearing`,`mocked`) VALUES (?,?,?,?,?,?,?,?,?)";
            }
        };
        this.deletionAdapterOfRouteEntity = new EntityDeletionOrUpdateAdapter<RouteEntity>(database) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement statement, RouteEntity routeEntity) {
                // Only the id is bound, so delete() matches on id alone and ignores every other
                // field; an id not in the table deletes nothing.
                statement.bindLong(1, routeEntity.getId());
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM `routes` WHERE `id` = ?";
            }
        };
        this.preparedStmtOfDeleteMocked = new SharedSQLiteStatement(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM routes where mocked=1";
            }
        };
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public void deleteMocked() {
        this.database.assertNotMainThread();
        SupportSQLiteStatement statement = this.preparedStmtOfDeleteMocked.acquire();
        this.database.beginTransaction();
        try {
            // With foreign keys enforced, each deleted route also takes its segments and, through
            // them, their points.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // The statement goes back to preparedStmtOfDeleteMocked in finally, after
            // endTransaction(), whether or not the delete threw.
            this.preparedStmtOfDeleteMocked.release(statement);
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public RouteEntity getById(long routeId) {
        RouteEntity routeEntity;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM routes where id=?", 1);
        query.bindLong(1, routeId);
        this.database.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.database, query, false);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int createdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created");
            int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
            int activityTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "activityType");
            int accuracyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "accuracy");
            int altitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "altitude");
            int bearingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bearing");
            int mockedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mocked");
            // Only the first row is read; when no row has this id the method returns null instead
            // of throwing.
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(idIndex);
                String name = cursor.getString(nameIndex);
                long created = cursor.getLong(createdIndex);
                int distance = cursor.getInt(distanceIndex);
                String activityTypeName = cursor.getString(activityTypeIndex);
                ActivityType activityType = this.activityTypeConverter.toActivityType(activityTypeName);
                // The REAL columns are read as float, so stored values come back narrowed to float
                // precision.
                float accuracy = cursor.getFloat(accuracyIndex);
                float altitude = cursor.getFloat(altitudeIndex);
                float bearing = cursor.getFloat(bearingIndex);
                int mocked = cursor.getInt(mockedIndex);
                routeEntity = new RouteEntity(id, name, created, distance, activityType, accuracy, altitude, bearing, mocked);
            } else {
                routeEntity = null;
            }
            return routeEntity;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public void delete(RouteEntity routeEntity) {
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            // handle() binds the id through the adapter's bind() and runs the DELETE, with the
            // same cascade to segments and points as deleteMocked().
            this.deletionAdapterOfRouteEntity.handle(routeEntity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public boolean exists(long routeId) {
        boolean exists = false;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT count(*) FROM routes where id=? LIMIT 1", 1);
        query.bindLong(1, routeId);
        this.database.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.database, query, false);
        try {
            if (cursor.moveToFirst()) {
                // count(*) returns one row even for a missing id, so exists is true only for a
                // nonzero count; the false default covers a cursor with no rows.
                exists = cursor.getInt(0) != 0;
            }
            return exists;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public RouteEntity getMocked() {
        RouteEntity routeEntity;
        // There is no ORDER BY, so if several rows have mocked=1 the query does not fix which one
        // comes back.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM routes where mocked=1 LIMIT 1", 0);
        this.database.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.database, query, false);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int createdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created");
            int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
            int activityTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "activityType");
            int accuracyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "accuracy");
            int altitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "altitude");
            int bearingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bearing");
            int mockedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mocked");
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(idIndex);
                String name = cursor.getString(nameIndex);
                long created = cursor.getLong(createdIndex);
                int distance = cursor.getInt(distanceIndex);
                String activityTypeName = cursor.getString(activityTypeIndex);
                ActivityType activityType = this.activityTypeConverter.toActivityType(activityTypeName);
                float accuracy = cursor.getFloat(accuracyIndex);
                float altitude = cursor.getFloat(altitudeIndex);
                float bearing = cursor.getFloat(bearingIndex);
                int mocked = cursor.getInt(mockedIndex);
                routeEntity = new RouteEntity(id, name, created, distance, activityType, accuracy, altitude, bearing, mocked);
            } else {
                routeEntity = null;
            }
            return routeEntity;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public List<RouteEntity> getSaved() {
        // Newest first by created: rows created at 100, 300 and 200 come back as 300, 200, 100;
        // rows with mocked=1 are left out.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM routes where mocked=0 ORDER BY created DESC", 0);
        this.database.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.database, query, false);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int createdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created");
            int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
            int activityTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "activityType");
            int accuracyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "accuracy");
            int altitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "altitude");
            int bearingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bearing");
            int mockedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mocked");
            // Presized from the row count; no saved routes yields an empty list, not null.
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                String name = cursor.getString(nameIndex);
                long created = cursor.getLong(createdIndex);
                int distance = cursor.getInt(distanceIndex);
                String activityTypeName = cursor.getString(activityTypeIndex);
                arrayList.add(new RouteEntity(id, name, created, distance, this.activityTypeConverter.toActivityType(activityTypeName), cursor.getFloat(accuracyIndex), cursor.getFloat(altitudeIndex), cursor.getFloat(bearingIndex), cursor.getInt(mockedIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public long insert(RouteEntity routeEntity) {
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            // setTransactionSuccessful() runs only if insertAndReturnId() returns normally, and
            // endTransaction() runs either way. The value from insertAndReturnId() is returned
            // unchanged.
            long rowId = this.insertionAdapterOfRouteEntity.insertAndReturnId(routeEntity);
            this.database.setTransactionSuccessful();
            return rowId;
        } finally {
            this.database.endTransaction();
        }
    }
}
