/*
 * Opens the "flutter/backgesture" method channel on the Dart executor with the standard codec and
 * answers each call with a null success, whatever its method or arguments.
 */
package velvedor;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

public class BackGestureChannel {
    @NonNull
    public final MethodChannel channel;

    public BackGestureChannel(@NonNull DartExecutor dartExecutor) {
        channel = new MethodChannel(dartExecutor, "flutter/backgesture", StandardMethodCodec.INSTANCE);
        // The handler field is declared below, but instance field initializers run before the
        // constructor body, so it is already set here.
        channel.setMethodCallHandler(gestureHandler);
    }

    @NonNull
    private final MethodChannel.MethodCallHandler gestureHandler = new MethodChannel.MethodCallHandler() {
        @Override
        public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
            // Incoming calls are acknowledged without being handled
            result.success(null);
        }
    };

}
