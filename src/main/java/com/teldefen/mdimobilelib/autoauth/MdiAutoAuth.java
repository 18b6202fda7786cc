/*
 * Automates form logins in a Cordova web view by replaying credentials captured from the user's
 * own earlier submissions. Domains come from the domain tags of the XML config: basic-auth domains
 * are handed to the delegate as tokens during init, and the rest are treated as form-login
 * domains. On a login page, scanResponse injects script that sends the submitted fields to
 * processFormData, which stores them per realm. A request that hits a login trigger makes
 * scanRequest prefetch the page, POST the saved fields with scraped values and cookies, copy the
 * response cookies to the web view and notify the delegate. _phase allows only one attempt at a
 * time.
 */
package com.teldefen.mdimobilelib.autoauth;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.XmlDom;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.AuthenticationToken;
import org.apache.cordova.engine.SystemWebView;
import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

public class MdiAutoAuth {

    /**
     * A string state: idle, then prefetching, then authenticating, and back to idle when the POST
     * completes or when the saved credentials have gone. A new attempt starts only from idle.
     */
    private String _phase = "idle";
    private String _curRequestUri;

    private List<XmlDom> _domains;

    private IMdiAutoAuthDelegate _delegate;
    private SystemWebView _webView;
    private XmlDom _xmlData;
    private XmlDom _curRequestDomain;
    /**
     * URL of the last attempt. It stops a loop when the same URL comes back, such as the login
     * page reappearing after rejected credentials, and it is cleared when new credentials are
     * saved so the next visit tries again.
     */
    private String _lastAuthRequestUri;

    /**
     * Values scraped from the prefetched page between marker pairs. In the POST they overwrite
     * saved fields of the same name.
     */
    private HashMap<String, String> _prefetchedParams;
    private List<Cookie> _prefetchedCookies;

    private AQuery _aq;
    /**
     * Collects every input of the submitted form, or of the form that owns the clicked element, as
     * &name=value pairs encoded with encodeURIComponent, and passes the string to the bridge
     * registered in init. Handlers are attached to each form's submit event and to each input of
     * type button. The string always starts with '&', and the parsers below skip the resulting
     * empty piece.
     */
    private final String _jsFormInjectCode = "function parseForm(event) {"+
            "    var form = this;"+
            "    if (this.tagName.toLowerCase() != 'form')"+
            "        form = this.form;"+
            "    var data = '';"+
            "    var inputs = form.getElementsByTagName('input');"+
            "    for (var i = 0; i < inputs.length; i++) { "+
            "        var field = inputs[i];"+
            "        data += '&' + encodeURIComponent(field.name) + '=' + encodeURIComponent(field.value);"+
            "    }"+
            "    window.MdiAutoAuth.processFormData(data);"+
            "}"+
            "for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)"+
            "    document.forms[form_idx].addEventListener('submit', parseForm, false);"+
            "var inputs = document.getElementsByTagName('input');"+
            "for (var i = 0; i < inputs.length; i++) {"+
            "    if (inputs[i].getAttribute('type') == 'button')"+
            "        inputs[i].addEventListener('click', parseForm, false);"+
            "}";

    private SharedPreferences _sharedPrefs;

    /**
     * Must run before any other method because it sets the delegate, preferences, web view and
     * domain list. With null XML it returns before enabling JavaScript or registering the bridge,
     * and the empty domain list means the scan loops match nothing.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void init(
        IMdiAutoAuthDelegate delegate,
        XmlDom xmlData,
        SystemWebView webView
    ) {

        this._delegate = delegate;
        this._sharedPrefs = new SecurePreferences(webView.getContext());
        this._xmlData = xmlData;
        this._webView = webView;
        this._aq = new AQuery(webView.getContext());
        this._domains = new ArrayList<XmlDom>();

        AQUtility.setDebug(true);

        if (this._xmlData == null)
            return;

        this._domains = this._xmlData.tags("domain");

        final MdiAutoAuth me = this;

        this._webView.getSettings().setJavaScriptEnabled(true);

        // Page script can reach only methods marked @JavascriptInterface. This one forwards the
        // captured form string to the outer instance.
        class JsObject {

            @JavascriptInterface
            public void processFormData(String value) {
                me.processFormData(value);
            }

        }

        JsObject jsInterface = new JsObject();

        // The injected script calls window.MdiAutoAuth, so this name must match it.
        this._webView.addJavascriptInterface(jsInterface, "MdiAutoAuth");

        this._processBasicAuthDomains();

    }

    private void _processBasicAuthDomains() {

        // Handle basic auth domains

        for (XmlDom domain : this._domains) {

            if (!domain.attr("type").toLowerCase().contains("basicauth"))
                continue;

            AuthenticationToken basicAuth = new AuthenticationToken();
            basicAuth.setUserName(domain.text("userName"));
            basicAuth.setPassword(domain.text("password"));

            String processedUrl = domain.text("loginBaseUri")
                    .replace("http://", "")
                    .replace("https://", "");

            this._delegate.setAuthenticationToken(basicAuth, processedUrl, domain.text("realm"));

        }

    }

    /**
     * Set as a side effect of _getBasicAuthCredentialsForSCELApp, holding the last pair it
     * returned.
     */
    String userName;
    String password;

