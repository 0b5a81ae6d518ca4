// Stand-in for the Flutter engine's MethodChannel: decodes calls arriving on a named channel, hands
// them to the handler and sends its answer back as an encoded envelope.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class MethodChannel {
    private final BinaryMessenger mMessenger;
    private final String mName;
    private final JSONMethodCodec mCodec;

    public MethodChannel(BinaryMessenger messenger, String name, JSONMethodCodec codec) {
        mMessenger = messenger;
        mName = name;
        mCodec = codec;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        // A null handler is still wrapped here, unlike Flutter's MethodChannel, where null
        // unregisters the channel.
        mMessenger.setMessageHandler(mName, new BinaryMessenger.BinaryMessageHandler() {
            @Override
            public void onMessage(ByteBuffer message, final BinaryMessenger.BinaryReply reply) {
                // An exception from the handler escapes here, where Flutter's MethodChannel
                // catches it and replies with an error envelope.
                handler.onMethodCall(mCodec.decodeMethodCall(message), new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(mCodec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(mCodec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
