package com.jallalio.gpsfaker.data.persistence.dao;

import android.database.Cursor;

import androidx.room.j_2;
import androidx.room.m_2;
import androidx.room.p;

import com.jallalio.gpsfaker.data.persistence.converter.ActivityTypeConverter;
import com.jallalio.gpsfaker.data.persistence.entity.RouteEntity;
import com.jallalio.gpsfaker.f.route.ActivityType;

import e.r.a.f_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes with mocked=1 are read by getMocked and removed by deleteMocked, while mocked=0 rows are
 * listed by getSaved. A row holding any other mocked value appears in none of these queries.
 */
public final class RouteDaoImpl implements RouteDao {

    private final j_2 database;

    private final androidx.room.c<RouteEntity> insertionAdapterOfRouteEntity;

    private final androidx.room.b<RouteEntity> deletionAdapterOfRouteEntity;

    private final p preparedStmtOfDeleteMocked;

    private final ActivityTypeConverter activityTypeConverter = new ActivityTypeConverter();

    public RouteDaoImpl(j_2 database) {
        this.database = database;
        this.insertionAdapterOfRouteEntity = new androidx.room.c<RouteEntity>(database) { // from class: com.jallalio.gpsfaker.data.persistence.dao.RouteDaoImpl.1
            @Override // androidx.room.c
            public void g(f_2 statement, RouteEntity routeEntity) {
                // The id is bound as given, with no nullif. An id of 0 is stored as 0, and an id
                // that already exists is replaced through INSERT OR REPLACE.
                statement.bindLong(1, routeEntity.getId());
                // name and activityType are NOT NULL columns with no default. Binding NULL makes
                // SQLite abort the insert, because REPLACE does not cover that case.
                if (routeEntity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, routeEntity.getName());
                }
                statement.bindLong(3, routeEntity.getCreated());
                statement.bindLong(4, routeEntity.getDistance());
                // activityType is stored as the string from activityTypeConverter, and the readers
                // turn it back with toActivityType. Both directions must agree on every value.
                String activityTypeName = RouteDaoImpl.this.activityTypeConverter.fromActivityType(routeEntity.getActivityType());
                if (activityTypeName == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, activityTypeName);
                }
                statement.bindDouble(6, routeEntity.getAccuracy());
                statement.bindDouble(7, routeEntity.getAltitude());
                statement.bindDouble(8, routeEntity.getBearing());
                statement.bindLong(9, routeEntity.getMocked());
            }

