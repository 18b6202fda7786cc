/*
 * Stand-in for the Flutter engine (not served anywhere reachable): an Android view shown inside the Flutter screen.
 */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {

    View getView();

    void dispose();
}
