/*
 * Decides whether a push belongs to the messenger by comparing data.pushAppId with the configured
 * pushAppId. A matching push is then either posted as a notification or handed to the delegate.
 * Both handlers log first, then return early when pushes are disabled, takeOff has not run or the
 * ids differ. Notification ids come from a counter on this instance, so every posted push gets its
 * own notification.
 */
package com.brarenor.messengerclient.config.bean

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.brarenor.messengerclient.config.MessengerConfig
import com.brarenor.messengerclient.config.SprConfig

/**
 * Messenger pushes: a push is the messenger's when its data carries the configured pushAppId.
 */
class PushManager internal constructor(private val sdk: SprConfig) {
    var notificationIcon: NotificationIcon? = null
    var pushEnabled: Boolean = true
    var pushRegistrationToken: String? = null

    /**
     * True asks the current activity for the notification permission when it is not granted.
     */
    var autoRequestNotificationPermissions: Boolean? = null
        set(value) {
            field = value
            // The value is stored even with no current activity; the request is then skipped, not
            // deferred.
            val activity = MessengerConfig.current()?.getCurrentActivity() ?: return
            // POST_NOTIFICATIONS applies only from API 33, so below that nothing is requested.
            if (value == true && Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                // The request code lets the activity's onRequestPermissionsResult tell this
                // request apart from others.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
            }
        }

    /**
     * Starts at 1 and grows by one per posted notification. Since SprConfig makes a single
     * PushManager, ids run 1, 2, 3 within a process.
     */
    private var nextNotificationId = 1

    fun canHandlePushEvent(message: Map<String, Any?>): Boolean {
        // Before takeOff, or with no pushAppId configured, no push is claimed.
        val pushAppId = sdk.config?.pushAppId ?: return false
        // Compared with equals: a missing or non-map data block gives null, which never matches
        // the non-null id.
        return (message["data"] as? Map<*, *>)?.get("pushAppId") == pushAppId
    }

    /**
     * Posts the push as a notification and counts one unread message.
     */
    fun handlePushEvent(context: Context, message: Map<String, Any?>) {
        sdk.log("handlePushEvent($message)")
        if (!pushEnabled || !canHandlePushEvent(message)) return
        // Prefers the notification block and falls back to data; the cast cannot fail because
        // canHandlePushEvent already found data to be a map.
        val content = message["notification"] as? Map<*, *> ?: message["data"] as Map<*, *>
        val manager = NotificationManagerCompat.from(context)
        // Runs on every push; creating a channel that already exists leaves it in place, and below
        // API 26 the call does nothing.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Messenger").build()
        )
        // Read once into a local, so the checks and the uses below see the same object.
        val icon = notificationIcon
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon?.smallIcon?.takeIf { it != 0 } ?: context.applicationInfo.icon)
            .setContentTitle(content["title"]?.toString())
            .setContentText(content["body"]?.toString())
            .setAutoCancel(true)
        // No large icon is set when none is configured or its id is 0.
        if (icon != null && icon.largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, icon.largeIcon))
        }
        manager.notify(nextNotificationId++, builder.build())
        // Each posted push adds one unread message and reports the new count to the delegate.
        sdk.addUnreadMessage()
    }

    /**
     * A tapped messenger notification: its data goes to the delegate as an external action.
     */
    fun handlePushNotification(message: Map<String, Any?>) {
        sdk.log("handlePushNotification($message)")
        if (!pushEnabled || !canHandlePushEvent(message)) return
        // Keys and values are turned into strings, so a null value arrives as "null".
        val data = (message["data"] as Map<*, *>).entries.associateTo(HashMap()) { it.key.toString() to it.value.toString() }
        // With no delegate set, the tapped push is dropped after logging.
        sdk.delegate?.handleExternalAction(data)
    }

    companion object {
        /**
         * Shared by every messenger notification, so they all sit in one channel named Messenger.
         */
        const val CHANNEL_ID = "messenger"
        const val PERMISSION_REQUEST_CODE = 4701
    }
}
