/*
 * Looks up, through an HTTP gateway, the address of the config the shell should load, and keeps
 * any device registration id that the answer carries. configure supplies the parameter map.
 * getNativeShellConfigUri checks that map, builds a GET address from baseUri and the app, lottery,
 * device and shared-key values, and sends it through AQuery, answering the delegate from the
 * callback. A successful answer's deviceRegId goes into SecurePreferences under saveBucketName,
 * where getDeviceInfo reads it back.
 */
package com.teldefen.mdimobilelib;

import android.app.Activity;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the SGI web gateway which config this app and device are to use. The gateway also gives
 * the device a registration id, kept encrypted under the static config's saveBucketName.
 */
public class SgiMobileGatewayService {

    private final ISgiMobileGatewayServiceDelegate _delegate;
    private final AQuery _aq;
    private final SecurePreferences _prefs;
    /**
     * Starts empty so that a lookup before configure fails with code 0 instead of meeting a null
     * map.
     */
    private HashMap<String, String> _params = new HashMap<String, String>();

    public SgiMobileGatewayService(Activity activity, ISgiMobileGatewayServiceDelegate delegate) {
        _delegate = delegate;
        _aq = new AQuery(activity);
        _prefs = new SecurePreferences(activity.getBaseContext());
    }

    /** The static config's sgiWebGateway values; an empty map means there is no gateway. */
    public void configure(HashMap<String, String> params) {
        // The map is held, not copied, so the caller's later changes, such as a new appId, apply
        // to the next lookup without another configure.
        _params = params;
    }

    /** Answers through the delegate: the gateway's config address, or why there is none. */
    public void getNativeShellConfigUri() {
        // Both early failures reach the delegate synchronously with code 0, before any request is
        // sent.
        if (_params.get("baseUri") == null) {
            _delegate.getNativeShellConfigUriFailed(0, "no SGI gateway configured");
            return;
        }
        // equalsIgnoreCase is false for a null argument, so a missing flag counts as off, while
        // "TRUE" counts as on.
        if (!"true".equalsIgnoreCase(_params.get("useConfigUriRouting"))) {
            _delegate.getNativeShellConfigUriFailed(0, "config URI routing is off");
            return;
        }
        String url = Uri.parse(_params.get("baseUri") + "nativeShellConfigUri").buildUpon()
                .appendQueryParameter("appId", _params.get("appId"))
                .appendQueryParameter("lotteryId", _params.get("lotteryId"))
                .appendQueryParameter("deviceId", String.valueOf(_delegate.getDeviceUdid()))
                .appendQueryParameter("sharedKey", _params.get("sharedKey"))
                .build().toString();
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // A null body and a body without configUri both count as failure, since optString
                // gives "" for an absent field.
                String configUri = json == null ? "" : json.optString("configUri");
                if (configUri.isEmpty()) {
                    String message = status.getMessage();
                    // When the error body is JSON with an "error" field, that text replaces the
                    // status message; a 404 body {"error":"unknown app unknown"} reports "unknown
                    // app unknown".
                    if (status.getError() != null) {
                        try {
                            message = new JSONObject(status.getError()).getString("error");
                        } catch (JSONException e) {
                            // no error text from the gateway
                        }
                    }
                    MdiUtils.log(SgiMobileGatewayService.this, "gateway lookup failed: " + status.getCode() + " " + message);
                    _delegate.getNativeShellConfigUriFailed(status.getCode(), message);
                    return;
                }
                String regId = json.optString("deviceRegId");
                // The id is saved only when one was sent and a bucket is named. commit writes
                // synchronously, so the id is stored before the delegate hears of success.
                if (!regId.isEmpty() && _params.get("saveBucketName") != null)
                    _prefs.edit().putString(_params.get("saveBucketName"), regId).commit();
                _delegate.getNativeShellConfigUriSucceeded(configUri);
            }
        };
        cb.url(url).type(JSONObject.class).header("User-Agent", _delegate.getUserAgentString(this));
        _aq.ajax(cb);
    }

    /** The gateway's "deviceRegId" for this device, when it gave one. */
    public HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> info = new HashMap<String, String>();
        String bucket = _params.get("saveBucketName");
        // With no bucket name or no stored id, the returned map is empty.
        String regId = bucket == null ? null : _prefs.getString(bucket, null);
        if (regId != null)
            info.put("deviceRegId", regId);
        return info;
    }
}
