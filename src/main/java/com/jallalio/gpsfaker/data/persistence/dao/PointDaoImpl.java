package com.jallalio.gpsfaker.data.persistence.dao;

import android.database.Cursor;

import androidx.room.j_2;
import androidx.room.m_2;

import com.jallalio.gpsfaker.data.persistence.entity.LatLngEntity;

import e.r.a.f_2;

import java.util.ArrayList;
import java.util.List;

public final class PointDaoImpl implements PointDao {

    private final j_2 database;

    private final androidx.room.c<LatLngEntity> insertionAdapterOfLatLngEntity;

    public PointDaoImpl(j_2 database) {
        this.database = database;
        this.insertionAdapterOfLatLngEntity = new androidx.room.c<LatLngEntity>(database) { // from class: com.jallalio.gpsfaker.data.persistence.dao.PointDaoImpl.1
            @Override // androidx.room.c
            public void g(f_2 statement, LatLngEntity latLngEntity) {
                // An id of 0 binds through nullif(?, 0) as NULL, so SQLite assigns a new
                // AUTOINCREMENT id. Any other id replaces the row that already has it.
                statement.bindLong(1, latLngEntity.getId());
                statement.bindDouble(2, latLngEntity.getLatitude());
                statement.bindDouble(3, latLngEntity.getLongitude());
                statement.bindLong(4, latLngEntity.getSegmentId());
            }

            @Override // androidx.room.p
            public String d() {
                return "INSERT OR REPLACE INTO `points`(`id`,`latitude`,`longitude`,`segmentId`) VALUES (nullif(?, 0),?,?,?)";
            }
        };
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.PointDao
    public void insert(LatLngEntity latLngEntity) {
        this.database.b();
        this.database.c();
        // g() sits in finally so it runs whether h() throws or not. s() is reached only after h()
        // returns normally.
        try {
            this.insertionAdapterOfLatLngEntity.h(latLngEntity);
            this.database.s();
        } finally {
            this.database.g();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.PointDao
    public List<LatLngEntity> getBySegmentId(long segmentId) {
        LatLngEntity latLngEntity;
        // There is no ORDER BY, so SQL does not guarantee the order of the points. An unknown
        // segmentId yields an empty list, never null.
        m_2 query = m_2.g("SELECT * FROM points where segmentId=?", 1);
        query.bindLong(1, segmentId);
        this.database.b();
        Cursor cursor = androidx.room.s.c.b(this.database, query, false);
        try {
            int idIndex = androidx.room.s.b.b(cursor, "id");
            int latitudeIndex = androidx.room.s.b.b(cursor, "latitude");
            int longitudeIndex = androidx.room.s.b.b(cursor, "longitude");
            int segmentIdIndex = androidx.room.s.b.b(cursor, "segmentId");
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                double latitude = cursor.getDouble(latitudeIndex);
                double longitude = cursor.getDouble(longitudeIndex);
                long pointSegmentId = cursor.getLong(segmentIdIndex);
                latLngEntity = new LatLngEntity(latitude, longitude, pointSegmentId);
                latLngEntity.setId(cursor.getLong(idIndex));
                arrayList.add(latLngEntity);
            }
            return arrayList;
        } finally {
            // The cursor and the query are released even if reading a row throws.
            cursor.close();
            query.n();
        }
    }
}
