// Stand-in for the Flutter engine's JSONMethodCodec: method calls and answers as UTF-8 JSON, with
// arguments decoded to org.json JSONObject/JSONArray.
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class JSONMethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private JSONMethodCodec() {
    }

    /**
     * Encodes {"method": ..., "args": ...}; maps and lists in the arguments become JSON.
     */
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", methodCall.method);
            json.put("args", wrap(methodCall.arguments));
            return toBuffer(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid method call", e);
        }
    }

    /**
     * Reads the bytes from position to limit, leaving the buffer unchanged. A missing or null
     * "args" gives null arguments.
     */
    public MethodCall decodeMethodCall(ByteBuffer message) {
        ByteBuffer buffer = message.duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try {
            JSONObject json = new JSONObject(new String(bytes, UTF8));
            String method = json.getString("method");
            Object arguments = json.opt("args");
            if (arguments == JSONObject.NULL) {
                arguments = null;
            }
            return new MethodCall(method, arguments);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid method call: " + e.getMessage(), e);
        }
    }

    /**
     * Encodes [result].
     */
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        JSONArray envelope = new JSONArray();
        envelope.put(wrap(result));
        return toBuffer(envelope.toString());
    }

    /**
     * Encodes [code, message, details].
     */
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        JSONArray envelope = new JSONArray();
        envelope.put(wrap(errorCode));
        envelope.put(wrap(errorMessage));
        envelope.put(wrap(errorDetails));
        return toBuffer(envelope.toString());
    }

    private static Object wrap(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? JSONObject.NULL : wrapped;
    }

    private static ByteBuffer toBuffer(String json) {
        return ByteBuffer.wrap(json.getBytes(UTF8));
    }
}
