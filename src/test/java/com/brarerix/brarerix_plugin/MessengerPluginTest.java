/*
 * Drives BrarerixMessengerPlugin through DartSide after a successful take_off. Each test sends
 * method calls as Dart would, then checks the shared SprConfig instance, the current activity in
 * MessengerConfig, posted notifications and messages sent to Dart. The @Before take_off builds the
 * config that later calls read. Its pushAppId "push-7" decides which pushes are handled, and its
 * user makes the session start AUTHENTICATED.
 */
package com.brarerix.brarerix_plugin;

import static com.brarerix.brarerix_plugin.DartSide.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.brarenor.messengerclient.config.MessengerConfig;
import com.brarenor.messengerclient.config.SprConfig;
import com.brarenor.messengerclient.config.bean.LoggerConfig;
import com.brarenor.messengerclient.config.bean.SprInitConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessengerPluginTest {
    private DartSide dart;
    /**
     * A process-wide instance, so the config left by one test's calls is replaced only by the next
     * take_off.
     */
    private final SprConfig sdk = SprConfig.getInstance();

    /**
     * Holds every key take_off reads. The logger level is passed as a number: 0 turns into
     * VERBOSE, and 3 stops update_locale from logging to Dart, as the tests below show.
     */
    private static Map<String, Object> config(int logLevel) {
        return map("skin", "light", "appId", "app-7", "appKey", "key", "locale", "en", "deviceId", "d-1",
                "pushAppId", "push-7", "themeMode", "SYSTEM", "environment", "prod", "environmentUrl", "https://chat",
                "disableAttachment", true, "user", map("id", "u-1", "email", "a@b.c"), "customUser", map("tier", "gold"),
                "userContext", map("plan", "pro"), "clientContext", map("brand", "acme"),
                "loggerConfig", map("level", logLevel, "enableLogs", true, "hasCustomTransport", true));
    }

    private static Map<String, Object> widget(String status, Object updatedAt) {
        return map("title", "T", "description", "D", "updatedAt", updatedAt, "status", status);
    }

    @Before
    public void takeOff() {
        dart = new DartSide();
        // A successful take_off replies null.
        assertNull(dart.call("take_off", "config", config(0)));
    }

    @Test
    public void takeOffBuildsTheConfigFromTheDartMap() {
        SprInitConfig config = sdk.getConfig();
        assertEquals("app-7", config.getAppId());
        assertEquals("push-7", config.getPushAppId());
        assertTrue(config.getDisableAttachment());
        assertEquals("u-1", config.getUser().getId());
        assertEquals(map("tier", "gold"), config.getCustomUser());
        assertEquals("pro", config.getUserContext().getString("plan"));
        assertEquals("acme", config.getClientContext().getString("brand"));
        assertEquals(LoggerConfig.LogLevel.VERBOSE, config.getLoggerConfig().getLevel());
        // The plugin forwards logs to Dart as loggerWrite, here level 2 with the single entry
        // "takeOff(app-7)".
        assertEquals(map("level", 2, "logs", new ArrayList<>(List.of("takeOff(app-7)"))), dart.last("loggerWrite"));
    }

    @Test
    public void requiredConfigKeysAndLoggerLevelsAreEnforced() {
        Map<String, Object> missingKey = config(0);
        missingKey.remove("appKey");
        // Without appKey, take_off replies with an error whose message is null.
        assertEquals("error: null", dart.call("take_off", "config", missingKey));

        dart.call("take_off", "config", config(3));
        int before = dart.received.size();
        dart.call("update_locale", "locale", "fr");
        // With logger level 3, update_locale sends nothing to Dart but still changes the locale.
        assertEquals(before, dart.received.size());
        assertEquals("fr", sdk.getConfig().getLocale());
    }

    @Test
    public void theCurrentActivityIsKnownAndReportedAsAScreen() {
        // A resumed activity becomes the current one and is reported to Dart as trackScreen with
        // its simple class name. Stopping the older activity keeps the newer one current, and
        // stopping the last leaves none.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), MessengerConfig.current().getCurrentActivity());
        assertEquals("Activity", dart.last("trackScreen"));
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop();
        assertSame(next.get(), MessengerConfig.current().getCurrentActivity());
        next.pause().stop();
        assertNull(MessengerConfig.current().getCurrentActivity());
    }

    @Test
    public void sessionStatusFollowsTheUserAndLogoutDropsIt() {
        dart.call("get_auth_session_status");
        // The status comes back as an AUTH/SESSION_STATUS onEvent. It is AUTHENTICATED here and
        // ANONYMOUS after logout, which also clears the custom user.
        assertEquals(map("eventGroup", "AUTH", "eventType", "SESSION_STATUS", "payload", "AUTHENTICATED"), dart.last("onEvent"));
        dart.call("update_custom_user", "customUser", map("tier", "silver"));
        assertEquals(map("tier", "silver"), sdk.getConfig().getCustomUser());
        dart.call("logout");
        assertNull(sdk.getConfig().getCustomUser());
        dart.call("get_auth_session_status");
        assertEquals("ANONYMOUS", ((Map<?, ?>) dart.last("onEvent")).get("payload"));
        // update_user with only a firstName leaves the status ANONYMOUS.
        dart.call("update_user", "user", map("firstName", "Ada"));
        dart.call("get_auth_session_status");
        assertEquals("ANONYMOUS", ((Map<?, ?>) dart.last("onEvent")).get("payload"));
    }

    @Test
    public void updatesReplaceSettingsAndToBundleNestsOrDropsValues() {
        dart.call("update_theme_mode", "themeMode", "DARK");
        dart.call("update_user_context", "userContext", map("plan", "team"));
        // When turned into a Bundle, strings stay, a nested map becomes a nested Bundle, a string
        // list becomes a String array and booleans stay. The Integer 3 and the null value are
        // dropped.
        dart.call("update_conversation_context", "conversationContext", map("order", "A-1",
                "nested", map("tags", new ArrayList<>(Arrays.asList("a", "b")), "vip", true), "count", 3, "none", null));
        assertEquals("DARK", sdk.getConfig().getThemeMode());
        assertEquals("team", sdk.getConfig().getUserContext().getString("plan"));
        Bundle context = sdk.getConversationContext();
        assertEquals("A-1", context.getString("order"));
        assertArrayEquals(new String[]{"a", "b"}, context.getBundle("nested").getStringArray("tags"));
        assertTrue(context.getBundle("nested").getBoolean("vip"));
        assertFalse(context.containsKey("count"));
        assertFalse(context.containsKey("none"));
    }

    @Test
    public void conversationCountsFollowCloseAndDelete() {
        // Two conversations are open (c-1 and c-2) and c-3 is closed, so get_open_conversations
        // reports 2.
        dart.call("update_widget", "id", "c-1", "details", widget("OPEN", 0));
        dart.call("update_widget", "id", "c-2", "details", widget("OPEN", 1700000000000L));
        dart.call("update_widget", "id", "c-3", "details", widget("CLOSED", 5));
        dart.call("get_open_conversations");
        assertEquals(2, dart.last("onUpdateNumberOfOpenConversations"));
        dart.call("delete_conversation");
        // After these two calls the last trackEvent closes c-2, the open widget with the larger
        // updatedAt, and one open conversation is left.
        dart.call("close_conversation");
        assertEquals(map("eventType", "conversation_closed", "payload", "c-2"), dart.last("trackEvent"));
        assertEquals(1, dart.last("onUpdateNumberOfOpenConversations"));
        dart.call("close_all_conversations");
        assertEquals(0, dart.last("onUpdateNumberOfOpenConversations"));
        // After close_all_conversations, the delete event still names c-2.
        dart.call("delete_all_conversations");
        assertEquals(map("eventType", "conversation_deleted", "payload", "c-2"), dart.last("trackEvent"));
    }

    @Test
    public void navigationFinishesTheCurrentActivityAndStartResetsUnread() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        // go_back and close_messenger each finish whichever activity is current at the time.
        dart.call("go_back");
        assertTrue(first.isFinishing());
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        dart.call("close_messenger");
        assertTrue(second.isFinishing());

        // The launch options and chatInitialisationContext are stored as a launch Bundle with
        // nested Bundles, and the unread count reported to Dart drops to 0.
        dart.call("start_application", "launchOptions", map("source", "push"), "chatInitialisationContext", map("topic", "refund"));
        assertEquals("refund", sdk.getLaunchBundle().getBundle("chatInitialisationContext").getString("topic"));
        assertEquals(0, ((Map<?, ?>) dart.last("onUpdateUnreadMessagesCount")).get("unreadMessagesCount"));
    }

    @Test
    public void pushIsHandledOnlyForTheConfiguredAppAndWhenEnabled() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, Object> push = map("data", map("pushAppId", "push-7", "conversationId", "c-2"),
                "notification", map("title", "Support", "body", "Refund sent"));
        Map<String, Object> other = map("data", map("pushAppId", "other"));
        // A push is accepted only when its data pushAppId matches the configured "push-7".
        assertEquals(true, dart.call("can_handle_push_event", "message", push));
        assertEquals(false, dart.call("can_handle_push_event", "message", other));

        // A push for another app posts nothing. A matching one posts a notification whose text is
        // the body and raises the unread count to 1.
        dart.call("handle_push_event", "message", other);
        assertEquals(0, shadowOf(manager).size());
        dart.call("handle_push_event", "message", push);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Refund sent", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, ((Map<?, ?>) dart.last("onUpdateUnreadMessagesCount")).get("unreadMessagesCount"));
        dart.call("handle_push_notification", "message", push);
        // handle_push_notification passes the push's data map to Dart as handleExternalAction.
        assertEquals(map("pushAppId", "push-7", "conversationId", "c-2"), dart.last("handleExternalAction"));
        dart.call("clear_session");
        dart.call("get_unread_messages");
        assertEquals(0, ((Map<?, ?>) dart.last("onUpdateUnreadMessagesCount")).get("unreadMessagesCount"));

        dart.call("set_push_enabled", "pushEnabled", false);
        // With push disabled a matching push posts nothing more, so the count stays at 1.
        dart.call("handle_push_event", "message", push);
        assertEquals(1, shadowOf(manager).size());
        // Without a token argument the call replies with an error whose message is null.
        assertEquals("error: null", dart.call("set_push_registration_token"));
        dart.call("set_push_registration_token", "token", "t-1");
        assertEquals("t-1", sdk.getPushManager().getPushRegistrationToken());

        // The permission request goes to the current activity, so one must be resumed before the
        // call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dart.call("set_auto_request_notification_permissions", "autoRequestNotificationPermissions", true);
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void unknownMethodsAndThrowingHandlersReplyError() {
        // Unknown methods reply "Method not found". A handler that throws replies with the
        // exception's message: null for the missing details, and the enum lookup text for the
        // lowercase status "open".
        assertEquals("error: Method not found", dart.call("open_settings"));
        assertEquals("error: null", dart.call("update_widget", "id", "c-9"));
        assertEquals("error: No enum constant com.brarenor.messengerclient.config.bean.ConversationDetails.ConversationStatus.open",
                dart.call("update_widget", "id", "c-9", "details", widget("open", 1)));
    }
}
