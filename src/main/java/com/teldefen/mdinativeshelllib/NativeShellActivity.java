/*
 * Hosts a web view for the shell site and ties it to the app model (config, state and addresses),
 * the reveal menu and the auto-login helper. onCreate builds these in order, each reading the
 * model's data, then loads the first-run page once and the home page after that. The web view
 * client sends page starts and finishes through auto-auth and the model, and answers HTTP auth
 * from the tokens that auto-auth registers. Model callbacks rebuild the menu and auto-auth when
 * state or config changes, and a finished login reloads the site at its redirect.
 */
package com.teldefen.mdinativeshelllib;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldefen.mdimobilelib.autoauth.IMdiAutoAuthDelegate;
import com.teldefen.mdimobilelib.autoauth.MdiAutoAuth;
import com.teldefen.mdimobilelib.views.revealmenu.IMdiRevealMenuDelegate;
import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;
import com.teldefen.mdinativeshelllib.models.INativeShellAppModelDelegate;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.AuthenticationToken;
import org.apache.cordova.engine.SystemWebView;

/**
 * The web shell: a web view that shows the configured site under the reveal menu's action bar,
 * run by the NativeShellAppModel, with auto-login through MdiAutoAuth.
 */
public class NativeShellActivity extends Activity implements INativeShellAppModelDelegate,
        IMdiRevealMenuDelegate, IMdiAutoAuthDelegate {

    protected NativeShellAppModel model;
    protected SystemWebView webView;
    protected MdiRevealMenu revealMenu;
    protected final MdiAutoAuth autoAuth = new MdiAutoAuth();
    /**
     * Keyed by realm, a space, then host, as setAuthenticationToken builds it; a later token for
     * the same pair replaces the earlier one.
     */
    private final Map<String, AuthenticationToken> authTokens = new HashMap<String, AuthenticationToken>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.native_shell);
        // CookieSyncManager needs createInstance before any getInstance call, so it runs before
        // the web view and the model are set up.
        CookieSyncManager.createInstance(this);
        webView = (SystemWebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new ShellWebViewClient());

        // The model must exist before autoAuth and revealMenu, because both read its config data
        // and its state.
        model = NativeShellAppModel.create(this, this);
        model.set_delegate(this);
        autoAuth.init(this, model.getData(), webView);
        revealMenu = new MdiRevealMenu(this, model.getData("menu"), !model.isConfigDataDownloaded(), this, model.getState());

        // pageWasDisplayed is recorded after the first-page load, so only the first creation shows
        // that page and later ones open the home address.
        if (model.getHasFirstPageBeenDisplayed()) {
            webView.loadUrl(model.getHomeUri());
        } else {
            webView.loadUrl(model.getFirstPageUri());
            model.pageWasDisplayed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        model.updateResources();
    }

    @Override
    protected void onPause() {
        model.onAppPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        model.onAppDestroy();
        super.onDestroy();
    }

    private class ShellWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // true means auto-auth has taken this request over, so the web view's own load is
            // stopped.
            if (autoAuth.scanRequest(url))
                view.stopLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Auto-auth scans the finished page first, then the model updates the login status.
            autoAuth.scanResponse(view, url);
            model.updateLoginStatus();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // The tokens are kept under their realm and address, which starts with the host.
            for (Map.Entry<String, AuthenticationToken> e : authTokens.entrySet()) {
                // A prefix match: a stored key "ct-push localhost:8765" answers host "localhost"
                // in realm "ct-push". When several keys match, HashMap order decides the winner.
                if (e.getKey().startsWith(realm + " " + host)) {
                    handler.proceed(e.getValue().getUserName(), e.getValue().getPassword());
                    return;
                }
            }
            // With no matching token, the default WebViewClient behaviour applies, and it cancels
            // the request.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    // INativeShellAppModelDelegate

    @Override
    public String getUserAgentBase(NativeShellAppModel model) {
        return webView.getSettings().getUserAgentString();
    }

    @Override
    public void stateChanged(NativeShellAppModel model) {
        revealMenu.updateMenuItems(model.getData("menu"), model.getState());
    }

    @Override
    public void resourcesUpdated(NativeShellAppModel model) {
        // New config can change the auth domains and the menu items, so both are rebuilt; the home
        // page reloads only when the model's flag asks for it.
        autoAuth.init(this, model.getData(), webView);
        revealMenu.updateMenuItems(model.getData("menu"), model.getState());
        revealMenu.resetTitle();
        if (model._forceReloadOnUpdate)
            webView.loadUrl(model.getHomeUri());
    }

    @Override
    public String willLoadConfigData(NativeShellAppModel model) {
        // An empty name selects the default raw resources, "config" and "static_config".
        return "";
    }

    @Override
    public String willLoadStaticConfigData(NativeShellAppModel model) {
        return "";
    }

    @Override
    public String getAppName(NativeShellAppModel model) {
        return getString(R.string.app_name);
    }

    // IMdiRevealMenuDelegate

    @Override
    public void buttonEngaged(MdiRevealMenu menu, String linkUri, String label) {
        // The reserved link "showDebugMenu" opens the environment dialog; any other link loads in
        // the web view.
        if ("showDebugMenu".equals(linkUri))
            showEnvironmentInfo();
        else
            webView.loadUrl(linkUri);
    }

    private void showEnvironmentInfo() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : model.getEnvironmentInfo().entrySet())
            text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        // Builds one "key: value" line per entry, and trim drops the final newline. The OK button
        // has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle("Environment").setMessage(text.toString().trim())
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void nativeShellMenuWillClose() {
    }

    @Override
    public void nativeShellMenuClosed() {
    }

    @Override
    public void nativeShellMenuOpened() {
    }

    // IMdiAutoAuthDelegate

    @Override
    public boolean mdiAutoAuthIsUserLoggedIn() {
        // Only the exact state "loggedIn" counts as logged in.
        return "loggedIn".equals(model.getState());
    }

    @Override
    public void setAuthenticationToken(AuthenticationToken token, String host, String realm) {
        authTokens.put(realm + " " + host, token);
    }

    @Override
    public void mdiAutoAuthDidStartAuthRequest(MdiAutoAuth autoAuth) {
    }

    @Override
    public void mdiAutoAuthDidFinishAuthRequest(MdiAutoAuth autoAuth, String redirect) {
        // The status is refreshed before the check, so autoAuthLoggedInUser runs only after a
        // login the model has seen. The redirect loads either way, for example the login page
        // again after a wrong password.
        model.updateLoginStatus();
        if (mdiAutoAuthIsUserLoggedIn())
            model.autoAuthLoggedInUser();
        webView.loadUrl(redirect);
    }
}
