/*
 * Stand-in for the Flutter engine (not served anywhere reachable): turns method calls and their replies into messages and back.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MethodCodec {

    ByteBuffer encodeMethodCall(MethodCall call);

    MethodCall decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    /** The result of a success reply; an error reply is thrown as a FlutterException. */
    Object decodeEnvelope(ByteBuffer envelope);
}
