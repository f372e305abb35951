package com.jallalio.gpsfaker.data.persistence.dao;

import android.database.Cursor;

import androidx.room.j_2;
import androidx.room.m_2;

import com.jallalio.gpsfaker.data.persistence.entity.SegmentEntity;

import e.r.a.f_2;

import java.util.ArrayList;
import java.util.List;

public final class SegmentDaoImpl implements SegmentDao {

    private final j_2 database;

    private final androidx.room.c<SegmentEntity> insertionAdapterOfSegmentEntity;

    public SegmentDaoImpl(j_2 database) {
        this.database = database;
        this.insertionAdapterOfSegmentEntity = new androidx.room.c<SegmentEntity>(database) { // from class: com.jallalio.gpsfaker.data.persistence.dao.SegmentDaoImpl.1
            @Override // androidx.room.c
            public void g(f_2 statement, SegmentEntity segmentEntity) {
                statement.bindLong(1, segmentEntity.getId());
                statement.bindLong(2, segmentEntity.getRouteId());
                statement.bindLong(3, segmentEntity.getSnapped());
            }

            @Override // androidx.room.p
            public String d() {
                return "INSERT OR REPLACE INTO `segments`(`id`,`routeId`,`snapped`) VALUES (nullif(?, 0),?,?)";
            }
        };
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.SegmentDao
    public long insert(SegmentEntity segmentEntity) {
        this.database.b();
        this.database.c();
        try {
            // s() runs only if i() returns normally, and g() in finally runs either way. The
            // result of i() is passed through unchanged.
            long i = this.insertionAdapterOfSegmentEntity.i(segmentEntity);
            this.database.s();
            return i;
        } finally {
            this.database.g();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.SegmentDao
    public List<SegmentEntity> getByRouteId(long routeId) {
        // There is no ORDER BY, so segment order is not guaranteed. An unknown routeId gives an
        // empty list.
        m_2 query = m_2.g("SELECT * FROM segments where routeId=?", 1);
        query.bindLong(1, routeId);
        this.database.b();
        Cursor cursor = androidx.room.s.c.b(this.database, query, false);
        try {
            int idIndex = androidx.room.s.b.b(cursor, "id");
            int routeIdIndex = androidx.room.s.b.b(cursor, "routeId");
            int snappedIndex = androidx.room.s.b.b(cursor, "snapped");
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // id is not a constructor argument, so it is set from the row after construction.
                SegmentEntity segmentEntity = new SegmentEntity(cursor.getLong(routeIdIndex), cursor.getInt(snappedIndex));
                segmentEntity.setId(cursor.getLong(idIndex));
                arrayList.add(segmentEntity);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.n();
        }
    }
}
