/*
 * Replacement for AQuery's AQuery (the served versions lack BasicHandle and AjaxCallback.redirect):
 * starts AjaxCallback requests, with the basic auth set by auth() for the next request.
 */
package com.androidquery;

import android.content.Context;

import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;

import java.util.Map;

public class AQuery {

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    private final Context context;
    private BasicHandle auth;

    public AQuery(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public AQuery auth(BasicHandle handle) {
        auth = handle;
        return this;
    }

    public <T> AQuery ajax(AjaxCallback<T> callback) {
        callback.auth(auth);
        auth = null;
        callback.async();
        return this;
    }

    /** Posts the params as a form and hands the answer, as the type, to the callback. */
    public <T> AQuery ajax(String url, Map<String, ?> params, Class<T> type, AjaxCallback<T> callback) {
        callback.url(url).type(type).params(params).method(METHOD_POST);
        return ajax(callback);
    }
}
