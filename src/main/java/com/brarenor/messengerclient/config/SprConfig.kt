/*
 * The single SprConfig keeps the init config, the listeners and the session state: conversations
 * keyed by widget id, an unread count and the launch bundle. Public calls go through begin, which
 * checks that takeOff ran, logs the call and returns the config, so update calls write straight
 * into it. State changes are then pushed to the delegate as unread-count or open-conversation
 * callbacks. PushManager reaches back in through the internal log and addUnreadMessage.
 */
package com.brarenor.messengerclient.config

import android.app.Application
import android.os.Bundle
import com.brarenor.messengerclient.ActivityLifecycleListener
import com.brarenor.messengerclient.config.bean.AnalyticsHandler
import com.brarenor.messengerclient.config.bean.ConversationDetails
import com.brarenor.messengerclient.config.bean.EventsListener
import com.brarenor.messengerclient.config.bean.LoggerConfig
import com.brarenor.messengerclient.config.bean.MessengerDelegate
import com.brarenor.messengerclient.config.bean.PushManager
import com.brarenor.messengerclient.config.bean.SprInitConfig
import com.brarenor.messengerclient.config.bean.UnreadStatus
import com.brarenor.messengerclient.config.bean.User

/**
 * The messenger SDK. takeOff must come first: before it, every call but the listener setters and
 * getPushManager throws IllegalStateException. Each call writes one log line through the
 * LoggerConfig.
 */
class SprConfig private constructor() {
    /**
     * Set only by takeOff; a non-null value is what begin takes as proof that takeOff has run.
     */
    var config: SprInitConfig? = null
        private set
    /**
     * Set by updateConversationContext and kept on SprConfig, not on the init config, so
     * clearSession and logout leave it alone.
     */
    var conversationContext: Bundle? = null
        private set
    /**
     * Set by startApplication and cleared by clearSessionState.
     */
    var launchBundle: Bundle? = null
        private set

    /**
     * These three may be set before takeOff, and each setter replaces the previous one; with none
     * set, the matching callback is skipped.
     */
    internal var events: EventsListener? = null
    internal var delegate: MessengerDelegate? = null
    /**
     * Also read by MessengerConfig to report each activity as a screen.
     */
    internal var analytics: AnalyticsHandler? = null

    /**
     * Created together with the SprConfig, so getPushManager works before takeOff; PushManager
     * reads config only when a push arrives.
     */
    private val pushManager = PushManager(this)

    /** Conversations by widget id; the last one recorded is the current one. */
    private val conversations = LinkedHashMap<String?, ConversationDetails>()
    /**
     * Only ever incremented by addUnreadMessage or reset to 0 by startApplication, clearSession
     * and logout.
     */
    private var unreadMessages = 0
    /**
     * Remembers which Application already has the lifecycle listener, so a repeat takeOff with the
     * same one does not register a second.
     */
    private var lifecycleListenerApplication: Application? = null

    fun setEventsListener(listener: EventsListener) {
        events = listener
    }

    fun setMessengerDelegate(messengerDelegate: MessengerDelegate) {
        delegate = messengerDelegate
    }

    fun setAnalyticsHandler(handler: AnalyticsHandler) {
        analytics = handler
    }

    fun getPushManager(): PushManager = pushManager

    fun takeOff(application: Application, initConfig: SprInitConfig) {
        // A repeat takeOff replaces the config, which drops the user and the contexts written by
        // earlier update calls.
        config = initConfig
        // Made once and kept across takeOffs, so the tracked activity survives a second takeOff.
        if (MessengerConfig.instance == null) {
            MessengerConfig.instance = MessengerConfig()
        }
        // Compared by identity: only a different Application object registers another listener.
        if (lifecycleListenerApplication !== application) {
            application.registerActivityLifecycleCallbacks(ActivityLifecycleListener())
            lifecycleListenerApplication = application
        }
        // Logged after config is set, so this first line can already reach the LoggerConfig.
        log("takeOff(${initConfig.appId})")
    }

    internal fun log(line: String) {
        // Writes nothing before takeOff or when the init config has no LoggerConfig.
        config?.loggerConfig?.write(LoggerConfig.LogLevel.INFO, line)
    }

    private fun begin(call: String): SprInitConfig {
        // Example: updateLocale("fr") before takeOff throws IllegalStateException with the message
        // "updateLocale(fr) called before takeOff" and logs nothing.
        val started = config ?: throw IllegalStateException("$call called before takeOff")
        log(call)
        return started
    }

    fun getAuthSessionStatus() {
        val started = begin("getAuthSessionStatus()")
        // Only the presence of an id decides: no user, or a user with a null id, reports
        // ANONYMOUS; the answer goes to the events listener rather than being returned.
        events?.onEvent("AUTH", "SESSION_STATUS", if (started.user?.id != null) "AUTHENTICATED" else "ANONYMOUS")
    }

    fun updateUser(user: User) {
        // Writes into the live init config, replacing the user given at takeOff.
        begin("updateUser(${user.id})").user = user
    }

    fun updateCustomUser(customUser: Map<String, Any?>) {
        begin("updateCustomUser($customUser)").customUser = customUser
    }

