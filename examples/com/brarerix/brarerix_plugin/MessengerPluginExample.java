/*
 * Stands in for both the Flutter engine and the Dart side, so the plug-in's method channel can be
 * driven on Robolectric without Flutter running. The fake BinaryMessenger records the handler the
 * plug-in registers and prints every call the plug-in sends toward Dart. dart() sends one
 * MethodCall to that handler, prints the success or error reply, then idles the main looper so
 * posted work runs before the next call. The test attaches the plug-in first, calls each channel
 * method in turn, and uses live activities for the calls that need one.
 */
package com.brarerix.brarerix_plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Messenger plug-in: this example plays the Flutter engine and the Dart side. It calls every
 * channel method and prints each reply and each message that reaches Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerPluginExample {
    /**
     * Must equal the channel the plug-in registers its handler on, or handlers.get returns null in
     * dart().
     */
    private static final String CHANNEL = "com.brarerix.brarerix_messenger_plugin";
    /**
     * Filled only through setMessageHandler; a later registration for the same channel replaces
     * the earlier one.
     */
    private final Map<String, BinaryMessenger.BinaryMessageHandler> handlers = new HashMap<>();

    /** The engine's messenger: what the platform sends is what Dart receives. */
    private final BinaryMessenger messenger = new BinaryMessenger() {
        @Override
        public void send(String channel, Object message) {
            // The cast assumes the plug-in hands over MethodCall objects, not encoded bytes;
            // anything else throws ClassCastException.
            MethodCall call = (MethodCall) message;
            System.out.println("      Dart <- " + call.method + " " + call.arguments);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            handlers.put(channel, handler);
        }
    };

    /** Dart calls a method, then the main looper delivers what the plug-in posted back. */
    private void dart(String method, Object... keysAndValues) {
        // Arguments go over as a plain HashMap, read back by the plug-in through
        // MethodCall.argument.
        Map<String, Object> arguments = map(keysAndValues);
        System.out.println(method + " " + arguments);
        // The reply object only prints; a call that never answers prints nothing after its own
        // line.
        handlers.get(CHANNEL).onMessage(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("   -> success " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("   -> " + errorCode + ": " + errorMessage);
            }
        });
        // Runs everything posted to the main looper, so replies and Dart-bound messages appear
        // under the call that caused them.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Pairs keys and values in order: an odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a repeated key keeps the last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== Messenger plug-in ==");
        // Attaching registers the channel handler through the fake messenger; every dart() call
        // needs it in place first.
        new BrarerixMessengerPlugin().onAttachedToEngine(new FlutterPluginBinding(app, messenger));

        // The listener and delegate calls come first so that messages the later calls send toward
        // Dart have somewhere to go.
        dart("set_events_listener");
        dart("set_messenger_delegate");
        dart("set_analytics_handler");
        dart("update_locale", "locale", "de-DE");
        dart("get_unread_messages");

        Map<String, Object> user = map("id", "u-17", "firstName", "Ada", "lastName", "Lovelace",
                "email", "ada@example.org", "phoneNumber", "+441234", "hash", "h-17");
        // Nested maps stand in for the Dart config; loggerConfig asks for a custom transport, so
        // log lines may come back as messages to Dart.
        dart("take_off", "config", map("skin", "light", "appId", "app-7", "appKey", "key-7",
                "locale", "en-GB", "deviceId", "device-1", "pushAppId", "push-7", "themeMode", "SYSTEM",
                "environment", "prod", "environmentUrl", "https://chat.example.org", "disableAttachment", false,
                "user", user, "customUser", map("tier", "gold"),
                "userContext", map("plan", "pro"), "clientContext", map("brand", "acme", "beta", true),
                "loggerConfig", map("level", 0, "enableLogs", true, "hasCustomTransport", true)));
        dart("get_auth_session_status");
        dart("update_user", "user", map("id", "u-18", "firstName", "Grace"));
        dart("update_custom_user", "customUser", map("tier", "platinum"));
        // A mutable ArrayList is passed, the list type a decoded Dart list arrives as.
        dart("update_conversation_context", "conversationContext", map("order", "A-100", "tags", new ArrayList<>(Arrays.asList("late", "fragile"))));
        dart("update_client_context", "clientContext", map("brand", "acme", "screen", map("name", "checkout")));
        dart("update_user_context", "userContext", map("plan", "enterprise"));
        dart("update_locale", "locale", "fr-FR");
        dart("update_theme_mode", "themeMode", "DARK");
        dart("update_widget", "id", "conv-1", "details", map("title", "Order A-100", "description", "Late delivery", "updatedAt", 0, "status", "OPEN"));
        // A long timestamp checks that updatedAt is read as a long, while conv-1 sends 0 as an
        // int.
        dart("update_widget", "id", "conv-2", "details", map("title", "Refund", "description", "Card refund", "updatedAt", 1700000000000L, "status", "OPEN"));
        // No details are given, to show the reply when that argument is missing.
        dart("update_widget", "id", "conv-3");
        dart("get_open_conversations");
        dart("close_conversation");
        dart("get_unread_messages");

        // A resumed activity is needed before the permission request, which is read back from this
        // activity's shadow.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        dart("set_auto_request_notification_permissions", "autoRequestNotificationPermissions", true);
        System.out.println("      permission asked: " + Arrays.toString(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));
        dart("set_push_enabled", "pushEnabled", true);
        dart("set_push_registration_token", "token", "fcm-token-1");
        // pushAppId matches the take_off config, so this message should be claimed; the one below
        // uses another app id.
        Map<String, Object> push = map("data", map("pushAppId", "push-7", "conversationId", "conv-2"),
                "notification", map("title", "Support", "body", "Your refund is on its way"));
        dart("can_handle_push_event", "message", push);
        dart("can_handle_push_event", "message", map("data", map("pushAppId", "other-app")));
        dart("handle_push_event", "message", push);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("      posted: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // The same payload is sent through handle_push_notification after handle_push_event, so
        // their replies can be compared.
        dart("handle_push_notification", "message", push);
        dart("start_application", "launchOptions", map("source", "push"), "chatInitialisationContext", map("topic", "refund"));
        dart("go_back");
        // go_back is expected to finish the current activity, which isFinishing shows.
        System.out.println("      activity finishing after go_back: " + controller.get().isFinishing());
        controller.pause().stop();

        // A fresh activity is set up because the first was finished and stopped.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        dart("close_messenger");
        System.out.println("      activity finishing after close_messenger: " + second.get().isFinishing());

        dart("delete_conversation");
        dart("update_widget", "id", "conv-4", "details", map("title", "Address", "description", "New address", "updatedAt", 5, "status", "OPEN"));
        dart("close_all_conversations");
        dart("delete_all_conversations");
        dart("clear_session");
        dart("logout");
        dart("get_auth_session_status");
        // Push is turned off before the same payload is handled again, to show the refusal.
        dart("set_push_enabled", "pushEnabled", false);
        dart("handle_push_event", "message", push);
        dart("open_settings");
    }
}
