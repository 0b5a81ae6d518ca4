// Stand-in for the Flutter engine's BinaryMessenger: the host delivers binary messages on named
// channels to the handler registered for each channel.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /**
     * Registers the handler for messages on the channel; null removes it.
     */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        /**
         * A null reply means the method is not implemented.
         */
        void reply(ByteBuffer reply);
    }
}
