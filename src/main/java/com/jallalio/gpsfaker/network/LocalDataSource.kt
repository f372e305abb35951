/*
 * Keeps the app's local state in two stores: the default SharedPreferences for display and route
 * settings, one-time hint counters, the snap allowance and sync times, and the AppDatabase DAOs
 * for routes. A route is stored as three levels of rows, a route row, its segment rows and each
 * segment's point rows; insertRoute writes them top-down and toRoute reads them back into one
 * Route. Preference getters read the store afresh on every access and fall back to fixed or
 * derived defaults, so nothing is cached in this class. No method here switches threads, so every
 * database call runs on the caller's thread.
 */
package com.jallalio.gpsfaker.network

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteConstraintException
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.data.persistence.AppDatabase
import com.jallalio.gpsfaker.data.persistence.entity.LatLngEntity
import com.jallalio.gpsfaker.data.persistence.entity.RouteEntity
import com.jallalio.gpsfaker.data.persistence.entity.SegmentEntity
import com.jallalio.gpsfaker.datasource.network.mapper.toRouteEntity
import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.f.route.Segment
import com.jallalio.gpsfaker.utils.ui.PreferenceMapStyle
import kotlin.math.max

class LocalDataSource(private val context: Context) {

    /**
     * App-wide default SharedPreferences; since every getter reads it directly, a value written
     * under the same key by other code is seen on the next access.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Supplies the route, segment and point DAOs used by the database half of this class.
     */
    private val database = AppDatabase.getInstance(context)

    /**
     * PREFERENCES
     */
    fun clearPreferences() {
        // Removes only these seven settings, so their getters fall back to their defaults; map
        // style, map type, distance markers, units, the hint counters, the snap allowance and the
        // sync times are kept. Each removal opens its own editor and applies separately.
        preferences.edit().remove("estimate_steps").apply()
        preferences.edit().remove("center_route_on_save").apply()

        preferences.edit().remove("activity_type").apply()
        preferences.edit().remove("route_pattern").apply()
        preferences.edit().remove("route_width").apply()
        preferences.edit().remove("route_color").apply()
        preferences.edit().remove("pace").apply()
    }

    fun setDistanceMarkers(distanceMarkers: Boolean) {
        // The androidx edit block applies rather than commits: the in-memory value changes at once
        // and the disk write follows later, which is what lets the increment-then-read methods
        // below see their own writes.
        preferences.edit {
            putBoolean("distance_markers", distanceMarkers)
        }
    }

    /**
     * Defaults to true, so markers show until the user turns them off.
     */
    val isDistanceMarkers: Boolean get() {
        return preferences.getBoolean("distance_markers", true)
    }

    fun setMapStyle(mapStyle: Int) {
        preferences.edit {
            putInt("map_style", mapStyle)
        }
    }

    /**
     * Stored as the index of a PreferenceMapStyle entry; with nothing stored the Google style's
     * index is returned.
     */
    val mapStyle get() = preferences.getInt(
        "map_style",
        PreferenceMapStyle.MapStyle.GoogleStyle.index
    )

    /**
     * Kept as a string, unlike map_style, and turned into an Int only when read.
     */
    fun setMapType(mapTypeString: String) {
        preferences.edit {
            putString("map_type", mapTypeString)
        }
    }

    val mapType: Int get() {
        // The stored string must hold an integer because toInt parses it; with no stored value the
        // default "1" parses to 1.
        val mapTypeString = preferences.getString("map_type", "1")
        return mapTypeString?.toInt() ?: 1
    }

    fun setCenterRouteOnSave(centerRouteOnSave: Boolean) {
        preferences.edit {
            putBoolean("center_route_on_save", centerRouteOnSave)
        }
    }

    val isCenterRouteOnSave: Boolean get() {
        return preferences.getBoolean("center_route_on_save", true)
    }

    fun setEstimateSteps(estimateSteps: Boolean) {
        preferences.edit {
            putBoolean("estimate_steps", estimateSteps)
        }
    }

