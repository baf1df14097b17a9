/*
 * Mutable pair of icon resource ids that PushManager reads afresh each time it builds a
 * notification.
 */
package com.brarenor.messengerclient.config.bean

/**
 * Drawable resource ids for the messenger's notifications; 0 means the app's icon.
 */
class NotificationIcon {
    var smallIcon: Int = 0
    var largeIcon: Int = 0
}
