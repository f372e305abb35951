package com.jallalio.gpsmock

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.maps.model.LatLng
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Reports mock GPS locations that move along a route. Each start command carries the whole route
 * and its settings (HomeActivity.startMock) and replaces the route being played; the location then
 * moves from the first point at the given speed, once a second, and stays at the last point when
 * the route ends. Runs in the foreground until stopped; stopping removes the test provider.
 */
class GPSMockService : Service() {

    /**
     * Bound clients get this service instance directly, which works only inside the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): GPSMockService = this@GPSMockService
    }

    private val binder = LocalBinder()
    /**
     * Ticks run on the main thread, the same thread as onStartCommand, so the route fields are
     * read and written on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    /**
     * Keeps the provider from being added twice across start commands, and from being removed when
     * it was never added.
     */
    private var providerAdded = false

    private var points: List<LatLng> = emptyList()
    private var speed = 0f
    private var duration = 0f
    private var accuracy = 0f
    private var altitude = 0f
    private var bearing = 0f
    private var random = false
    /**
     * Uses elapsedRealtime, so changes to the wall clock do not shift progress along the route.
     */
    private var startTime = 0L

    private val tick = object : Runnable {
        override fun run() {
            // The tick stops after the call that returns false, and that call has already set the
            // final location.
            if (postLocation()) handler.postDelayed(this, TICK_MILLIS)
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * With "mock_random" set, each reported position is moved off the route by a random offset
     * within the route's accuracy.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = MockNotifications.createNotification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 a location foreground service has to name its type.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        @Suppress("DEPRECATION")
        points = intent?.getParcelableArrayListExtra<LatLng>(EXTRA_LOCATION_LIST) ?: arrayListOf()
        speed = intent?.getFloatExtra(EXTRA_SPEED, 0f) ?: 0f
        // Without a time the route is bounded by its length only.
        duration = intent?.getFloatExtra(EXTRA_TIME, Float.POSITIVE_INFINITY) ?: Float.POSITIVE_INFINITY
        accuracy = intent?.getFloatExtra(EXTRA_ACCURACY, 0f) ?: 0f
        altitude = intent?.getFloatExtra(EXTRA_ALTITUDE, 0f) ?: 0f
        bearing = intent?.getFloatExtra(EXTRA_BEARING, 0f) ?: 0f
        random = intent?.getBooleanExtra(EXTRA_RANDOM, false) ?: false
        // Every start command restarts progress from the first point.
        startTime = SystemClock.elapsedRealtime()
        addTestProvider()
        // Removing the tick first keeps a single tick loop when a new command arrives while one is
        // running.
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        if (providerAdded) {
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER)
            providerAdded = false
        }
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun addTestProvider() {
        if (providerAdded) return
        // The flags in order are network, satellite, cell, cost, altitude, speed and bearing. Only
        // satellite, altitude, speed and bearing are set.
        locationManager.addTestProvider(
            LocationManager.GPS_PROVIDER,
            false, true, false, false, true, true, true,
            Criteria.POWER_LOW, Criteria.ACCURACY_FINE
        )
        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true)
        providerAdded = true
    }

    /**
     * Sets the location reached after the time since the start command, and returns false once
     * the route has ended: its length is covered at this speed, or its time ("mock_time", the
     * route's distance over the speed) has passed.
     */
    private fun postLocation(): Boolean {
        if (points.isEmpty()) return false
        // Example: at speed 10 after 25 s with segments of 100 m and 300 m, remaining is 250;
        // after the first segment 150 is left, so the position is half way along the second
        // segment.
        val elapsedSeconds = (SystemClock.elapsedRealtime() - startTime) / 1000f
        var remaining = speed * elapsedSeconds
        var position = points.last()
        var ended = elapsedSeconds >= duration
        if (!ended) {
            // Stays true when remaining covers every segment, or when there is only one point; the
            // position then stays the last point.
            ended = true
            for (i in 0 until points.size - 1) {
                val from = points[i]
                val to = points[i + 1]
                val length = distance(from, to)
                if (remaining < length) {
                    // With a speed of 0 or more a zero-length segment is skipped, so length is not
                    // 0 here. Latitude and longitude are interpolated linearly.
                    val fraction = (remaining / length).toDouble()
                    position = LatLng(
                        from.latitude + (to.latitude - from.latitude) * fraction,
                        from.longitude + (to.longitude - from.longitude) * fraction
                    )
                    ended = false
                    break
                }
                remaining -= length
            }
        }
        // The offset is applied after the end check, so the final point is moved off the route as
        // well.
        if (random) position = randomOffset(position)
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, createLocation(position))
        return !ended
    }

    private fun createLocation(position: LatLng) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = position.latitude
        longitude = position.longitude
        accuracy = this@GPSMockService.accuracy
        altitude = this@GPSMockService.altitude.toDouble()
        bearing = this@GPSMockService.bearing
        speed = this@GPSMockService.speed
        time = System.currentTimeMillis()
        // Time, elapsedRealtimeNanos and accuracy make the location complete;
        // setTestProviderLocation rejects incomplete locations.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Moves the position up to the accuracy in metres in a random direction, with the metres per
     * degree north and east measured at the position.
     */
    private fun randomOffset(position: LatLng): LatLng {
        // metres lies in the range from 0 up to accuracy.
        val metres = accuracy * Random.nextFloat()
        val angle = Random.nextDouble(2 * Math.PI)
        // Example: 0.001 degree of latitude is about 111 m, so north is about 111,000 m per
        // degree, and 10 m north adds about 0.00009 degree. east shrinks toward the poles.
        val north = distance(position, LatLng(position.latitude + DEGREE_STEP, position.longitude)) / DEGREE_STEP
        val east = distance(position, LatLng(position.latitude, position.longitude + DEGREE_STEP)) / DEGREE_STEP
        return LatLng(position.latitude + metres * cos(angle) / north, position.longitude + metres * sin(angle) / east)
    }

    private fun distance(from: LatLng, to: LatLng): Float {
        val result = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result)
        return result[0]
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val TICK_MILLIS = 1000L
        private const val DEGREE_STEP = 0.001

        // The extras HomeActivity.startMock puts.
        private const val EXTRA_LOCATION_LIST = "mock_latlong_list"
        private const val EXTRA_SPEED = "mock_speed"
        private const val EXTRA_TIME = "mock_time"
        private const val EXTRA_ACCURACY = "mock_accuracy"
        private const val EXTRA_ALTITUDE = "mock_altitude"
        private const val EXTRA_BEARING = "mock_bearing"
        private const val EXTRA_RANDOM = "mock_random"
    }
}
