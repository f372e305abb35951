package com.jallalio.gpsfaker

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.jallalio.gpsfaker.network.NetworkDataSource
import com.jallalio.gpsmock.GPSMockService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.StandInServer
import java.util.concurrent.TimeUnit

/**
 * What the host gives the app on a device: the stand-in server of stubs/server on this machine (the
 * app's base URL setting points at it), and the bound GPSMockService, which Robolectric does not
 * create by itself.
 */
object TestHost {
    val server by lazy {
        // lazy: one server per JVM, shared by all tests. Port 0 lets the system pick a free port,
        // which then goes into the base URL property.
        StandInServer.start(0).also {
            System.setProperty(NetworkDataSource.BASE_URL_PROPERTY, "http://localhost:${it.address.port}/")
        }
    }

    fun launchHome(intent: Intent? = null, beforeCreate: (HomeActivity) -> Unit = {}): ActivityController<HomeActivity> {
        // Touching the server starts it, so the property is set before the app reads it.
        server
        val app = RuntimeEnvironment.getApplication()
        val serviceIntent = Intent(app, GPSMockService::class.java)
        val binder = Robolectric.setupService(GPSMockService::class.java).onBind(serviceIntent)
        // Any bind to GPSMockService from the app receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GPSMockService::class.java), binder)
        val controller = if (intent == null) Robolectric.buildActivity(HomeActivity::class.java)
        else Robolectric.buildActivity(HomeActivity::class.java, intent)
        // Runs before onCreate, so callbacks set here see the fragments onCreate adds.
        beforeCreate(controller.get())
        return controller.setup().also { idle() }
    }

    /** Runs the main looper until the background work that UseCase posts back has arrived (bounded). */
    fun idle(until: () -> Boolean = { false }, timeoutMillis: Long = 5000) {
        val end = System.currentTimeMillis() + timeoutMillis
        // With the default until, the loop always runs for the whole timeout.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            // The sleep gives worker threads time to post their results.
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        // Advancing the clock by 100 ms runs posts that were delayed rather than queued.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
    }
}
