/*
 * Runs the barcode plug-in end to end under Robolectric, with Engine standing in for the Flutter
 * engine as messenger, view registry and activity binding, so that whatever the plug-in registers
 * lands in Engine's public maps and lists. The run test attaches the plug-in and shows a scanner
 * with showScanner. It then feeds the view's camera frames built by frame and reads what reached
 * Dart from receivedByDart. Dart's calls enter through callFromDart, which needs the channel's
 * handler to exist already, so a view must be shown before its channel is used. The test ends by
 * destroying the surface and reattaching the plug-in to a new activity.
 */
package app.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Example: the barcode plug-in in a Flutter app, with this class doing the engine's part and
 * Robolectric as the Android host. Run: mvn -q test -Dtest=BarcodeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeExample {

    /**
     * The factory is looked up under this name, and each view's channel is this name plus "_" and
     * the view id, as the run test builds for view 1.
     */
    public static final String VIEW_TYPE = "plugins.flutter.io/sg_barcodereader";

    /** The engine's part: channels, Dart's side of them, the view registry and the activity binding. */
    public static class Engine implements BinaryMessenger, PlatformViewRegistry, ActivityPluginBinding {

        /**
         * Not final, because the run test swaps in a new activity before reattaching and
         * getActivity must then return the new one.
         */
        public Activity activity;
        /**
         * Maps channel name to handler; a later handler for the same channel replaces the earlier
         * one, and callFromDart throws NullPointerException for a channel that has none.
         */
        public final Map<String, BinaryMessageHandler> handlers = new HashMap<String, BinaryMessageHandler>();
        public final Map<String, PlatformViewFactory> factories = new HashMap<String, PlatformViewFactory>();
        /**
         * Every method call the platform sent, decoded, in order of arrival; the test prints it
         * after each frame to count the onScan calls.
         */
        public final List<MethodCall> receivedByDart = new ArrayList<MethodCall>();
        public final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<PluginRegistry.ActivityResultListener>();
        /**
         * Counts every registerViewFactory call, refused ones included, so after a configuration
         * change it shows whether the plug-in registered again.
         */
        public int registrations;

        public Engine(Activity activity) {
            this.activity = activity;
        }

        /**
         * The same Engine serves as both the messenger and the view registry of the binding; the
         * texture registry is an anonymous one that overrides nothing.
         */
        public FlutterPlugin.FlutterPluginBinding binding() {
            return new FlutterPlugin.FlutterPluginBinding(this, new TextureRegistry() {
            }, this);
        }

        /** What the platform sends goes to Dart, which takes method calls and answers nothing. */
        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            // The message must hold an encoded method call or decodeMethodCall throws; the
            // callback is never invoked, so a sender awaiting a reply gets none.
            receivedByDart.add(StandardMethodCodec.INSTANCE.decodeMethodCall(message));
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            handlers.put(channel, handler);
        }

        /** As Flutter's registry does, keeps the first factory of a view type and refuses another. */
        @Override
        public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
            registrations++;
            // putIfAbsent returns the factory already stored under the type, so a second
            // registration returns false and the first factory stays.
            return factories.putIfAbsent(viewTypeId, factory) == null;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            resultListeners.add(listener);
        }

        /** Dart calls a method on the channel; the reply, or "notImplemented" when there is none. */
        public Object callFromDart(String channel, String method) {
            // A one-element array lets the lambda store the reply; this only works if the handler
            // replies before onMessage returns, otherwise the method returns null.
            Object[] answer = new Object[1];
            // A null reply buffer is how a handler signals an unknown method; any other reply goes
            // through decodeEnvelope, which gives the success result or throws for an error
            // envelope.
            handlers.get(channel).onMessage(StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, null)),
                    reply -> answer[0] = reply == null ? "notImplemented" : StandardMethodCodec.INSTANCE.decodeEnvelope(reply));
            return answer[0];
        }
    }

    /** An NV21 frame of the size whose luminance shows the text as a QR code (or nothing, for null). */
    public static byte[] frame(String text, int width, int height) throws WriterException {
        // NV21 is a full-size Y plane followed by interleaved chroma at a quarter of the size, so
        // width*height*3/2 bytes; for 640x480 that is 307200 + 153600 = 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Every byte starts at 0xFF, which makes the luma plane white.
        Arrays.fill(nv21, (byte) 0xFF);
        // The chroma bytes are then set to 0x80, the neutral value, so the picture stays grey.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        if (text != null) {
            // The code is drawn as a square of height/2 pixels at offset (width/4, height/4): for
            // 640x480 that is 240 pixels at x 160..399 and y 120..359. Dark modules get luma 0,
            // and width/4 + height/2 must not exceed width or rows would wrap.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
            for (int y = 0; y < code.getHeight(); y++)
                for (int x = 0; x < code.getWidth(); x++)
                    if (code.get(x, y))
                        nv21[(y + height / 4) * width + x + width / 4] = 0;
        }
        return nv21;
    }

    /** A back camera, and the scanner view laid out and its surface made, as the engine shows it. */
    public static PlatformView showScanner(Engine engine, int viewId) {
        // Robolectric's camera shadow reports no camera until one is added, so id 0 is registered
        // as back-facing before the view starts its preview.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Creating the view through the registered factory takes the same path the engine would;
        // args are null because the factory's create does not read them.
        PlatformView view = engine.factories.get(VIEW_TYPE).create(engine.activity, viewId, null);
        SurfaceView surface = (SurfaceView) view.getView();
        // The layout size matches the size passed to surfaceChanged below.
        surface.layout(0, 0, 480, 640);
        SurfaceHolder holder = surface.getHolder();
        // The fake holder makes no real surface, so each registered callback is driven by hand,
        // with surfaceChanged before surfaceCreated.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, 0, 480, 640);
            callback.surfaceCreated(holder);
        }
        return view;
    }

    /** The camera that the view's CameraPreview holds. */
    public static Camera camera(PlatformView view) throws ReflectiveOperationException {
        // The private field is found by name through reflection, so renaming cameraPreview in the
        // view class makes this throw NoSuchFieldException.
        Field preview = view.getClass().getDeclaredField("cameraPreview");
        preview.setAccessible(true);
        return CameraPreview.getCamera((CameraPreview) preview.get(view));
    }

    @Test
    public void run() throws Exception {
        // A fully created activity, which the engine hands to the plug-in as its current activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Engine engine = new Engine(activity);
        BarcodeReaderPlugin plugin = new BarcodeReaderPlugin();
        // Engine attachment comes before activity attachment, in the order Flutter uses; the
        // factory's views build their SurfaceView on the activity.
        plugin.onAttachedToEngine(engine.binding());
        plugin.onAttachedToActivity(engine);
        System.out.println("registered view factories: " + engine.factories.keySet());

        PlatformView view = showScanner(engine, 1);
        SurfaceView surface = (SurfaceView) view.getView();
        Camera camera = camera(view);
        // Frames must match this preview size, because decode builds its luminance source from the
        // camera's preview size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        System.out.println("camera " + ShadowCamera.getLastOpenedCameraId() + " opened, preview " + size.width + "x" + size.height
                + ", previewing: " + shadowOf(camera).isPreviewing());

        // The same QR frame is built once at the preview size and then handed over five times.
        byte[] qr = frame("CT ticket 12345", size.width, size.height);
        for (int i = 1; i <= 5; i++) {
            // Each call passes the frame to the preview callback, and the line printed after it
            // shows how many onScan calls Dart holds so far.
            shadowOf(camera).invokePreviewCallback(qr);
            System.out.println("frame " + i + " with a QR code: Dart has " + describe(engine.receivedByDart));
        }
        // Blank white frames hold no code, so these five are expected to leave receivedByDart
        // unchanged.
        for (int i = 1; i <= 5; i++)
            shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
        System.out.println("5 frames without a code: Dart has " + describe(engine.receivedByDart));

        // The channel of view 1; callFromDart throws NullPointerException if no handler was
        // registered under this name.
        String channel = VIEW_TYPE + "_1";
        engine.callFromDart(channel, "turnFlashOn");
        System.out.println("turnFlashOn: flash mode " + camera.getParameters().getFlashMode());
        engine.callFromDart(channel, "turnFlashOff");
        System.out.println("turnFlashOff: flash mode " + camera.getParameters().getFlashMode());

        // Destroying the surface, like creating it, goes through the fake holder's callbacks by
        // hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(surface.getHolder());
        System.out.println("surface destroyed: camera released " + shadowOf(camera).isReleased());

        // A configuration change is simulated: detach, swap the engine's activity, reattach.
        // registrations then shows whether the factory was registered again, and the second
        // scanner's context shows which activity new views are built on.
        plugin.onDetachedFromActivityForConfigChanges();
        engine.activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(engine);
        System.out.println("after a configuration change the factory was registered " + engine.registrations
                + " times, and a new scanner shows in the new activity: " + (showScanner(engine, 2).getView().getContext() == engine.activity));
    }

    /**
     * Builds "[method arguments, ...]", adding the separator only once the builder holds more than
     * the opening bracket.
     */
    private static String describe(List<MethodCall> calls) {
        StringBuilder sb = new StringBuilder("[");
        for (MethodCall call : calls)
            sb.append(sb.length() > 1 ? ", " : "").append(call.method).append(' ').append(call.arguments);
        return sb.append(']').toString();
    }
}