            @Override // androidx.room.p
            public String d() {
                return "INSERT OR REPLACE INTO `routes`(`id`,`name`,`created`,`distance`,`activityType`,`accuracy`,`altitude`,`bearing`,`mocked`) VALUES (?,?,?,?,?,?,?,?,?)";
            }
        };
        this.deletionAdapterOfRouteEntity = new androidx.room.b<RouteEntity>(database) { // from class: com.jallalio.gpsfaker.data.persistence.dao.RouteDaoImpl.2
            @Override // androidx.room.b
            public void g(f_2 statement, RouteEntity routeEntity) {
                statement.bindLong(1, routeEntity.getId());
            }

            @Override // androidx.room.p
            public String d() {
                return "DELETE FROM `routes` WHERE `id` = ?";
            }
        };
        this.preparedStmtOfDeleteMocked = new p(database) { // from class: com.jallalio.gpsfaker.data.persistence.dao.RouteDaoImpl.3
            @Override // androidx.room.p
            public String d() {
                return "DELETE FROM routes where mocked=1";
            }
        };
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public void deleteMocked() {
        this.database.b();
        f_2 statement = this.preparedStmtOfDeleteMocked.a();
        this.database.c();
        try {
            statement.executeUpdateDelete();
            this.database.s();
        } finally {
            this.database.g();
            // The statement goes back to preparedStmtOfDeleteMocked in finally, after g(), whether
            // or not the delete threw.
            this.preparedStmtOfDeleteMocked.f(statement);
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public RouteEntity getById(long routeId) {
        RouteEntity routeEntity;
        m_2 query = m_2.g("SELECT * FROM routes where id=?", 1);
        query.bindLong(1, routeId);
        this.database.b();
        Cursor cursor = androidx.room.s.c.b(this.database, query, false);
        try {
            int idIndex = androidx.room.s.b.b(cursor, "id");
            int nameIndex = androidx.room.s.b.b(cursor, "name");
            int createdIndex = androidx.room.s.b.b(cursor, "created");
            int distanceIndex = androidx.room.s.b.b(cursor, "distance");
            int activityTypeIndex = androidx.room.s.b.b(cursor, "activityType");
            int accuracyIndex = androidx.room.s.b.b(cursor, "accuracy");
            int altitudeIndex = androidx.room.s.b.b(cursor, "altitude");
            int bearingIndex = androidx.room.s.b.b(cursor, "bearing");
            int mockedIndex = androidx.room.s.b.b(cursor, "mocked");
            // There is at most one row, since id is the primary key. A missing id returns null.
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
                RouteEntity routeEntity2 = new RouteEntity(id, name, created, distance, activityType, accuracy, altitude, bearing, mocked);
                routeEntity = routeEntity2;
            } else {
                routeEntity = null;
            }
            return routeEntity;
        } finally {
            cursor.close();
            query.n();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public void delete(RouteEntity routeEntity) {
        this.database.b();
        this.database.c();
        try {
            this.deletionAdapterOfRouteEntity.h(routeEntity);
            this.database.s();
        } finally {
            this.database.g();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public boolean exists(long routeId) {
        boolean z = false;
        // count(*) always yields exactly one row, holding 0 or 1 because id is the primary key.
        // LIMIT 1 does not change the count.
        m_2 query = m_2.g("SELECT count(*) FROM routes where id=? LIMIT 1", 1);
        query.bindLong(1, routeId);
        this.database.b();
        Cursor cursor = androidx.room.s.c.b(this.database, query, false);
        try {
            if (cursor.moveToFirst()) {
                z = cursor.getInt(0) != 0;
            }
            return z;
        } finally {
            cursor.close();
            query.n();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public RouteEntity getMocked() {
        RouteEntity routeEntity;
        // There is no ORDER BY. If several rows have mocked=1, which one comes back is
        // unspecified, and with none the method returns null.
        m_2 query = m_2.g("SELECT * FROM routes where mocked=1 LIMIT 1", 0);
        this.database.b();
        Cursor cursor = androidx.room.s.c.b(this.database, query, false);
        try {
            int idIndex = androidx.room.s.b.b(cursor, "id");
            int nameIndex = androidx.room.s.b.b(cursor, "name");
            int createdIndex = androidx.room.s.b.b(cursor, "created");
            int distanceIndex = androidx.room.s.b.b(cursor, "distance");
            int activityTypeIndex = androidx.room.s.b.b(cursor, "activityType");
            int accuracyIndex = androidx.room.s.b.b(cursor, "accuracy");
            int altitudeIndex = androidx.room.s.b.b(cursor, "altitude");
            int bearingIndex = androidx.room.s.b.b(cursor, "bearing");
            int mockedIndex = androidx.room.s.b.b(cursor, "mocked");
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
                RouteEntity routeEntity2 = new RouteEntity(id, name, created, distance, activityType, accuracy, altitude, bearing, mocked);
                routeEntity = routeEntity2;
            } else {
                routeEntity = null;
            }
            return routeEntity;
        } finally {
            cursor.close();
            query.n();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public List<RouteEntity> getSaved() {
        // Rows come newest first by created. With no saved routes the result is an empty list, not
        // null.
        m_2 query = m_2.g("SELECT * FROM routes where mocked=0 ORDER BY created DESC", 0);
        this.database.b();
        Cursor cursor = androidx.room.s.c.b(this.database, query, false);
        try {
            int idIndex = androidx.room.s.b.b(cursor, "id");
            int nameIndex = androidx.room.s.b.b(cursor, "name");
            int createdIndex = androidx.room.s.b.b(cursor, "created");
            int distanceIndex = androidx.room.s.b.b(cursor, "distance");
            int activityTypeIndex = androidx.room.s.b.b(cursor, "activityType");
            int accuracyIndex = androidx.room.s.b.b(cursor, "accuracy");
            int altitudeIndex = androidx.room.s.b.b(cursor, "altitude");
            int bearingIndex = androidx.room.s.b.b(cursor, "bearing");
            int mockedIndex = androidx.room.s.b.b(cursor, "mocked");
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
            query.n();
        }
    }

    @Override // com.jallalio.gpsfaker.data.persistence.dao.RouteDao
    public long insert(RouteEntity routeEntity) {
        this.database.b();
        this.database.c();
        try {
            // s() runs only if i() returns normally, and g() runs either way. The value from i()
            // is returned unchanged.
            long i = this.insertionAdapterOfRouteEntity.i(routeEntity);
            this.database.s();
            return i;
        } finally {
            this.database.g();
        }
    }
}
