/*
 * Serves the "flutter/keyboard" method channel: with a provider set, "getKeyboardState" returns
 * the provider's Long-to-Long map and other methods are not implemented. The handler keeps the
 * last fetched map for calls made while no provider is set.
 */
package velvedor;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.HashMap;
import java.util.Map;

public class KeyboardChannel {
    @NonNull
    public final MethodChannel channel;
    private KeyboardStateProvider stateProvider;

    public KeyboardChannel(@NonNull BinaryMessenger binaryMessenger) {
        channel = new MethodChannel(binaryMessenger, "flutter/keyboard", StandardMethodCodec.INSTANCE);
        channel.setMethodCallHandler(methodCallHandler);
    }

    public void setStateProvider(KeyboardStateProvider provider) {
        stateProvider = provider;
    }

    @NonNull
    public final MethodChannel.MethodCallHandler methodCallHandler = new MethodChannel.MethodCallHandler() {
        // Starts empty and survives between calls; only a successful fetch replaces it.
        Map<Long, Long> keyboardState = new HashMap<Long, Long>();

        @Override
        public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
            // Without a provider the switch is skipped, so even an unknown method name gets the
            // cached map.
            if (stateProvider != null) {
                switch (call.method) {

                    case "getKeyboardState":
                        try {
                            keyboardState = stateProvider.getKeyboardState();
                        } catch (IllegalStateException e) {
                            // Only IllegalStateException becomes a channel error, leaving the
                            // cached map as it was.
                            result.error("error", e.getMessage(), null);
                            return;
                        }
                        break;

                    default:
                        result.notImplemented();
                        return;
                }
            }
            result.success(keyboardState);
        }
    };

    public interface KeyboardStateProvider {
        Map<Long, Long> getKeyboardState();
    }
}
