/*
 * Stand-in for the Flutter engine (not served anywhere reachable): makes the platform views of one view type.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {

    /** The codec names how Dart's creation arguments are encoded; this stand-in decodes none. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
