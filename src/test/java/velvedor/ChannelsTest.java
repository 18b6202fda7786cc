/*
 * Tests two Flutter platform channels through a DartExecutor, with ChannelsExample.call turning
 * each reply into a list: "success" and the result, "error" with a code and a message, or just
 * "notImplemented".
 */
package velvedor;

import static org.junit.Assert.assertEquals;
import static velvedor.ChannelsExample.call;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class ChannelsTest {

    /**
     * JUnit builds a new instance for each test method, so each test registers its channels on its
     * own executor.
     */
    private final DartExecutor executor = new DartExecutor();

    @Test
    public void keyboardStateComesFromTheProviderOrTheLastStoredMap() {
        KeyboardChannel keyboard = new KeyboardChannel(executor);
        assertEquals(Arrays.asList("success", Map.of()), call(executor, "flutter/keyboard", "getKeyboardState"));
        keyboard.setStateProvider(() -> Map.of(4294967554L, 8589934848L));
        assertEquals(Arrays.asList("success", Map.of(4294967554L, 8589934848L)), call(executor, "flutter/keyboard", "getKeyboardState"));
        // After the provider is removed, the last map it gave is still returned, even for a method
        // called anyMethod.
        keyboard.setStateProvider(null);
        assertEquals(Arrays.asList("success", Map.of(4294967554L, 8589934848L)), call(executor, "flutter/keyboard", "anyMethod"));
    }

    @Test
    public void aFailingProviderAnswersAnErrorAndOtherMethodsAreNotImplemented() {
        KeyboardChannel keyboard = new KeyboardChannel(executor);
        keyboard.setStateProvider(() -> {
            throw new IllegalStateException("keyboard not ready");
        });
        // The exception's message becomes the error message, and "error" is the code.
        assertEquals(Arrays.asList("error", "error", "keyboard not ready"), call(executor, "flutter/keyboard", "getKeyboardState"));
        assertEquals(Arrays.asList("notImplemented"), call(executor, "flutter/keyboard", "setKeyboardState"));
    }

    @Test
    public void backGestureCallsAreAcknowledged() {
        new BackGestureChannel(executor);
        // The channel answers success with a null result.
        assertEquals(Arrays.asList("success", null), call(executor, "flutter/backgesture", "commitBackGesture"));
    }
}