    /**
     * Returns userinfo for the first basicauth domain that has a loginBaseUri, ready to put in
     * front of a host; for example user u and password p give u:p@. Returns null when there is no
     * such domain.
     */
    public String _getBasicAuthCredentialsForSCELApp() {

        for (XmlDom domain : this._domains) {

            if (!domain.attr("type").toLowerCase().contains("basicauth"))
                continue;

            if (domain.text("loginBaseUri")==null)
                continue;

            userName = domain.text("userName");
            password = domain.text("password");

            return userName + ":" + password + "@";
        }

        return null;
    }

    /**
     * Returns false at once when the delegate reports a logged-in user. Basicauth domains are
     * skipped, and the others are matched on loginTriggerUri, falling back to loginBaseUri. Once
     * one attempt starts the phase is no longer idle, so any later matching domain in the same
     * call is refused.
     */
    public boolean scanRequest(String url) {

        if (this._delegate.mdiAutoAuthIsUserLoggedIn())
            return false;

        boolean didAttemptAuth = false;

        for (XmlDom domain : this._domains) {

            if (domain.attr("type").toLowerCase().contains("basicauth"))
                continue;

            String loginTriggerUri = domain.text("loginTriggerUri");
            String urlToCheck = (loginTriggerUri != null) ? loginTriggerUri : domain.text("loginBaseUri");

            if (this.urlIsLoginPage(url, urlToCheck)) {

                if (this._authenticateForDomain(domain, url))
                    didAttemptAuth = true;

            }

        }

        return didAttemptAuth;

    }

    /**
     * Exact string equality after one trailing slash is removed from each side. Only in debug
     * builds are the schemes removed, so an https and an http form of the same path match in debug
     * and differ otherwise.
     */
    private boolean urlIsLoginPage(String reqUrl, String loginPageUrl) {

        // Disregard https while debugging

        if (MdiUtils.isDebug(this._aq.getContext()) ) {

            reqUrl = reqUrl.replace("https://", "");
            reqUrl = reqUrl.replace("http://", "");
            loginPageUrl = loginPageUrl.replace("https://", "");
            loginPageUrl = loginPageUrl.replace("http://", "");

        }

        // Trim trailing '/'

        if (reqUrl.endsWith("/"))
            reqUrl = reqUrl.substring(0, reqUrl.length()-1);

        if (loginPageUrl.endsWith("/"))
            loginPageUrl = loginPageUrl.substring(0, loginPageUrl.length()-1);

        // Check

        return reqUrl.equals(loginPageUrl);

    }

    /**
     * Injects on loaded pages equal to loginBaseUri, not loginTriggerUri. The script is wrapped in
     * a function so its variables stay out of the page's globals.
     */
    @SuppressWarnings("deprecation")
    public void scanResponse(WebView webView, String url) {

        if (this._delegate.mdiAutoAuthIsUserLoggedIn())
            return;

        for (XmlDom domain : this._domains) {

            if (domain.attr("type").toLowerCase().contains("basicauth"))
                continue;

            if (this.urlIsLoginPage(url, domain.text("loginBaseUri"))) {

                webView.loadUrl("javascript:(function() { " + this._jsFormInjectCode + "})()");

                MdiUtils.log(this, "Injecting js");

            }

        }

    }

    /**
     * Runs on the JavaScript bridge thread, but the web view may only be queried on its own
     * thread, so the URL lookup and the save are posted there. The string is kept in a field that
     * the runnable reads when it runs, so it always uses the latest value received.
     */
    public void processFormData(String formData) {

        MdiUtils.log(this, "processFormData");

        this.formData=formData;

        // Run on the web view's thread

        this._webView.post(new Runnable() {
            @Override
            public void run() {
                _gatherCredentialsForDomain(_getDomainForUrl(_webView.getUrl()), MdiAutoAuth.this.formData);
            }
        });

    }

    String formData;

