/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine cannot be had here). Messages go
 * as objects, not encoded bytes: a MethodCall one way, the reply through a MethodChannel.Result.
 * The engine side (an example or a test) implements it.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Platform to Dart: delivers a message on the channel. */
    void send(String channel, Object message);

    /** Dart to platform: the handler that receives the channel's messages, or null for none. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /**
     * Flutter's handler receives a ByteBuffer and a BinaryReply instead.
     */
    interface BinaryMessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }
}