    val isEstimateSteps: Boolean get() {
        return preferences.getBoolean("estimate_steps", false)
    }

    fun setActivityType(activityType: String) {
        preferences.edit {
            putString("activity_type", activityType)
        }
    }

    /**
     * Stored by name; with nothing stored, ActivityType.fromName receives "walking".
     */
    val activityType: ActivityType get() {
        return ActivityType.fromName(
            preferences.getString(
                "activity_type",
                "walking"
            ) ?: "walking"
        )
    }

    fun setRoutePattern(routePattern: String) {
        preferences.edit {
            putString("route_pattern", routePattern)
        }
    }

    val routePattern: String get() {
        return preferences.getString("route_pattern", "dot") ?: "dot"
    }

    fun setRouteWidth(routeWidth: Int) {
        preferences.edit {
            putInt("route_width", routeWidth)
        }
    }

    /**
     * Stored as Int but returned as Float, so the default 20 reads as 20.0f.
     */
    val routeWidth: Float get() {
        return preferences.getInt("route_width", 20).toFloat()
    }

    fun setRouteColor(color: Int) {
        preferences.edit {
            putInt("route_color", color)
        }
    }

    /**
     * With no stored color, the colorAccent resource resolved through ContextCompat against this
     * context is returned.
     */
    val routeColor: Int get() {
        return preferences.getInt(
            "route_color",
            ContextCompat.getColor(context, R.color.colorAccent)
        )
    }

    fun setPace(pace: String) {
        preferences.edit {
            putString("pace", pace)
        }
    }

    /**
     * Pace is stored as text and parsed on read. The fallback is the current activity type's
     * speed, looked up on every access, so while no pace is stored the result follows the activity
     * type. Example: a stored "5.5" gives 5.5f, while a stored "abc" fails toFloatOrNull and the
     * speed is returned instead.
     */
    val pace: Float get() {

        val defaultValue = activityType.getSpeed().toString()

        val paceStr = preferences.getString(
            "pace",
            defaultValue
        ) ?: defaultValue

        return paceStr.toFloatOrNull() ?: defaultValue.toFloat()
    }

    /**
     * SharedPreferences holds listeners only weakly, so the caller must keep a strong reference
     * and later pass the same instance to unregisterPreferenceListener.
     */
    fun registerPreferenceListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterPreferenceListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Stores whatever timestamp the caller passes, unlike the two sync setters below, which stamp
     * the current wall-clock time themselves.
     */
    fun setLastUpdateSettings(lastUpdateSettings: Long) {
        preferences.edit {
            putLong("last_update_settings", lastUpdateSettings)
        }
    }

    fun getLastUpdateSettings(): Long {
        return preferences.getLong("last_update_settings", 0L)
    }

    fun setLastSyncSettingsDate() {
        preferences.edit {
            putLong("last_sync_settings_date", System.currentTimeMillis())
        }
    }

    /**
     * Like lastSyncRouteDate and getLastUpdateSettings, this reads 0 until its setter has run
     * once.
     */
    val lastSyncSettingsDate: Long get() {
        return preferences.getLong("last_sync_settings_date", 0L)
    }

    fun setLastSyncRouteDate() {
        preferences.edit {
            putLong("last_sync_route_date", System.currentTimeMillis())
        }
    }

    val lastSyncRouteDate: Long get() {
        return preferences.getLong("last_sync_route_date", 0L)
    }

    private fun incrementTapTargetCounter() {
        preferences.edit {
            putInt("tap_target_counter", getTapTargetCounter() + 1)
        }
    }

    private fun getTapTargetCounter() = preferences.getInt("tap_target_counter", -1)

    /**
     * Increments first, then reads: with the -1 default the first call moves the counter to 0 and
     * returns true, the second moves it to 1 and returns false, and every later call returns
     * false. clearPreferences leaves this key, so the hint stays used up; each call consumes it,
     * so call only when the hint would really be shown.
     */
    fun shouldShowTapTarget(): Boolean {
        incrementTapTargetCounter()
        return getTapTargetCounter() < 1
    }