    /**
     * Returns the first domain tag of any type whose loginBaseUri equals the URL under
     * urlIsLoginPage's rules, or null, in which case nothing is saved.
     */
    private XmlDom _getDomainForUrl(String url) {

        for (XmlDom domain : this._xmlData.tags("domain")) {

            if (this.urlIsLoginPage(url, domain.text("loginBaseUri")))
                return domain;

        }

        return null;
    }

    /**
     * Saves the captured form only if the text of every non-prefetch param appears in it as a
     * substring. For example, a param text of client=web requires the form string to contain
     * client=web, and a single missing param cancels the save. A save overwrites the realm's
     * previous string.
     */
    public void _gatherCredentialsForDomain(XmlDom domain, String formData) {

        MdiUtils.log(this, "_gatherCredentialsForDomain");

        if (domain == null)
            return;

        if (formData == null)
            return;

        XmlDom loginParams = domain.child("loginParams");
        List<XmlDom> params = loginParams.tags("param");

        for (XmlDom param : params) {

            // Any non-empty prefetch attribute marks the param, while _prefetchComplete fetches
            // only params whose prefetch value is exactly true.
            boolean isPrefetch = !param.attr("prefetch").equals("");

            // Prefetch values can be anything, skip all prefetch and managed params.

            if (isPrefetch)continue;

            // Managed params should never be changed so check for them, skip the rest.

            if (formData.contains(param.text()))continue;

            // Abort load if one of the params - required or optional contain a changed value
            // We don't know if this is a legitimate change or not at this point so don't
            // bother trying to keep syncronized with cached credentials on the device.

            return;

        }

        // Save data in shared preferences

        this._lastAuthRequestUri = null;

        String sharedPrefsBucketName = this._createSharedPrefsBucketName(domain.text("realm"));

        this._sharedPrefs.edit().putString(sharedPrefsBucketName, formData).commit();

        Log.e("getSavedCredentialsForDomain", "credentials saved");

    }

    /**
     * Keyed on String.hashCode of the realm, as MdiCredentialsData: followed by the hash digits,
     * so realms with equal hashes share one stored entry.
     */
    private String _createSharedPrefsBucketName(String realmName) {

        return "MdiCredentialsData:" + realmName.hashCode();

    }

    /**
     * Checks run in order: saved credentials exist, no attempt is in progress, and the URL differs
     * from the last attempt. If any check fails it returns false without changing state. The URL
     * is recorded before the request (rewritten from https to http in debug builds), and the
     * delegate hears of the start only after the prefetch is queued.
     */
    private boolean _authenticateForDomain(XmlDom domain, String url) {

        MdiUtils.log(this, "_authenticateForDomain");
        MdiUtils.log(domain);

        String savedCredentials = this._getSavedCredentialsForDomain(domain);

        if(savedCredentials == null) {
            MdiUtils.log(this, "No credentials are saved, skipping auth.");

            return false;
        }

        if (!this._phase.equals("idle")) {
            MdiUtils.log(this, "auth request is already in progress - skipping. (" + this._curRequestUri + ")");
            return false;
        }

        if (url.equals(this._lastAuthRequestUri)) {
            MdiUtils.log("Auth for this domain attempted for second time, presuming creds failed and skiiping second attempt.");
            return false;
        }

        this._lastAuthRequestUri = url;

        this._curRequestUri = url;

        if (MdiUtils.isDebug(this._aq.getContext()) )
            this._curRequestUri = this._curRequestUri.replace("https://", "http://");

        this._curRequestDomain = domain;

        this._prefetchLoginPage();

        this._delegate.mdiAutoAuthDidStartAuthRequest(this);

        return true;
    }

    /**
     * AQuery calls _prefetchComplete by name through the weak handler, so that method must stay
     * public with its (String, String, AjaxStatus) signature. The GET follows redirects, bypasses
     * AQuery's cache, sends the web view's user agent with browser-style headers, and sets basic
     * auth on the shared AQuery when the URL falls under a basicauth domain.
     */
    public void _prefetchLoginPage() {

        this._phase = "prefetching";

        AjaxCallback<String> cb = new AjaxCallback<String>();
        cb.url(this._curRequestUri).type(String.class).weakHandler(this, "_prefetchComplete");

        cb.redirect(true);
        cb.refresh(true);

        cb.header("User-Agent", this._webView.getSettings().getUserAgentString());
        cb.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        cb.header("Accept-Encoding", "gzip, deflate");
        cb.header("Accept-Language", "en-US,en;q=0.5");
        cb.header("Connection", "keep-alive");

        cb.method(AQuery.METHOD_GET);

        BasicHandle reqAuth = this.getBasicAuthHandleForUrl(this._curRequestUri);

        if (reqAuth != null)
            this._aq.auth(reqAuth);

        this._aq.ajax(cb);

    }

