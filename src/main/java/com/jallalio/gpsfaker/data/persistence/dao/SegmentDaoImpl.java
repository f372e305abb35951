/*
 * Inserts and lists rows of the segments table, each linking a route id to an integer snapped
 * value. insert() writes through a cached INSERT OR REPLACE statement inside a transaction and
 * returns the row id. getByRouteId() rebuilds every segment of one route as a SegmentEntity
 * carrying its stored id.
 */
package com.jallalio.gpsfaker.data.persistence.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.jallalio.gpsfaker.data.persistence.entity.SegmentEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class SegmentDaoImpl implements SegmentDao {

    private final RoomDatabase database;

    /**
     * Reuses one compiled INSERT statement; bind() fills id, routeId and snapped in that order.
     */
    private final EntityInsertionAdapter<SegmentEntity> insertionAdapterOfSegmentEntity;

    public SegmentDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapterOfSegmentEntity = new EntityInsertionAdapter<SegmentEntity>(database) {
            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement statement, SegmentEntity segmentEntity) {
                statement.bindLong(1, segmentEntity.getId());
                statement.bindLong(2, segmentEntity.getRouteId());
                statement.bindLong(3, segmentEntity.getSnapped());
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks the next AUTOINCREMENT
                // id and insert() returns it; a nonzero id replaces the row with that id. That
                // returned id is the value a point's segmentId must reference.
                return "INSERT OR REPLACE INTO `segments`(`id`,`routeId`,`snapped`) VALUES (nullif(?, 0),?,?)";
            }
        };
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.SegmentDao
    public long insert(SegmentEntity segmentEntity) {
        // Throws when called on the main thread unless the database allows main-thread queries.
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            // setTransactionSuccessful() runs only if insertAndReturnId() returns normally, and
            // endTransaction() in finally runs either way. The result of insertAndReturnId() is
            // passed through unchanged.
            long rowId = this.insertionAdapterOfSegmentEntity.insertAndReturnId(segmentEntity);
            this.database.setTransactionSuccessful();
            return rowId;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.SegmentDao
    public List<SegmentEntity> getByRouteId(long routeId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM segments where routeId=?", 1);
        query.bindLong(1, routeId);
        this.database.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.database, query, false);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int routeIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "routeId");
            int snappedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "snapped");
            // Presized from the row count; a route with no segments yields an empty list, not
            // null.
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // SegmentEntity is built from routeId and snapped only, so setId() copies the row
                // id on afterwards.
                SegmentEntity segmentEntity = new SegmentEntity(cursor.getLong(routeIdIndex), cursor.getInt(snappedIndex));
                segmentEntity.setId(cursor.getLong(idIndex));
                arrayList.add(segmentEntity);
            }
            return arrayList;
        } finally {
            // Both run even if mapping throws; release() returns the query to RoomSQLiteQuery's
            // pool, so it must not be reused here.
            cursor.close();
            query.release();
        }
    }
}
