/*
 * Stand-in for Cordova's CallbackContext: the type only, as this project holds it and calls nothing on it.
 */
package org.apache.cordova;

public class CallbackContext {
}
