/*
 * Checks CTSplashActivity's timing under Robolectric by advancing the main looper's clock. The
 * splash shows a layout whose second child reads "CT", then starts MainActivity and finishes after
 * one second. A launch flagged as brought to front finishes during onCreate and starts nothing,
 * and a pause before the second is up cancels the start until the next resume.
 */
package com.dravotec.ctmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CTSplashActivityTest {

    @Test
    public void showsTheSplashAndOneSecondLaterOpensTheMainScreen() {
        CTSplashActivity splash = Robolectric.buildActivity(CTSplashActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("CT", ((TextView) layout.getChildAt(1)).getText().toString());

        ShadowActivity shadow = shadowOf(splash);
        // At 900 ms nothing has started and the splash is still open; 100 ms more reaches the
        // one-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadow.getNextStartedActivity());
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void broughtToFrontItFinishesAtOnceAndStartsNothing() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Android goes on from onCreate to onDestroy for an activity that finishes there.
        CTSplashActivity splash = Robolectric.buildActivity(CTSplashActivity.class, intent).create().get();
        assertTrue(splash.isFinishing());
        // Two seconds, twice the delay, show that no start was left scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void leftWithinTheSecondItOpensNothingAndTheNextResumeWaitsAgain() {
        ActivityController<CTSplashActivity> controller = Robolectric.buildActivity(CTSplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.pause();
        // Paused at 500 ms, the activity starts nothing during two more seconds, so pausing
        // cancels the pending start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.resume();
        // After resume the wait begins again, and one full second then opens MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
