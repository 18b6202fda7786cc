/*
 * Stand-in for the Flutter engine (not served anywhere reachable): a channel's messages between the platform and Dart.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Sends a message on the channel; the reply (null when nothing handles it) goes to the callback. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Sets the handler of the channel's messages; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
