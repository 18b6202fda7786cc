/*
 * Stand-in for the Flutter engine (not served anywhere reachable): the listener a plug-in adds for activity results.
 */
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