    /**
     * For each param whose prefetch is true, the value is the text between the first startMarker
     * and the next endMarker after it. For example, with markers value=" and " a page containing
     * value="abc" yields abc. The POST follows whether or not any value was found.
     */
    public void _prefetchComplete(String url, String htmlData, AjaxStatus status) {

        // Copy required prefetchable fields

        this._prefetchedParams = new HashMap<String, String>();

        List<XmlDom> prefetchableParams =
                this._curRequestDomain
                        .child("loginParams")
                        .tags("param", "prefetch", "true");

        for (XmlDom param : prefetchableParams) {

            String name = param.attr("name");

            String startMarker = param.attr("startMarker");
            String endMarker = param.attr("endMarker");

            // Extract param value from response html; a failed prefetch, or a page without the
            // markers, leaves the param out.

            int pos = 0;

            if (htmlData == null || htmlData.indexOf(startMarker) < 0)
                continue;

            pos = htmlData.indexOf(startMarker) + startMarker.length();

            String remaining = htmlData.substring(pos);

            pos = remaining.indexOf(endMarker);

            if (pos < 0)
                continue;

            String value = remaining.substring(0, pos);

            this._prefetchedParams.put(name, value);

        }

        // Get cookies

        this._prefetchedCookies = status.getCookies();

        this._doAuthenticationRequest();

    }

    /**
     * Credentials are read again because they may have been cleared since the attempt began; if
     * they are gone, the phase returns to idle. Saved fields are decoded into a map, prefetched
     * values overwrite fields with the same name, and the result is POSTed form-encoded with the
     * prefetch cookies. AQuery delivers the reply to _authRequestComplete by name.
     */
    public void _doAuthenticationRequest() {

        // Load saved credentials

        String savedCredentials = this._getSavedCredentialsForDomain(this._curRequestDomain);

        if(savedCredentials == null) {
            MdiUtils.log("No credentials are saved, skipping auth.");

            this._phase = "idle";
            return;
        }

        // If it's not already, mark us 'logging in'

        this._phase = "authenticating";

        // Convert credentials - they're always key=value so
        // it's easy to spit them into dictionary.

        Map<String, String> params = new HashMap<String, String>();

        // Shallow copy

        params = (HashMap<String, String>) this._formDataStringToParams(savedCredentials).clone();

        // Inject prefetched params

        if (this._prefetchedParams != null) {

            for (Map.Entry<String, String> entry : this._prefetchedParams.entrySet())
                params.put(entry.getKey(), entry.getValue());

        }

        AjaxCallback<String> cb = new AjaxCallback<String>();
        cb.url(this._curRequestUri).type(String.class).weakHandler(this, "_authRequestComplete");

        cb.redirect(true);
        cb.refresh(true);

        cb.header("User-Agent", this._webView.getSettings().getUserAgentString());
        cb.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        cb.header("Accept-Encoding", "gzip, deflate");
        cb.header("Accept-Language", "en-US,en;q=0.5");
        cb.header("Connection", "keep-alive");

        if (this._prefetchedCookies != null) { //send back cookies from last request

            for (Cookie c : this._prefetchedCookies )
                cb.cookie(c.getName(), c.getValue());

        }

        cb.method(AQuery.METHOD_POST);
        cb.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        cb.params(params);

        BasicHandle reqAuth = this.getBasicAuthHandleForUrl(this._curRequestUri);

        if (reqAuth != null)
            this._aq.auth(reqAuth);

        this._aq.ajax(cb);

    }

    /**
     * Resets the phase and the current request whatever the HTTP outcome, copies the response
     * cookies, and passes the final URL after redirects to the delegate.
     */
    public  void _authRequestComplete(String url, String htmlData, AjaxStatus status) {

        MdiUtils.log(this, "authRequestComplete");

        if (htmlData != null)
            MdiUtils.log(this, htmlData);

        // Mark we're done with auth

        this._phase = "idle";
        this._curRequestDomain = null;
        this._curRequestUri = "";

        // Copy any new cookies into cookie store

        this._syncCookies(url, status.getCookies());

        // Done

        this._delegate.mdiAutoAuthDidFinishAuthRequest(this, status.getRedirect());

    }

