/*
 * Mutable state of one conversation. It starts OPEN, and SprConfig marks it CLOSED instead of
 * removing it when the conversation is closed.
 */
package com.brarenor.messengerclient.config.bean

class ConversationDetails {
    var title: String? = null
    var description: String? = null
    var updatedAt: Long = 0
    var status: ConversationStatus = ConversationStatus.OPEN

    enum class ConversationStatus {
        OPEN,
        CLOSED
    }
}
