package app.barcode;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

import kotlin.jvm.internal.Intrinsics;

/** BarcodeReaderPlugin */
public final class BarcodeReaderPlugin implements FlutterPlugin, ActivityAware {
    /**
     * Set on engine attach and cleared on engine detach. onAttachedToActivity needs it to be
     * non-null, so the engine must attach before any activity does.
     */
    private FlutterPluginBinding pluginBinding;
    private BarcodeScanViewFactory viewFactory;

    // --- FlutterPlugin overrides ------------------------------------------

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        this.pluginBinding = flutterPluginBinding;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.pluginBinding = null;
    }

    // --- ActivityAware overrides ------------------------------------------
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");

        Activity activity = binding.getActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "getActivity(...)");

        // checkNotNull throws a NullPointerException if an activity attaches while no engine
        // binding is held.
        FlutterPluginBinding flutterPluginBinding = this.pluginBinding;
        Intrinsics.checkNotNull(flutterPluginBinding);
        BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(messenger, "getBinaryMessenger(...)");

        ActivityResultAdapter activityResultListener = new ActivityResultAdapter(binding);

        TextureRegistry textureRegistry = flutterPluginBinding.getTextureRegistry();
        Intrinsics.checkNotNullExpressionValue(textureRegistry, "getTextureRegistry(...)");

        // Flutter keeps the first factory registered under a view type and refuses another, so a
        // reattach, such as the one after a configuration change, hands its activity to that one.
        if (this.viewFactory != null) {
            this.viewFactory.setActivity(activity);
            return;
        }
        this.viewFactory = new BarcodeScanViewFactory(activity, messenger, activityResultListener, textureRegistry);

        // The Dart side creates the platform view by this view type string, so the two strings
        // must match exactly.
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("plugins.flutter.io/sg_barcodereader", this.viewFactory);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled like a full detach, and the matching reattach hands the
        // new activity to the factory.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // The registered factory stays, but lets go of the activity.
        if (this.viewFactory != null) {
            this.viewFactory.setActivity(null);
        }
    }
}