    fun updateConversationContext(context: Bundle) {
        begin("updateConversationContext($context)")
        conversationContext = context
    }

    fun updateClientContext(context: Bundle) {
        begin("updateClientContext($context)").clientContext = context
    }

    fun updateUserContext(context: Bundle) {
        begin("updateUserContext($context)").userContext = context
    }

    fun updateLocale(locale: String) {
        begin("updateLocale($locale)").locale = locale
    }

    fun updateThemeMode(themeMode: String) {
        begin("updateThemeMode($themeMode)").themeMode = themeMode
    }

    fun updateWidget(id: String?, details: ConversationDetails) {
        begin("updateWidget($id, ${details.title})")
        // Removing first moves an existing id to the end of the insertion order, making it the
        // current conversation; a plain put would keep its old position. A null id is an ordinary
        // key, and no count is reported here.
        conversations.remove(id)
        conversations[id] = details
    }

    fun getUnreadMessages() {
        // Unlike the other calls, a missing takeOff is not thrown: the delegate gets
        // UnreadStatus(false, 0, exception).
        try {
            begin("getUnreadMessages()")
        } catch (e: IllegalStateException) {
            delegate?.onUpdateUnreadMessagesCount(UnreadStatus(false, 0, e))
            return
        }
        reportUnreadMessages()
    }

    fun getOpenConversations() {
        begin("getOpenConversations()")
        reportOpenConversations()
    }

    fun closeConversation() {
        begin("closeConversation()")
        // Only the most recently updated conversation is closed; it stays in the map marked
        // CLOSED, so it drops out of the open count. An empty map closes nothing, and the count is
        // still reported.
        conversations.entries.lastOrNull()?.let { closeConversation(it) }
        reportOpenConversations()
    }

    fun closeAllConversations() {
        begin("closeAllConversations()")
        // Every entry is marked CLOSED, including ones already closed, so each sends another
        // conversation_closed event.
        conversations.entries.forEach { closeConversation(it) }
        reportOpenConversations()
    }

    private fun closeConversation(conversation: Map.Entry<String?, ConversationDetails>) {
        conversation.value.status = ConversationDetails.ConversationStatus.CLOSED
        // A null widget id is tracked as the empty string.
        analytics?.trackEvent("conversation_closed", conversation.key ?: "")
    }

    fun deleteConversation() {
        begin("deleteConversation()")
        // The guard is needed because keys.last() throws NoSuchElementException on an empty map.
        if (conversations.isNotEmpty()) {
            // Deleting removes the entry, unlike closing, which only changes its status.
            deleteConversation(conversations.keys.last())
        }
        reportOpenConversations()
    }

    fun deleteAllConversations() {
        begin("deleteAllConversations()")
        // toList copies the keys first; removing entries while iterating the live key set would
        // throw ConcurrentModificationException.
        conversations.keys.toList().forEach { deleteConversation(it) }
        reportOpenConversations()
    }

    private fun deleteConversation(id: String?) {
        conversations.remove(id)
        analytics?.trackEvent("conversation_deleted", id ?: "")
    }

    fun startApplication(bundle: Bundle) {
        begin("startApplication($bundle)")
        launchBundle = bundle
        // Resets the count and reports it, e.g. after three pushes the delegate receives
        // UnreadStatus(true, 0, null).
        unreadMessages = 0
        reportUnreadMessages()
    }

    @Suppress("DEPRECATION")
    fun goBack() {
        begin("goBack()")
        // Does nothing when there is no MessengerConfig or the tracked activity is gone.
        MessengerConfig.current()?.getCurrentActivity()?.onBackPressed()
    }

    fun closeMessenger() {
        begin("closeMessenger()")
        MessengerConfig.current()?.getCurrentActivity()?.finish()
    }

    fun clearSession() {
        begin("clearSession()")
        // Keeps the user and custom user, unlike logout, and sends no delegate callback for the
        // reset count.
        clearSessionState()
    }

    fun logout() {
        val started = begin("logout()")
        clearSessionState()
        // Cleared on the init config itself, so getAuthSessionStatus then reports ANONYMOUS.
        started.user = null
        started.customUser = null
    }

    private fun clearSessionState() {
        conversations.clear()
        unreadMessages = 0
        launchBundle = null
    }

    internal fun addUnreadMessage() {
        // Bypasses begin, so it neither checks takeOff nor logs; e.g. two pushes after
        // startApplication report counts 1 and then 2.
        unreadMessages++
        reportUnreadMessages()
    }

    private fun reportUnreadMessages() {
        delegate?.onUpdateUnreadMessagesCount(UnreadStatus(true, unreadMessages, null))
    }

    private fun reportOpenConversations() {
        // Counts the entries not marked CLOSED: with three widgets and one closed, the delegate
        // receives 2.
        delegate?.onUpdateNumberOfOpenConversations(
            conversations.values.count { it.status != ConversationDetails.ConversationStatus.CLOSED }
        )
    }

    companion object {
        /**
         * Created eagerly with the companion object; getInstance always returns this same object.
         */
        private val instance = SprConfig()

        @JvmStatic
        fun getInstance(): SprConfig = instance
    }
}
