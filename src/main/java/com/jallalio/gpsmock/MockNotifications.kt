package com.jallalio.gpsmock

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import com.jallalio.gpsfaker.R

/**
 * The notification GPSMockService shows while it runs in the foreground. The app sets the
 * activity it opens and its icon once, at start.
 */
object MockNotifications {

    /**
     * From API 26 createChannel has to run before the notification is posted, or the notification
     * is not shown.
     */
    const val CHANNEL_ID = "gps_mock"

    /**
     * Null until setLaunchActivity is called; until then the notification has no tap action.
     */
    private var launchActivity: Class<out Activity>? = null

    /**
     * 0 means no icon has been set.
     */
    @DrawableRes
    private var icon: Int = 0

    fun setLaunchActivity(activity: Class<out Activity>, @DrawableRes icon: Int) {
        launchActivity = activity
        this.icon = icon
    }

    /**
     * Channels exist from API 26; creating an existing channel again only updates its name.
     */
    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.mock_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * Tapping the notification opens the launch activity.
     */
    fun createNotification(context: Context): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            // Before setLaunchActivity the app's own icon stands in, as a notification needs one.
            .setSmallIcon(if (icon != 0) icon else context.applicationInfo.icon)
            .setContentTitle(context.getString(R.string.mock_notification_title))
            .setContentText(context.getString(R.string.mock_notification_text))
            .setOngoing(true)
        launchActivity?.let { activity ->
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            // Request code 0 with an equal Intent yields the same PendingIntent on every call.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, activity), flags))
        }
        return builder.build()
    }
}
