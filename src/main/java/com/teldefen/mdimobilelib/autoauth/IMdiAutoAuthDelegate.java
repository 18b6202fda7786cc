package com.teldefen.mdimobilelib.autoauth;

import org.apache.cordova.AuthenticationToken;

/**
 * The web shell that MdiAutoAuth signs in through.
 */
public interface IMdiAutoAuthDelegate {

    boolean mdiAutoAuthIsUserLoggedIn();

    /** The credentials for HTTP auth requests from that host and realm. */
    void setAuthenticationToken(AuthenticationToken token, String host, String realm);

    void mdiAutoAuthDidStartAuthRequest(MdiAutoAuth autoAuth);

    /** The login request is done; redirect is the address that answered it last. */
    void mdiAutoAuthDidFinishAuthRequest(MdiAutoAuth autoAuth, String redirect);
}
