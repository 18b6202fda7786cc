/*
 * Stand-in for the Flutter engine (not served anywhere reachable): a method call is its name then its arguments; a reply is
 * 0 and the result, or 1 and the error's code, message and details; values as StandardMessageCodec
 * writes them.
 */
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class StandardMethodCodec implements MethodCodec {

    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

    private final StandardMessageCodec values;

    public StandardMethodCodec(StandardMessageCodec values) {
        this.values = values;
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall call) {
        return encode(call.method, call.arguments);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        Object method = values.readValue(message);
        Object arguments = values.readValue(message);
        if (!(method instanceof String) || message.hasRemaining())
            throw new IllegalArgumentException("Method call corrupted");
        return new MethodCall((String) method, arguments);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode((byte) 0, result);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return encode((byte) 1, code, message, details);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        byte flag = envelope.get();
        if (flag == 0)
            return values.readValue(envelope);
        // Any flag other than 0 is taken as an error, and neither leftover bytes nor the types of
        // code and message are checked, unlike Flutter, which throws IllegalArgumentException for
        // a corrupted envelope.
        Object code = values.readValue(envelope);
        Object message = values.readValue(envelope);
        Object details = values.readValue(envelope);
        throw new FlutterException((String) code, (String) message, details);
    }

    private ByteBuffer encode(Object... items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Object item : items) {
                if (item instanceof Byte)
                    out.writeByte((Byte) item);
                else
                    values.writeValue(out, item);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }
}
