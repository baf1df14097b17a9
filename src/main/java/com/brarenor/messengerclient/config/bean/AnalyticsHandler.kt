/*
 * Callbacks through which the messenger reports screen names and named events with a string
 * payload.
 */
package com.brarenor.messengerclient.config.bean

interface AnalyticsHandler {
    fun trackScreen(screenName: String)

    fun trackEvent(eventName: String, data: String)
}
