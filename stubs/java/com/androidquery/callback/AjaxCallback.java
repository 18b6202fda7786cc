/*
 * Replacement for AQuery's AjaxCallback: one HTTP request through the JDK's HttpURLConnection, run
 * on a background thread, whose result is handed to callback() (or the weak handler's method) on
 * the main thread.
 */
package com.androidquery.callback;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.util.AQUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public class AjaxCallback<T> {

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();
    private static final int MAX_REDIRECTS = 10;

    private String url;
    private Class<T> type;
    private int method = AQuery.METHOD_GET;
    private Map<String, ?> params;
    private boolean redirect = true;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();
    private Object handler;
    private String handlerMethod;
    private BasicHandle auth;
    private byte[] body;            // the last answer's body

    public AjaxCallback<T> url(String url) {
        this.url = url;
        return this;
    }

    public AjaxCallback<T> type(Class<T> type) {
        this.type = type;
        return this;
    }

    public AjaxCallback<T> method(int method) {
        this.method = method;
        return this;
    }

    public AjaxCallback<T> params(Map<String, ?> params) {
        this.params = params;
        return this;
    }

    public AjaxCallback<T> header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public AjaxCallback<T> cookie(String name, String value) {
        cookies.put(name, value);
        return this;
    }

    /** Whether redirects are followed; true by default. */
    public AjaxCallback<T> redirect(boolean follow) {
        redirect = follow;
        return this;
    }

    /** Asks for a fresh answer; this replacement keeps no cache, so every answer is fresh. */
    public AjaxCallback<T> refresh(boolean refresh) {
        return this;
    }

    /** The result goes to the public method of that name, taking (String, T, AjaxStatus). */
    public AjaxCallback<T> weakHandler(Object handler, String callback) {
        this.handler = handler;
        this.handlerMethod = callback;
        return this;
    }

    public void auth(BasicHandle auth) {
        this.auth = auth;
    }

    /** Receives the result: the answer as the type (null on failure) and its status. */
    public void callback(String url, T object, AjaxStatus status) {
        if (handler == null)
            return;
        try {
            for (Method m : handler.getClass().getMethods()) {
                if (m.getName().equals(handlerMethod) && m.getParameterTypes().length == 3) {
                    m.invoke(handler, url, object, status);
                    return;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void async() {
        final Handler main = new Handler(Looper.getMainLooper());
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                final AjaxStatus status = execute();
                final T result = status.getCode() / 100 == 2 ? convert() : null;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback(url, result, status);
                    }
                });
            }
        });
    }

    private AjaxStatus execute() {
        List<Cookie> received = new ArrayList<Cookie>();
        String target = url;
        String verb = (method == AQuery.METHOD_POST || params != null) ? "POST" : "GET";
        byte[] form = params == null ? null : formEncode(params);
        if (AQUtility.isDebug())
            Log.d("AQuery", verb + " " + url + (params == null ? "" : " " + params));
        try {
            for (int hop = 0; ; hop++) {
                URL address = new URL(target);
                HttpURLConnection c = (HttpURLConnection) address.openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod(verb);
                for (Map.Entry<String, String> h : headers.entrySet())
                    c.setRequestProperty(h.getKey(), h.getValue());
                if (auth != null)
                    auth.applyToken(c);
                String cookieHeader = cookieHeader(received);
                if (!cookieHeader.isEmpty())
                    c.setRequestProperty("Cookie", cookieHeader);
                if (form != null) {
                    if (!headers.containsKey("Content-Type"))
                        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(form);
                    }
                }
                int code = c.getResponseCode();
                for (Map.Entry<String, List<String>> field : c.getHeaderFields().entrySet()) {
                    if (!"Set-Cookie".equalsIgnoreCase(field.getKey()))
                        continue;
                    for (String header : field.getValue()) {
                        for (HttpCookie hc : HttpCookie.parse(header)) {
                            BasicClientCookie cookie = new BasicClientCookie(hc.getName(), hc.getValue());
                            cookie.setDomain(hc.getDomain() != null ? hc.getDomain() : address.getHost());
                            cookie.setPath(hc.getPath() != null ? hc.getPath() : "/");
                            received.add(cookie);
                        }
                    }
                }
                String location = c.getHeaderField("Location");
                if (redirect && code / 100 == 3 && location != null && hop < MAX_REDIRECTS) {
                    target = new URL(address, location).toString();
                    verb = "GET";
                    form = null;
                    c.disconnect();
                    continue;
                }
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in != null && "gzip".equalsIgnoreCase(c.getContentEncoding()))
                    in = new GZIPInputStream(in);
                try (InputStream input = in) {
                    body = input == null ? new byte[0] : input.readAllBytes();
                }
                String error = code / 100 == 2 ? null : new String(body, StandardCharsets.UTF_8);
                return new AjaxStatus(code, c.getResponseMessage(), target, received, error);
            }
        } catch (IOException e) {
            Log.w("AQuery", "request failed: " + url, e);
            return new AjaxStatus(-101, e.toString(), target, received, null);
        }
    }

    /**
     * Only byte[] and JSONObject are converted in this stub, and any other type gets the body as a
     * String, unlike AQuery, which also builds types such as XmlDom and Bitmap.
     */
    @SuppressWarnings("unchecked")
    private T convert() {
        if (type == byte[].class)
            return (T) body;
        String text = new String(body, StandardCharsets.UTF_8);
        if (type == JSONObject.class) {
            try {
                return (T) new JSONObject(text);
            } catch (JSONException e) {
                return null;
            }
        }
        return (T) text;
    }

    private String cookieHeader(List<Cookie> received) {
        Map<String, String> all = new LinkedHashMap<String, String>(cookies);
        for (Cookie c : received)
            all.put(c.getName(), c.getValue());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet())
            sb.append(sb.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
        return sb.toString();
    }

    private static byte[] formEncode(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
              .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
