/*
 * Runs BarcodeReaderPlugin under Robolectric through the BarcodeExample harness: an engine with a
 * live activity, the plugin attached to both, and one scanner view numbered 3 with its camera. The
 * tests feed preview frames to the shadow camera and read what reached Dart, call the view's
 * channel as Dart would, and detach and reattach the activity. A custom camera shadow keeps its
 * parameters apart from the caller's copy and rejects focus modes it does not list, to check that
 * the plugin's other settings still land on such a camera.
 */
package app.barcode;

import static app.barcode.BarcodeExample.VIEW_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderPluginTest {

    private BarcodeExample.Engine engine;
    private BarcodeReaderPlugin plugin;
    private PlatformView view;
    private Camera camera;

    @Before
    public void setUp() throws Exception {
        engine = new BarcodeExample.Engine(Robolectric.buildActivity(Activity.class).setup().get());
        plugin = new BarcodeReaderPlugin();
        plugin.onAttachedToEngine(engine.binding());
        plugin.onAttachedToActivity(engine);
        // The number 3 also names the view's channel, VIEW_TYPE + "_3", which the other tests
        // call.
        view = BarcodeExample.showScanner(engine, 3);
        camera = BarcodeExample.camera(view);
    }

    @Test
    public void everyFifthFrameIsDecodedAndItsCodeSentToDart() throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] qr = BarcodeExample.frame("CT ticket 12345", size.width, size.height);
        // Four frames holding a code send nothing; the fifth is decoded and sends one onScan call
        // with the text and the format.
        for (int i = 0; i < 4; i++)
            shadowOf(camera).invokePreviewCallback(qr);
        assertTrue(engine.receivedByDart.isEmpty());
        shadowOf(camera).invokePreviewCallback(qr);
        assertEquals(1, engine.receivedByDart.size());
        assertEquals("onScan", engine.receivedByDart.get(0).method);
        assertEquals(Map.of("text", "CT ticket 12345", "format", "QR_CODE"), engine.receivedByDart.get(0).arguments);

        // Five frames without a code still send nothing, so a frame with no decode result is not
        // passed on.
        byte[] blank = BarcodeExample.frame(null, size.width, size.height);
        for (int i = 0; i < 5; i++)
            shadowOf(camera).invokePreviewCallback(blank);
        assertEquals(1, engine.receivedByDart.size());
    }

    @Test
    public void dartsCallsReachTheCameraAndDisposingReleasesIt() {
        String channel = VIEW_TYPE + "_3";
        engine.callFromDart(channel, "turnFlashOn");
        assertEquals("torch", camera.getParameters().getFlashMode());
        engine.callFromDart(channel, "turnFlashOff");
        assertEquals("off", camera.getParameters().getFlashMode());
        // A method the view does not handle answers "notImplemented".
        assertEquals("notImplemented", engine.callFromDart(channel, "zoom"));

        view.dispose();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void afterAConfigurationChangeNewScannersShowInTheNewActivity() {
        plugin.onDetachedFromActivityForConfigChanges();
        engine.activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(engine);
        // After the reattach, a new scanner's view is built in the replacement activity's context,
        // not the old one.
        assertSame(engine.activity, BarcodeExample.showScanner(engine, 4).getView().getContext());
    }

    /**
     * As a device does, this camera keeps its settings apart from the caller's copy and refuses a
     * focus mode that it does not list; Robolectric's lists only "auto".
     */
    @Implements(Camera.class)
    public static class ShadowAutoFocusCamera extends ShadowCamera {
        /**
         * The camera's real settings as a flattened Parameters string, taken from the defaults on
         * the first getParameters call.
         */
        private String held;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (held == null)
                held = parameters.flatten();
            // Each call hands out a fresh copy, so changes to that copy take effect only through
            // setParameters.
            parameters.unflatten(held);
            return parameters;
        }

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            // Refuses the whole set when the focus mode is unlisted, which leaves held unchanged.
            if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode()))
                throw new RuntimeException("setParameters failed");
            held = parameters.flatten();
        }
    }

    @Test
    @Config(shadows = ShadowAutoFocusCamera.class)
    public void aCameraWithoutContinuousFocusStillTakesThePictureSizeAndTheFlash() {
        // The shadow is active from setUp on, so a rejected focus mode must not stop the picture
        // size and the flash from being applied.
        assertEquals(320, camera.getParameters().getPictureSize().width);
        engine.callFromDart(VIEW_TYPE + "_3", "turnFlashOn");
        assertEquals("torch", camera.getParameters().getFlashMode());
    }
}