    private fun incrementTapTargetCapCounter() {
        preferences.edit {
            putInt("tap_target_cap_counter", getTapTargetCapCounter() + 1)
        }
    }

    private fun getTapTargetCapCounter() = preferences.getInt("tap_target_cap_counter", -1)

    /**
     * Same first-call-only rule as shouldShowTapTarget, counted under its own key.
     */
    fun shouldShowTapTargetCap(): Boolean {
        incrementTapTargetCapCounter()
        return getTapTargetCapCounter() < 1
    }

    private fun incrementPowerInfoCounter() {
        preferences.edit {
            putInt("power_info_counter", getPowerInfoCounter() + 1)
        }
    }

    private fun getPowerInfoCounter() = preferences.getInt("power_info_counter", -1)

    /**
     * Same first-call-only rule as shouldShowTapTarget, counted under its own key.
     */
    fun shouldShowPowerInfo(): Boolean {
        incrementPowerInfoCounter()
        return getPowerInfoCounter() < 1
    }

    /**
     * Remaining snaps; with nothing stored the allowance starts at 3.
     */
    fun getSnapAvailable(): Int {
        return preferences.getInt("snap_available", 3)
    }

    /**
     * Clamped at zero: successive calls store 2, 1, 0, and after that keep storing 0.
     */
    fun decrementSnapAvailable() {
        val snapAvailable = getSnapAvailable()
        preferences.edit {
            putInt("snap_available", max(snapAvailable - 1, 0))
        }
    }

    /**
     * Unlike the hint counters, this one starts at 0, is only incremented here rather than inside
     * a should-show check, and has no upper bound.
     */
    fun incrementDeleteRouteInfoCounter() {
        preferences.edit {
            putInt("delete_route_info_counter", deleteRouteInfoCounter + 1)
        }
    }

    val deleteRouteInfoCounter get() = preferences.getInt("delete_route_info_counter", 0)

    fun setDistanceUnits(distanceUnits: String) {
        preferences.edit {
            putString("distance_units", distanceUnits)
        }
    }

    fun getDistanceUnits(): String {
        // Until a value is stored, "auto" makes UnitsResolver pick by locale.
        return preferences.getString("distance_units", "auto") ?: "auto"
    }

    private fun incrementFullscreenTapTargetCounter() {
        preferences.edit {
            putInt(
                "fullscreen_tap_target_counter",
                getFullscreenTapTargetCounter() + 1
            )
        }
    }

    private fun getFullscreenTapTargetCounter() =
        preferences.getInt(
            "fullscreen_tap_target_counter",
            -1
        )

    /**
     * Same first-call-only rule as shouldShowTapTarget, counted under its own key.
     */
    fun shouldShowFullscreenTapTarget(): Boolean {
        incrementFullscreenTapTargetCounter()
        return getFullscreenTapTargetCounter() < 1
    }

    private fun incrementBatteryInfoCounter() {
        preferences
            .edit {
                putInt("battery_info_counter", getBatteryInfoCounter() + 1)
            }
    }

    private fun getBatteryInfoCounter() = preferences.getInt("battery_info_counter", -1)

    /**
     * Same first-call-only rule as shouldShowTapTarget, counted under its own key.
     */
    fun shouldShowBatteryInfo(): Boolean {
        incrementBatteryInfoCounter()
        return getBatteryInfoCounter() < 1
    }

    /**
     * Database
     */
    val mockedRoute: Route? get() {
        // When the DAO finds no mocked row it yields null, and that null is returned unchanged.
        val storedRoute = database.routeDao().getMocked()
        if (storedRoute != null) {
            return toRoute(storedRoute)
        }
        return null
    }

