/*
 * Wraps an ActivityPluginBinding as a one-argument Kotlin function that registers activity result
 * listeners on it. Invoking it casts the argument to an ActivityResultListener, adds it to the
 * binding held as the receiver, and returns Unit.
 */
package app.barcode;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReference;

import kotlin.jvm.internal.Intrinsics;

// Function reference to ActivityPluginBinding.addActivityResultListener
final class ActivityResultAdapter extends FunctionReference implements Function1 {
    ActivityResultAdapter(Object receiver) {
        // The arity 1, the method name and the JVM signature describe the referenced method, and
        // the binding becomes the stored receiver.
        super(1, receiver, ActivityPluginBinding.class, "addActivityResultListener", "addActivityResultListener(Lio/flutter/plugin/common/PluginRegistry$ActivityResultListener;)V", 0);
    }

    @Override
    public Object invoke(Object listener) {
        this.forwardActivityResult((PluginRegistry.ActivityResultListener)listener);
        return Unit.INSTANCE;
    }

    public final void forwardActivityResult(PluginRegistry.ActivityResultListener listener) {
        Intrinsics.checkNotNullParameter(listener, "p0");
        ((ActivityPluginBinding)this.receiver).addActivityResultListener(listener);
    }
}
