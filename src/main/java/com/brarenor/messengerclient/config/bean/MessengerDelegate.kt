/*
 * Host-app callbacks that SprConfig and PushManager invoke with push data as external actions,
 * unread counts and the number of open conversations.
 */
package com.brarenor.messengerclient.config.bean

interface MessengerDelegate {
    fun handleExternalAction(actionData: HashMap<String, String>)

    fun onUpdateUnreadMessagesCount(unreadStatus: UnreadStatus)

    fun onUpdateNumberOfOpenConversations(numOfOpenConversations: Int?)
}
