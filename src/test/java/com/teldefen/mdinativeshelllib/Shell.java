package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravotec.ctmobile.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: a fresh model, and waiting on the main looper for what the stub server answers. */
public final class Shell {

    private Shell() {
    }

    /** Forgets the model of an earlier test, as a new process would. */
    public static void reset() throws ReflectiveOperationException {
        Field instance = NativeShellAppModel.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseAnalytics.getLoggedEvents().clear();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    public static long events(String name) {
        return FirebaseAnalytics.getLoggedEvents().stream().filter(e -> e.contains(" " + name + "=")).count();
    }

    /** Waits until the analytics event has been logged once more than `before` times. */
    public static void awaitEvent(String name, long before) throws InterruptedException {
        idleUntil(() -> events(name) > before);
    }

    /** Starts the shell and waits for the config update that its first resume starts. */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        long before = events("Config_Update_Check_Succeeded");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitEvent("Config_Update_Check_Succeeded", before);
        return controller;
    }
}
