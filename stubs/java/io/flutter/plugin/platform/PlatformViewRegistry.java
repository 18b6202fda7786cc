/*
 * Stand-in for the Flutter engine (not served anywhere reachable): where plug-ins register their platform view factories.
 */
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {

    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
