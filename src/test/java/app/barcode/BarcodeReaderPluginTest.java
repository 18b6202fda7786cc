package app.barcode;

import static app.barcode.BarcodeExample.VIEW_TYPE;
import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderPluginTest {

    private BarcodeExample.Engine engine;
    private PlatformView view;
    private Camera camera;

    @Before
    public void setUp() throws Exception {
        engine = new BarcodeExample.Engine(Robolectric.buildActivity(Activity.class).setup().get());
        BarcodeReaderPlugin plugin = new BarcodeReaderPlugin();
        plugin.onAttachedToEngine(engine.binding());
        plugin.onAttachedToActivity(engine);
        view = BarcodeExample.showScanner(engine, 3);
        camera = BarcodeExample.camera(view);
    }

    @Test
    public void everyFifthFrameIsDecodedAndItsCodeSentToDart() throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] qr = BarcodeExample.frame("CT ticket 12345", size.width, size.height);
        for (int i = 0; i < 4; i++)
            shadowOf(camera).invokePreviewCallback(qr);
        assertTrue(engine.receivedByDart.isEmpty());
        shadowOf(camera).invokePreviewCallback(qr);
        assertEquals(1, engine.receivedByDart.size());
        assertEquals("onScan", engine.receivedByDart.get(0).method);
        assertEquals(Map.of("text", "CT ticket 12345", "format", "QR_CODE"), engine.receivedByDart.get(0).arguments);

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
        assertEquals("notImplemented", engine.callFromDart(channel, "zoom"));

        view.dispose();
        assertTrue(shadowOf(camera).isReleased());
    }
}
