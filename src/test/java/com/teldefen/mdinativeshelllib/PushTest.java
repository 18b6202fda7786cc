/*
 * Tests push-token registration and incoming push messages under Robolectric against the server on
 * localhost:8765. Registration is checked in two ways: through analytics event counts awaited on
 * the main looper, and through the server's /push/devices listing, searched as plain text.
 * Restarts are imitated with Shell.reset, which drops the model singleton and the logged events
 * but not what the app stored, so a later launch sees the earlier token.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dravotec.ctmobile.CTSplashActivity;
import com.dravotec.ctmobile.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;
import com.teldefen.mdinativeshelllib.pushnotifications.CustomFirebaseMessagingService;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        Shell.reset();
    }

    /**
     * Fetches the server's device listing as UTF-8 text and closes the stream with
     * try-with-resources.
     */
    private static String registrations() throws Exception {
        try (InputStream in = new URL("http://localhost:8765/push/devices").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The quoted pattern matches part literally, and limit -1 keeps trailing empty pieces, so "x1
     * x1" split on "x1" gives three pieces and 3 - 1 = 2 occurrences.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Launch already waits for the config update; registration may end during that wait or after
     * it, and the count read before launch covers both.
     */
    private static NativeShellAppModel startAndRegister() throws Exception {
        long before = Shell.events("Push_Token_Registration_Succeeded");
        MainActivity shell = Shell.launch().get();
        Shell.awaitEvent("Push_Token_Registration_Succeeded", before);
        return shell.model;
    }

    @Test
    public void theFirstStartRegistersTheTokenOnceAndANewVersionRegistersAgain() throws Exception {
        NativeShellAppModel model = startAndRegister();
        String token = model.getPushToken();
        String devices = registrations();
        assertTrue(devices, devices.contains("\"PushToken\":\"" + token + "\""));
        assertTrue(devices, devices.contains("CTApp com.dravotec.ctmobile v1.0 Mdi Native Shell Android"));
        // This count is the baseline for the re-registration checks below.
        int registered = count(devices, token);

        // The second launch keeps the stored token and version, so it must reuse the token without
        // registering: no success event and no new entry on the server.
        Shell.reset();
        NativeShellAppModel second = Shell.launch().get().model;
        Shell.idleUntil(() -> true);
        assertEquals(token, second.getPushToken());
        assertEquals(0, Shell.events("Push_Token_Registration_Succeeded"));
        assertEquals(registered, count(registrations(), token));

        Shell.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Raising the shadow package's versionCode to 2 makes the next launch register the same
        // token again, adding one entry.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        startAndRegister();
        assertEquals(registered + 1, count(registrations(), token));
    }

    @Test
    public void aRefusedRegistrationIsTrackedAndStoresNothing() throws Exception {
        NativeShellAppModel model = startAndRegister();
        model.resetPushRegistrationId();
        model._sendRegistrationIdToBackend("");
        // Waiting on a count above 0 works because setUp cleared the events and no failure was
        // logged before.
        Shell.awaitEvent("Push_Token_Registration_Failed", 0);
        // The stored id reads back as an empty string, neither the earlier token nor absent.
        assertEquals("", model.getPreferences().getString(NativeShellAppModel.PROPERTY_REG_ID, null));
    }

    @Test
    public void aMessageWithMsgPostsANotificationThatOpensTheApp() throws Exception {
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message without a "msg" key posts nothing and logs no event; it is sent before any
        // launch.
        service.onMessageReceived(new RemoteMessage(Map.of("other", "1")));
        assertEquals(0, shadowOf(manager).size());
        assertEquals(0, Shell.events("Push_Notification_Received"));

        Shell.launch();
        // The plain-string alert inside aps becomes the notification text, under the title "CT".
        service.onMessageReceived(new RemoteMessage(Map.of("msg", "{\"aps\":{\"alert\":\"Draw tonight\"}}")));
        assertEquals(1, Shell.events("Push_Notification_Received"));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("CT", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Draw tonight", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent starts CTSplashActivity and carries the message's JSON in the "payload"
        // extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CTSplashActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("payload").contains("Draw tonight"));

        // An alert may also be an object; each notification opens its own message.
        service.onMessageReceived(new RemoteMessage(Map.of("msg", "{\"aps\":{\"alert\":{\"title\":\"Results\",\"body\":\"Your numbers came up\"}}}")));
        // Picks the notification that is not the first, so the test does not depend on the order
        // the shadow returns them in.
        Notification second = shadowOf(manager).getAllNotifications().stream().filter(n -> n != notification).findFirst().get();
        assertEquals("Your numbers came up", second.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(second.contentIntent).getSavedIntent().getStringExtra("payload").contains("Your numbers came up"));
    }
}
