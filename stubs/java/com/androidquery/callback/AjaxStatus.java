/*
 * Replacement for AQuery's AjaxStatus: what a request ended with.
 */
package com.androidquery.callback;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class AjaxStatus {

    private final int code;
    private final String message;
    private final String redirect;
    private final List<Cookie> cookies;
    private final String error;

    AjaxStatus(int code, String message, String redirect, List<Cookie> cookies, String error) {
        this.code = code;
        this.message = message;
        this.redirect = redirect;
        this.cookies = cookies;
        this.error = error;
    }

    /** The HTTP status, or -101 when no answer came. */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The address that answered last, after any redirects. */
    public String getRedirect() {
        return redirect;
    }

    /** The cookies that every answer of the request set. */
    public List<Cookie> getCookies() {
        return cookies;
    }

    /** The body of an answer that was not a success. */
    public String getError() {
        return error;
    }
}
