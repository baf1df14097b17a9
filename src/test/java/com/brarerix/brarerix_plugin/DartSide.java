/*
 * Acts as the Flutter engine and the Dart side for BrarerixMessengerPlugin. Attaching the plugin
 * makes it register its handler through setMessageHandler, and the constructor then makes the
 * three set_* calls that tests rely on. call drives that handler directly and waits for the main
 * looper. Every message the plugin sends to Dart lands in received, where last looks up the newest
 * by method name.
 */
package com.brarerix.brarerix_plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the engine and Dart: calls channel methods and keeps what reaches Dart. */
class DartSide implements BinaryMessenger {
    final BrarerixMessengerPlugin plugin = new BrarerixMessengerPlugin();
    final List<MethodCall> received = new ArrayList<>();
    /**
     * Only one handler is kept and the channel name is ignored, so a later registration replaces
     * the earlier one.
     */
    private BinaryMessageHandler handler;

    DartSide() {
        plugin.onAttachedToEngine(new FlutterPluginBinding(RuntimeEnvironment.getApplication(), this));
        call("set_events_listener");
        call("set_messenger_delegate");
        call("set_analytics_handler");
    }

    @Override
    public void send(String channel, Object message) {
        // Messages arrive as MethodCall objects and are kept in arrival order, which last depends
        // on when it scans from the end.
        received.add((MethodCall) message);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler messageHandler) {
        handler = messageHandler;
    }

    /** The reply: the value on success, "error: message" on error. */
    Object call(String method, Object... keysAndValues) {
        // A one-element array lets the anonymous Result write the reply. It stays null if neither
        // callback runs.
        Object[] reply = new Object[1];
        handler.onMessage(new MethodCall(method, map(keysAndValues)), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = errorCode + ": " + errorMessage;
            }
        });
        // Runs work the plugin posted to the main thread, so replies and messages to Dart given
        // there are in place before returning.
        shadowOf(getMainLooper()).idle();
        return reply[0];
    }

    /** The arguments of the last message of that name that reached Dart, or null. */
    Object last(String method) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).method.equals(method)) {
                return received.get(i).arguments;
            }
        }
        return null;
    }

    /**
     * Pairs become entries, a repeated key keeps its last value, and null values are allowed. An
     * odd argument count throws.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
