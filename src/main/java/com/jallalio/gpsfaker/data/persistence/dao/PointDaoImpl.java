/*
 * Reads and writes rows of the points table, each row a latitude and longitude pair tied to one
 * segment. insert() writes inside a database transaction through a prepared insertion adapter, and
 * getBySegmentId() maps each matching row back to a LatLngEntity. Both check the calling thread
 * first through assertNotMainThread().
 */
package com.jallalio.gpsfaker.data.persistence.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.jallalio.gpsfaker.data.persistence.entity.LatLngEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PointDaoImpl implements PointDao {

    private final RoomDatabase database;

    /**
     * Reuses one compiled INSERT statement; bind() fills its four placeholders in the order of
     * createQuery()'s column list.
     */
    private final EntityInsertionAdapter<LatLngEntity> insertionAdapterOfLatLngEntity;

    public PointDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapterOfLatLngEntity = new EntityInsertionAdapter<LatLngEntity>(database) {
            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement statement, LatLngEntity latLngEntity) {
                statement.bindLong(1, latLngEntity.getId());
                statement.bindDouble(2, latLngEntity.getLatitude());
                statement.bindDouble(3, latLngEntity.getLongitude());
                statement.bindLong(4, latLngEntity.getSegmentId());
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next
                // AUTOINCREMENT id; a point with id 7 instead replaces any existing row 7.
                return "INSERT OR REPLACE INTO `points`(`id`,`latitude`,`longitude`,`segmentId`) VALUES (nullif(?, 0),?,?,?)";
            }
        };
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.PointDao
    public void insert(LatLngEntity latLngEntity) {
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        // endTransaction() sits in finally so it runs whether insert() throws or not.
        // setTransactionSuccessful() is reached only after insert() returns normally.
        try {
            this.insertionAdapterOfLatLngEntity.insert(latLngEntity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.PointDao
    public List<LatLngEntity> getBySegmentId(long segmentId) {
        LatLngEntity latLngEntity;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM points where segmentId=?", 1);
        query.bindLong(1, segmentId);
        this.database.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.database, query, false);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int latitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
            int longitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
            int segmentIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "segmentId");
            // Presized from the row count; a segment with no points yields an empty list, not
            // null.
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                double latitude = cursor.getDouble(latitudeIndex);
                double longitude = cursor.getDouble(longitudeIndex);
                long pointSegmentId = cursor.getLong(segmentIdIndex);
                latLngEntity = new LatLngEntity(latitude, longitude, pointSegmentId);
                // LatLngEntity's constructor takes no id, so setId() copies the row's id onto the
                // new object.
                latLngEntity.setId(cursor.getLong(idIndex));
                arrayList.add(latLngEntity);
            }
            return arrayList;
        } finally {
            // Both run even if mapping throws; release() hands the query back to RoomSQLiteQuery's
            // pool, so it must not be used afterwards.
            cursor.close();
            query.release();
        }
    }
}
