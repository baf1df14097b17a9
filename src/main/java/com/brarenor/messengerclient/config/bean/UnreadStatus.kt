package com.brarenor.messengerclient.config.bean

/**
 * The unread messages count, or the error that kept the SDK from giving it.
 */
class UnreadStatus(val isSuccess: Boolean, val unreadMessagesCount: Int, val error: Exception?)
