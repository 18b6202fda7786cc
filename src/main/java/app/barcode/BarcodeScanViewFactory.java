/*
 * Builds one scanner view per view id: each BarcodeScanView owns a SurfaceView on the factory's
 * current activity, a CameraPreview whose frame callback runs decode, and a method channel named
 * after the id. Dart's four commands go to that preview, and any other method gets notImplemented.
 * Views read the activity when they are built, so setActivity must come before create after an
 * activity change. dispose detaches the channel handler and then releases the camera.
 */
package app.barcode;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Makes the scanner views of "plugins.flutter.io/sg_barcodereader". Each view is a SurfaceView run
 * by a CameraPreview; the frames it hands over are decoded with zxing, and what they hold goes to
 * Dart as "onScan" ({text, format}) on the channel "plugins.flutter.io/sg_barcodereader_<id>".
 * Dart's calls on that channel turn the flash on and off and start and stop the preview.
 */
public final class BarcodeScanViewFactory extends PlatformViewFactory {

    /**
     * Not final so setActivity can swap it; each view reads it once, when its fields are
     * initialised.
     */
    private Activity activity;
    private final BinaryMessenger messenger;

    public BarcodeScanViewFactory(Activity activity, BinaryMessenger messenger,
                                  Function1<? super PluginRegistry.ActivityResultListener, Unit> addActivityResultListener,
                                  TextureRegistry textureRegistry) {
        super(StandardMessageCodec.INSTANCE);
        this.activity = activity;
        this.messenger = messenger;
    }

    /** The activity that views made from now on show in; null while none is attached. */
    void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The view is built on the factory's activity rather than on the passed context, and only
        // viewId tells views apart.
        return new BarcodeScanView(viewId);
    }

    private final class BarcodeScanView implements PlatformView, MethodChannel.MethodCallHandler {

        /**
         * Field initialisers run before the constructor body, so the SurfaceView exists when the
         * constructor hands it to CameraPreview.
         */
        private final SurfaceView surfaceView = new SurfaceView(activity);
        private final MethodChannel channel;
        private final CameraPreview cameraPreview;
        /**
         * One reader per view, reset after every frame in decode.
         */
        private final MultiFormatReader reader = new MultiFormatReader();

        BarcodeScanView(int viewId) {
            // The id in the channel name keeps each view's commands and scans apart from other
            // views'.
            channel = new MethodChannel(messenger, "plugins.flutter.io/sg_barcodereader_" + viewId);
            channel.setMethodCallHandler(this);
            // The callback receives each frame with its camera; returning Unit.INSTANCE satisfies
            // Kotlin's Function2 from Java.
            cameraPreview = new CameraPreview(activity, surfaceView, new Function2<byte[], Camera, Unit>() {
                @Override
                public Unit invoke(byte[] frame, Camera camera) {
                    decode(frame, camera);
                    return Unit.INSTANCE;
                }
            });
        }

        /** Reads the NV21 frame's luminance; a frame that holds no code sends nothing. */
        private void decode(byte[] frame, Camera camera) {
            // The size comes from the camera's current preview size, so each frame must have been
            // captured at that size for its bytes to be read right.
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The crop covers the whole frame from (0,0), unmirrored; only the first width*height
            // bytes, the Y plane, are read as luminance.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, size.width, size.height,
                    0, 0, size.width, size.height, false);
            try {
                // HybridBinarizer turns the grey levels into black and white; MultiFormatReader
                // tries its formats and throws ReaderException when none matches.
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                Map<String, Object> scan = new HashMap<String, Object>();
                scan.put("text", result.getText());
                scan.put("format", result.getBarcodeFormat().name());
                // No result callback is given, so Dart's answer to onScan is not awaited.
                channel.invokeMethod("onScan", scan);
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                // Runs after success and failure alike, clearing the reader's state before the
                // next frame.
                reader.reset();
            }
        }

        @Override
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {
            // Each known command runs on the preview and then replies success(null); the default
            // replies notImplemented and returns so that no second reply is sent.
            switch (call.method) {
                case "turnFlashOn":
                    cameraPreview.turnFlashOn();
                    break;
                case "turnFlashOff":
                    cameraPreview.turnFlashOff();
                    break;
                case "startPreview":
                    cameraPreview.startPreview();
                    break;
                case "stopPreview":
                    cameraPreview.stopPreview();
                    break;
                default:
                    result.notImplemented();
                    return;
            }
            result.success(null);
        }

        @Override
        public View getView() {
            return surfaceView;
        }

        @Override
        public void dispose() {
            // The handler goes first, so that no Dart call reaches the preview after its camera is
            // released.
            channel.setMethodCallHandler(null);
            cameraPreview.releaseCamera();
        }
    }
}
