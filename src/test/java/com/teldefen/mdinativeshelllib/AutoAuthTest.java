/*
 * Tests MdiAutoAuth inside a launched MainActivity against a site at localhost:8765. Robolectric's
 * web view loads nothing, so the tests call the web view client's callbacks and the injected
 * script's processFormData by hand, then wait for the auto-auth requests. They cover saving
 * submitted form data encrypted and logging in from it on the next visit. They also cover trying a
 * wrong saved password only once, forgetting cleared credentials, configs with no domains or a
 * missing prefetched field, and answering HTTP auth from a configured token.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import com.androidquery.util.XmlDom;
import com.dravotec.ctmobile.MainActivity;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoAuthTest {

    private static final String LOGIN = "http://localhost:8765/site/login";
    /**
     * The preference name under which form data for realm "ct-site" is saved. String.hashCode is
     * fixed by the language, so the test can rebuild this name.
     */
    private static final String BUCKET = "MdiCredentialsData:" + "ct-site".hashCode();

    private MainActivity shell;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        Shell.reset();
        shell = Shell.launch().get();
        // This is the client that onCreate installed, so its callbacks run the shell's own
        // handling.
        client = shadowOf(shell.webView).getWebViewClient();
    }

    /** The login page loads, gets the injected script, and the script hands over the form. */
    private void submitLoginForm(String formData) throws Exception {
        shell.webView.loadUrl(LOGIN);
        client.onPageStarted(shell.webView, LOGIN, null);
        client.onPageFinished(shell.webView, LOGIN);
        // Once the login page finishes, auto-auth has loaded a javascript: address, its injected
        // script, into the web view.
        assertTrue(shadowOf(shell.webView).getLastLoadedUrl().startsWith("javascript:"));
        shell.webView.loadUrl(LOGIN);
        Object script = shadowOf(shell.webView).getJavascriptInterface("MdiAutoAuth");
        // The script object is registered under "MdiAutoAuth". setAccessible lets reflection call
        // processFormData even when the object's class is not public.
        Method processFormData = script.getClass().getMethod("processFormData", String.class);
        processFormData.setAccessible(true);
        processFormData.invoke(script, formData);
        Shell.idleUntil(() -> true);
    }

    @Test
    public void savedFormDataLogsTheUserInOnTheNextVisit() throws Exception {
        submitLoginForm("&user=player&password=lucky7&token=stale");
        SecurePreferences prefs = new SecurePreferences(shell);
        // SecurePreferences reads the form data back as plain text, while the raw file holds no
        // trace of the password.
        assertEquals("&user=player&password=lucky7&token=stale", prefs.getString(BUCKET, null));
        String stored = shell.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("lucky7"));

        // A new visit to the login page with form data saved triggers the auto-login.
        client.onPageStarted(shell.webView, LOGIN, null);
        Shell.awaitEvent("Auto_AuthSuccess", 0);
        assertEquals("loggedIn", shell.model.getState());
        // The finished login loads its redirect, here the site's home page.
        assertEquals("http://localhost:8765/site/home", shadowOf(shell.webView).getLastLoadedUrl());
    }

    @Test
    public void aWrongSavedPasswordIsTriedOnceAndClearedCredentialsAreForgotten() throws Exception {
        submitLoginForm("&user=player&password=wrong&token=stale");
        // Moving away first lets the wait below see the web view return to the login page.
        shell.webView.loadUrl("about:blank");
        client.onPageStarted(shell.webView, LOGIN, null);
        // The site answers with its login page again, which the web view is sent to.
        Shell.idleUntil(() -> shadowOf(shell.webView).getLastLoadedUrl().equals(LOGIN));
        assertEquals("loggedOut", shell.model.getState());
        // The web view hands each address over as a new string.
        assertFalse(shell.autoAuth.scanRequest(new String(LOGIN)));
        assertEquals(0, Shell.events("Auto_AuthSuccess"));

        shell.autoAuth.clearAllCredentials();
        // Clearing credentials removes the saved form data from the ct-site bucket.
        assertNull(new SecurePreferences(shell).getString(BUCKET, null));
    }

    @Test
    public void noDomainsOrALoginPageWithoutItsPrefetchMarkersStopNothing() throws Exception {
        // With no config there are no domains, so no address is taken over.
        shell.autoAuth.init(shell, null, shell.webView);
        assertFalse(shell.autoAuth.scanRequest(LOGIN));
        shell.autoAuth.clearAllCredentials();

        // The form goes without the token that the page lacks, and the web view shows the answer.
        String page = "http://localhost:8765/site/promo";
        shell.autoAuth.init(shell, new XmlDom("<config><domain type=\"form\"><loginBaseUri>" + page + "</loginBaseUri>"
                + "<realm>ct-site</realm><loginParams><param name=\"token\" prefetch=\"true\" startMarker=\"value=&quot;\""
                + " endMarker=\"&quot;\"/></loginParams></domain></config>"), shell.webView);
        // Saved directly under the ct-site bucket, which this domain's realm selects.
        new SecurePreferences(shell).edit().putString(BUCKET, "&user=player&password=lucky7").commit();
        // The address matches the domain's loginBaseUri and credentials exist, so the request is
        // taken over.
        assertTrue(shell.autoAuth.scanRequest(page));
        Shell.idleUntil(() -> page.equals(shadowOf(shell.webView).getLastLoadedUrl()));
    }

    @Test
    public void aBasicAuthDomainsTokenAnswersTheWebViewsAuthRequest() {
        String[] given = new String[2];
        client.onReceivedHttpAuthRequest(shell.webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        }, "localhost", "ct-push");
        // These values come from the token registered for realm "ct-push" and host localhost.
        assertEquals("ctpush", given[0]);
        assertEquals("push-secret", given[1]);
    }
}
