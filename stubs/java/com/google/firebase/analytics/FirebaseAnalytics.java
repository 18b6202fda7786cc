/*
 * Stand-in for Firebase Analytics (Google's cloud service is not rebuilt): logs each event and
 * keeps it in a list that can be read back.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static final List<String> events = new ArrayList<String>();
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private boolean enabled = true;
    private String screen;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /** Each logged event as "name params screen", oldest first. */
    public static List<String> getLoggedEvents() {
        return events;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCurrentScreen(Activity activity, String screenName, String classOverride) {
        screen = screenName;
    }

    public void logEvent(String name, Bundle params) {
        if (!enabled)
            return;
        StringBuilder sb = new StringBuilder(name);
        for (String key : params.keySet())
            sb.append(' ').append(key).append('=').append(params.get(key));
        sb.append(" screen=").append(screen);
        Log.i("FirebaseAnalytics", sb.toString());
        events.add(sb.toString());
    }
}
