/*
 * Starts the app from its launcher intent under Robolectric and advances the main looper one
 * second so the splash can start the next activity. That activity is built from the exact intent
 * the splash sent, and each screen's visible texts and loaded web pages are printed. The test then
 * polls the events FirebaseAnalytics.getLoggedEvents reports until a config update outcome and a
 * push registration appear. Finally it taps the title view and prints the screen and the event
 * list.
 */
package com.dravotec.ctmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the CT app as Android would, with Robolectric as its host and the stub server (which the
 * build starts) as its servers, and prints what its screens show.
 * Run: mvn -q test -Dtest=CTAppStart
 */
@RunWith(RobolectricTestRunner.class)
public class CTAppStart {

    @Test
    public void start() throws Exception {
        // A phone always has an Android id; Robolectric's device has none until the host gives it one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "ct-start-device");
        // The manifest's launcher intent is used so the splash starts with the same intent a
        // launcher would give it.
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        CTSplashActivity splash = Robolectric.buildActivity(CTSplashActivity.class, launch).setup().get();
        show("Splash screen", splash);

        // One second of looper time runs any posts the splash delayed; if it started nothing,
        // getNextStartedActivity returns null and the next line throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("\nafter one second the splash " + (splash.isFinishing() ? "finished" : "stayed") + " and started " + next.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        show("Main screen", main);

        System.out.println("\nwaiting for the config update and the push registration...");
        // Polls at most 100 rounds of 50 ms, about five seconds, for either config outcome
        // together with a push registration event; the looper is idled each round so work posted
        // to the main thread runs.
        for (int i = 0; i < 100 && !((logged("Config_Update_Check_Succeeded") || logged("Config_Update_Check_Failed"))
                && logged("Push_Token_Registration_")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Printed again even when the wait ran out, so the output shows whatever the updates
        // changed by then.
        show("Main screen", main);

        main.findViewById(R.id.title_text).performClick();
        // 150 ms of looper time lets posted and slightly delayed reactions to the tap run before
        // printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        show("Main screen after a tap on the action bar", main);
        System.out.println("\nanalytics events:");
        FirebaseAnalytics.getLoggedEvents().forEach(e -> System.out.println("  " + e));
    }

    private static boolean logged(String event) {
        // Matches by substring, so the prefix Push_Token_Registration_ matches any event name
        // containing it.
        return FirebaseAnalytics.getLoggedEvents().stream().anyMatch(e -> e.contains(event));
    }

    private static void show(String screen, Activity activity) {
        System.out.println("\n== " + screen + " (" + activity.getClass().getSimpleName() + ") ==");
        print(activity.getWindow().getDecorView(), "");
    }

    /** The texts and pages that the visible views show, indented by depth. */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE ends the walk there, so none of its children print.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A WebView prints the URL Robolectric recorded as last loaded; it is tested before
        // TextView, and a TextView with empty text prints nothing.
        if (view instanceof WebView)
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + "text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + (view instanceof WebView ? "" : " "));
        }
    }
}