    /**
     * Rebuilds a Route from its rows with one query for the segments and then one more per segment
     * for its points, so a route with 3 segments costs 4 queries. Segment and point order is the
     * order the DAOs return. The integer flags snapped and mocked count as true only when they
     * equal 1; 0 or any other value gives false.
     */
    fun toRoute(routeEntity: RouteEntity): Route {
        val segments = database.segmentDao().getByRouteId(routeEntity.id)
        val list = ArrayList<Segment>()
        for (segment in segments) {
            val points = database.pointDao().getBySegmentId(segment.id)
            val listPoints = ArrayList<LatLng>()
            points.forEach { latLngEntity ->
                listPoints.add(LatLng(latLngEntity.latitude, latLngEntity.longitude))
            }
            list.add(Segment(listPoints, segment.snapped == 1))

        }
        return Route(
            id = routeEntity.id,
            created = routeEntity.created,
            name = routeEntity.name,
            segments = list,
            distance = routeEntity.distance,
            activityType = routeEntity.activityType,
            accuracy = routeEntity.accuracy,
            altitude = routeEntity.altitude,
            bearing = routeEntity.bearing,
            isMocked = routeEntity.mocked == 1
        )
    }

    /**
     * Lists only the rows getSaved returns, each expanded through toRoute, so the query count
     * grows with the total number of segments across all those routes.
     */
    val allRoutes: List<Route> get() {
        val list = ArrayList<Route>()
        val routeEntities = database.routeDao().getSaved()
        for (routeEntity in routeEntities) {
            list.add(toRoute(routeEntity))
        }
        return list
    }

    /**
     * Returns null when no route row has this id; otherwise the full route with segments and
     * points.
     */
    fun getRouteById(id: Long): Route? {
        val storedRoute = database.routeDao().getById(id)
        if (storedRoute != null) {
            return toRoute(storedRoute)
        }
        return null
    }

    /**
     * Writes the route row, then for each segment a segment row tied to the returned routeId, then
     * that segment's point rows. A constraint failure on a segment is reported to Crashlytics and
     * leaves segmentId null, so that segment's points are skipped; a failing point is reported and
     * the loop moves on to the next point. Whenever the method returns it returns true; exceptions
     * other than SQLiteConstraintException propagate to the caller.
     */
    fun insertRoute(route: Route): Boolean {
        val routeEntity = route.toRouteEntity()
        val routeId = database.routeDao().insert(routeEntity)
        // Blocks the calling thread for 50 ms here and again after every segment insert, so a
        // route with 4 segments waits at least 250 ms in total.
        Thread.sleep(50)
        for (segment in route.segments) {
            // Insert segments
            var segmentId: Long? = null

            try {
                segmentId = database.segmentDao().insert(
                    SegmentEntity(
                        routeId,
                        if (segment.isSnapped) 1 else 0
                    )
                )
            } catch (e: SQLiteConstraintException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            Thread.sleep(50)
            for (point in segment.points) {
                // Insert points
                if (segmentId != null) {
                    try {
                        database.pointDao().insert(
                            LatLngEntity(
                                latitude = point.latitude,
                                longitude = point.longitude,
                                segmentId = segmentId
                            )
                        )
                    } catch (e: SQLiteConstraintException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            }
        }
        return true
    }

    fun saveMockedRoute(route: Route): Boolean {
        // A copy with a fresh id from the current time and isMocked set is inserted, so the
        // original row stays.
        val mockedCopy = route.copy(
            id = System.currentTimeMillis(),
            isMocked = true
        )
        // Returns insertRoute's result for the copy; the route passed in is left as it was.
        return insertRoute(mockedCopy)
    }

    fun deleteRoute(route: Route) {
        // The route row is deleted; its segments and points go with it (ON DELETE CASCADE).
        database.routeDao().delete(route.toRouteEntity())
    }

    /**
     * Matches by id alone, so the copy made by saveMockedRoute, which carries a new id, is not
     * found when the route it came from is checked.
     */
    fun isRouteSaved(route: Route): Boolean {
        return database.routeDao().exists(route.id)
    }

    fun clearMockedRoute() {
        database.routeDao().deleteMocked()
    }
}