    /**
     * Writes each cookie as name=value; domain=d into the platform CookieManager under the request
     * URL and syncs after each one. createInstance must come before CookieSyncManager.getInstance,
     * which throws otherwise.
     */
    private void _syncCookies(String url, List<Cookie> cookies) {

        if (cookies.isEmpty())
            return;

        CookieSyncManager.createInstance(this._aq.getContext());
        CookieManager manager = CookieManager.getInstance();

        for (Cookie cookie : cookies) {

            String cookieString = cookie.getName() +
                    "=" +
                    cookie.getValue() +
                    "; domain=" +
                    cookie.getDomain();

            manager.setCookie(url, cookieString);
            CookieSyncManager.getInstance().sync();

        }

    }

    public void clearCredentialsForRealm(String realmName) {

        String sharedPrefsBucketName = this._createSharedPrefsBucketName(realmName);

        this._sharedPrefs.edit().remove(sharedPrefsBucketName).commit();

    }

    /**
     * Clears by realm for every domain, basicauth ones included. Domains that share a realm share
     * one stored entry.
     */
    public void clearAllCredentials() {

        for (int i=0;i<this._domains.size();i++) {

            this.clearCredentialsForRealm(this._domains.get(i).text("realm"));

        }

    }

    // Used for testing direct load of a url

    private void _testRequest(String url, String savedCredentials) {

        AsyncHttpClient httpClient = new AsyncHttpClient();

        PersistentCookieStore cookieStore = new PersistentCookieStore(this._webView.getContext());

        httpClient.setCookieStore(cookieStore);

        HashMap<String, String> params = this._formDataStringToParams(savedCredentials);

        httpClient.post(url, new RequestParams(params), new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {}

            @Override
            public void onSuccess(String data) {
                System.out.println(data);
            }

            @Override
            public void onFailure(Throwable t, String error) {
                System.out.println(t);
            }

            @Override
            public void onFinish() {}

        });

    }

    /**
     * Splits the same way as _formDataStringToParams, but keeps the pairs in order and does not
     * URL-decode them.
     */
    private List<NameValuePair> _formatParamsForPost(String savedCredentials) {

        List<NameValuePair> formatted = new ArrayList <NameValuePair>();

        String[] kv = savedCredentials.split("\\&");

        for(int i = 0; i < kv.length; i++){

            String pair = kv[i];

            if (pair.equals("")) //one of the 'split' results will be empty if string begins with '&'.
                continue;

            String[] keyVal = pair.split("=");

            String key = keyVal[0];

            if (key.equals(""))
                continue;

            String val = "";

            if(keyVal.length == 2)
                val = keyVal[1];

            formatted.add(new BasicNameValuePair(key, val));

        }

        return formatted;

    }

    /**
     * Returns null when nothing has been saved for the domain's realm, which the callers treat as
     * no auto-login.
     */
    private String _getSavedCredentialsForDomain(XmlDom domain) {

        String sharedPrefsBucketName = this._createSharedPrefsBucketName(domain.text("realm"));

        return this._sharedPrefs.getString(sharedPrefsBucketName, null);

    }

    /**
     * Splits on & and then on =, URL-decodes both sides, and skips empty pieces and empty keys. A
     * key with no = gets an empty value, and a repeated key keeps its last value. For example,
     * &user=a%40b&remember gives user=a@b and an empty remember.
     */
    private HashMap<String, String> _formDataStringToParams(String savedCredentials) {

        HashMap<String, String> formattedParamsList = new HashMap<String, String>();

        String[] formattedStringList = savedCredentials.split("\\&");

        for(int i = 0; i < formattedStringList.length; i++){

            String pair = formattedStringList[i];

            //one of the 'split' results will be empty if string begins with '&'.

            if (pair.equals(""))
                continue;

            String[] keyVal = pair.split("=");

            if (keyVal.length==0)
                continue;

            String key = URLDecoder.decode(keyVal[0]);

            if (key.equals(""))
                continue;

            String val = "";

            if(keyVal.length == 2)
                val = URLDecoder.decode(keyVal[1]);

            formattedParamsList.put(key, val);

        }

        return formattedParamsList;

    }

    /**
     * Returns credentials for the first basicauth domain whose loginBaseUri is a case-insensitive
     * substring of the URL, or null. Both the prefetch and the POST use it.
     */
    public BasicHandle getBasicAuthHandleForUrl(String url) {

        // Set auth from xml data

        for (XmlDom domain : this._domains) {

            if (!domain.attr("type").toLowerCase().contains("basicauth"))
                continue;

            if (domain.text("loginBaseUri") == null)
                continue;

            if (!url.toLowerCase().contains(domain.text("loginBaseUri").toLowerCase()))
                continue;

            String user = domain.text("userName");
            String pass = domain.text("password");

            return new BasicHandle(user, pass);

        }

        return null;

    }

}
