/*
 * Replacement for AQuery's AQUtility: only the debug switch, which makes AjaxCallback log its requests.
 */
package com.androidquery.util;

public class AQUtility {

    private static boolean debug;

    public static void setDebug(boolean debug) {
        AQUtility.debug = debug;
    }

    public static boolean isDebug() {
        return debug;
    }
}
