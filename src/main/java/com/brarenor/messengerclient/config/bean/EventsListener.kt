/*
 * A single-method listener that SprConfig calls with a group, a type and a payload, e.g. AUTH,
 * SESSION_STATUS, AUTHENTICATED.
 */
package com.brarenor.messengerclient.config.bean

fun interface EventsListener {
    fun onEvent(eventGroup: String, eventType: String, payload: String)
}
