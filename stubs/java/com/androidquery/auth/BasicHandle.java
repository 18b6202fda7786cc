/*
 * Replacement for AQuery's BasicHandle: HTTP basic authentication for one request.
 */
package com.androidquery.auth;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicHandle {

    private final String user;
    private final String password;

    public BasicHandle(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void applyToken(HttpURLConnection connection) {
        String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", "Basic " + token);
    }
}
