package com.teldefen.mdimobilelib;

/**
 * Receives the SGI gateway's answers.
 */
public interface ISgiMobileGatewayServiceDelegate {

    String getUserAgentString(SgiMobileGatewayService service);

    void getNativeShellConfigUriSucceeded(String configUri);

    /** An errorCode of 0 means the message says why no gateway was asked. */
    void getNativeShellConfigUriFailed(int errorCode, String message);

    String getDeviceUdid();
}
