/*
 * Lets SgiPushNotificationService fetch the user agent, device id, extra parameters and cookies it
 * needs for a registration, and then report success with the registration id or failure with a
 * code and description. Every method takes the calling service, so one delegate can tell several
 * services apart.
 */
package com.teldefen.mdimobilelib;

import java.util.HashMap;

/**
 * Gives SgiPushNotificationService the device's details and receives the registration's outcome.
 */
public interface ISgiPushNotificationServiceDelegate {

    String getUserAgentString(SgiPushNotificationService service);

    String getDeviceUdid(SgiPushNotificationService service);

    HashMap<String, String> getExtraParams(SgiPushNotificationService service);

    String getCookies(SgiPushNotificationService service);

    void registerDeviceSucceeded(SgiPushNotificationService service, String regId);

    void registerDeviceFailed(SgiPushNotificationService service, int errorCode, String description);
}
