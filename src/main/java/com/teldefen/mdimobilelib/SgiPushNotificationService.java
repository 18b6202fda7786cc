/*
 * Registers this device's push token with a remote push service by POSTing the device id, the
 * token and a fixed device type through AQuery, then reports the result to the delegate. Calls
 * must come in this order: the constructor, then configure, which either reads the base URI and
 * register verb or disables the instance, then setAuthCredentials if needed, then registerDevice.
 * For each request the delegate supplies the device id, user agent and cookies, and the
 * asynchronous callback tells it of success or failure.
 */
package com.teldefen.mdimobilelib;

import android.app.Activity;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SgiPushNotificationService {

    static String kBaseUri = "http://push.example/mobile/";
    static String kKeychainLookupName = "SgiPushNotificationService1";  // just set this to anything string

    private ISgiPushNotificationServiceDelegate _delegate;
    private BasicHandle _basicAuthHandle;
    private AQuery _aq;
    private Activity _activity;
    private String _deviceGuid;
    private String _baseUri;
    private String _registerVerb;
    /**
     * Set only by configure when the map is null or empty, and nothing clears it, so
     * registerDevice and setAuthCredentials do nothing for the life of the instance.
     */
    private boolean _disabled;
    /**
     * Stored before the request goes out, so getPushToken returns it while registration is pending
     * or after it fails. The callback reads this field when the response arrives, so it reports
     * whichever token was stored last.
     */
    private String _lastFcmDeviceId;
    private AjaxCallback<JSONObject> _registerDeviceCallback;
    private SecurePreferences _sharedPrefs;

    // Setup SgiPush notification service

    public SgiPushNotificationService(Activity act, ISgiPushNotificationServiceDelegate handler) {

        this._delegate = handler;
        this._activity = act;
        this._aq = new AQuery(act);

        _sharedPrefs = new SecurePreferences(_activity.getBaseContext());
    }

    /**
     * A missing key leaves the base URI or register verb null. The device id is taken from the
     * delegate once here and reused for every registration.
     */
    public void configure(HashMap<String, String> params) {

        MdiUtils.log(this, "configure");

        if (params == null || params.isEmpty()) {
            this._disabled = true;
            return;
        }

        this._baseUri = params.get("baseUri");
        this._registerVerb = params.get("registerVerb");

        AQUtility.setDebug(true);

        // Get device unique id

        this._deviceGuid = this._delegate.getDeviceUdid(this);

    }

    public void registerDevice(String fcmDeviceId) {

        MdiUtils.log(this, "_registerDevice");

        if (this._disabled)
            return;

        this._lastFcmDeviceId = fcmDeviceId;

        // The two parts are joined with no separator added, so a base URI ending in mobile/ and a
        // verb of Register give .../mobile/Register.
        String urlStr = this._baseUri + this._registerVerb;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceId", this._deviceGuid);
        params.put("PushToken", this._lastFcmDeviceId);
        params.put("DeviceType", "1");

        // Inside the anonymous callback, this refers to the callback itself, so the service is
        // captured here to be passed to the delegate.
        final SgiPushNotificationService me = this;

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                if (json == null)
                    MdiUtils.log(this, "SgiPushNotificationService.registerDevice: received blank JSON, treating as fail.");

                // Starts empty, so a null response or a missing Status key ends in the failure
                // branch below.
                String returnStatus = "";

                if (json != null) {

                    try {

                        returnStatus = json.getString("Status");

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                }

                MdiUtils.log(this, "SgiPushNotificationService.registerDeviceWithBlock.registerDevice: JSON received - Status is " + returnStatus);

                // Success means a Status equal to Ok in any letter case. Failure always passes
                // code 0 and the raw status, which is empty when none was read.
                if (returnStatus.equalsIgnoreCase("Ok")) {
                    Log.d("debug", "SgiPush registerDeviceSucceeded "+_lastFcmDeviceId);
                    me._delegate.registerDeviceSucceeded(me, _lastFcmDeviceId);
                }
                else {
                    Log.d("debug", "SgiPush registerDeviceFailed ");
                    me._delegate.registerDeviceFailed(me, 0, returnStatus);
                }

            }

        };

        // Set user agent

        String userAgent = this._delegate.getUserAgentString(this);

        cb.header("User-Agent", userAgent);

        MdiUtils.log(this, "Setting user agent: " + userAgent);

        // Copy auth cookies

        this._copyCookies(cb);

        // Send request

        MdiUtils.log(this, "Registering app with SGI Push Service at: " + urlStr + " with params: " + params);

        if (this._basicAuthHandle != null)
            this._aq.auth(this._basicAuthHandle);

        this._aq.ajax(urlStr, params, JSONObject.class, cb);

    }

    /**
     * Adds a Cookie header only when the delegate returns a non-empty string; otherwise the
     * request is sent without cookies.
     */
    private void _copyCookies(AjaxCallback<JSONObject> cb) {

        String cookieString = this._delegate.getCookies(this);

        if (cookieString != null && !cookieString.isEmpty() ) {

            MdiUtils.log(this, "Copied cookies from webview to our request");

            cb.header("Cookie", cookieString);

        }

    }

    public String getPushToken() {

        return (this._lastFcmDeviceId != null)
                ? this._lastFcmDeviceId
                : "";

    }

    /**
     * Takes the first domain whose type contains basicauth in any case, that has a loginBaseUri,
     * and whose loginBaseUri appears case-insensitively inside the configured base URI. Any later
     * match is ignored, and with no match an earlier handle is kept. configure must have set the
     * base URI first.
     */
    public void setAuthCredentials(List<XmlDom> domains) {

        if (this._disabled)
            return;

        // Set auth from xml data

        for (XmlDom domain : domains) {

            if (!domain.attr("type").toLowerCase().contains("basicauth"))
                continue;

            if (domain.text("loginBaseUri") == null)
                continue;

            if (!this._baseUri.toLowerCase().contains(domain.text("loginBaseUri").toLowerCase()))
                continue;

            String user = domain.text("userName");
            String pass = domain.text("password");

            this._basicAuthHandle = new BasicHandle(user, pass);

            break;

        }

    }

}
