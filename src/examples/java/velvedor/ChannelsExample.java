/*
 * Registers KeyboardChannel and BackGestureChannel on one DartExecutor and then calls their
 * methods from the framework's side, printing each reply. call wraps MethodChannel.invokeMethod
 * and turns whichever Result callback runs into a list. run shows getKeyboardState with no
 * provider, a working one, a failing one and a removed one, then an unknown method and
 * startBackGesture.
 */
package velvedor;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Example: the Flutter framework's side of the "flutter/keyboard" and "flutter/backgesture"
 * channels, sending method calls through the engine's DartExecutor and reading the replies.
 * Run: mvn -q test -Dtest=ChannelsExample
 */
public class ChannelsExample {

    /**
     * Sends the call on the channel; the reply as ["success", result], ["error", code, message]
     * or ["notImplemented"].
     */
    public static List<Object> call(DartExecutor executor, String channel, String method) {
        // The anonymous Result writes into this one-element array, so the reply must arrive before
        // invokeMethod returns; otherwise answer[0] stays null and Arrays.asList throws
        // NullPointerException.
        Object[][] answer = new Object[1][];
        new MethodChannel(executor, channel).invokeMethod(method, null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = new Object[] {"success", result};
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the code and message are kept; errorDetails is dropped from the list.
                answer[0] = new Object[] {"error", errorCode, errorMessage};
            }

            @Override
            public void notImplemented() {
                answer[0] = new Object[] {"notImplemented"};
            }
        });
        return Arrays.asList(answer[0]);
    }

    @Test
    public void run() {
        DartExecutor executor = new DartExecutor();
        KeyboardChannel keyboard = new KeyboardChannel(executor);
        // Only constructed and not kept; startBackGesture reaches it later through the executor by
        // channel name.
        new BackGestureChannel(executor);

        System.out.println("getKeyboardState, no provider yet: " + call(executor, "flutter/keyboard", "getKeyboardState"));
        // Each provider change below is followed by a getKeyboardState call, so every reply shows
        // the provider in place at that moment.
        keyboard.setStateProvider(() -> Map.of(0x100000102L, 0x200000100L));
        System.out.println("getKeyboardState, shift held: " + call(executor, "flutter/keyboard", "getKeyboardState"));
        keyboard.setStateProvider(() -> {
            // A provider that throws shows which reply a failing provider produces.
            throw new IllegalStateException("keyboard not ready");
        });
        System.out.println("getKeyboardState, provider fails: " + call(executor, "flutter/keyboard", "getKeyboardState"));
        System.out.println("another method: " + call(executor, "flutter/keyboard", "setKeyboardState"));
        // Passing null takes the provider away again before the last keyboard call.
        keyboard.setStateProvider(null);
        System.out.println("getKeyboardState, provider removed: " + call(executor, "flutter/keyboard", "getKeyboardState"));
        System.out.println("startBackGesture: " + call(executor, "flutter/backgesture", "startBackGesture"));
    }
}
