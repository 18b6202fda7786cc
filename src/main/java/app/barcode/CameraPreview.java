/*
 * Runs the legacy Android camera behind a SurfaceView and feeds preview frames to a decode
 * callback. Surface callbacks drive the lifecycle: creation opens and configures the camera if
 * none is open, then starts the preview with the display orientation applied, and destruction
 * releases the camera. onPreviewFrame hands every fifth NV21 frame to the callback. The camera and
 * parameters fields are shared by these callbacks and the flash methods, which edit the cached
 * parameters and apply them while a camera is open.
 */
package app.barcode;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public final class CameraPreview implements PreviewCallback {
    private Camera camera;
    private int displayOrientation;
    private int surfaceWidth;
    private int surfaceHeight;
    private SurfaceView surfaceView;
    private Parameters parameters;
    private SurfaceHolder surfaceHolder;
    private Activity activity;
    private Function2<? super byte[], ? super Camera, ?> decodeCallback;
    private int frameCount;
    /**
     * The back-facing constant; startCamera uses this one number both to test the facing and as
     * the index passed to Camera.open.
     */
    private int cameraId = CameraInfo.CAMERA_FACING_BACK;

    public CameraPreview(Activity activity, SurfaceView surfaceView, Function2<? super byte[], ? super Camera, ?> decodeHandler) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(surfaceView, "surfaceView");
        Intrinsics.checkNotNullParameter(decodeHandler, "decodeHandler");
        this.surfaceView = surfaceView;
        SurfaceHolder holder = this.surfaceView.getHolder();
        Intrinsics.checkNotNullExpressionValue(holder, "getHolder(...)");
        this.surfaceHolder = holder;
        this.activity = activity;
        this.decodeCallback = decodeHandler;
        this.registerSurfaceCallback();
    }

    public static final Camera getCamera(CameraPreview preview) {
        return preview.camera;
    }

    // Sizes are compared with width and height swapped
    private final Size findClosestSize(int width, int height, List<? extends Size> sizes) {
        // With a 1080x1920 view the target is 1920/1080, about 1.78; a 1920x1080 size matches
        // exactly and returns at once, otherwise 1280x720 (diff about 0) beats 640x480 (diff about
        // 0.44).
        double targetRatio = (double)height / width;

        Iterator<? extends Size> iterator = sizes.iterator();

        Size closest = null;
        // A size is taken only if its ratio differs by less than the target itself; an empty list
        // gives null, and a zero width makes the ratio infinite or NaN, so only an exact match can
        // be returned.
        double minDiff = targetRatio;

        while (iterator.hasNext()) {
            Size size = iterator.next();
            int sizeWidth = size.width;
            if (sizeWidth == height && size.height == width) {
                closest = size;
                break;
            }

            double diff = (double)sizeWidth / size.height - targetRatio;
            if (Math.abs(diff) < minDiff) {
                minDiff = Math.abs(diff);
                closest = size;
            }
        }
        return closest;
    }

    private final void registerSurfaceCallback() {
        this.surfaceHolder.addCallback(new Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Intrinsics.checkNotNullParameter(holder, "holder");
                surfaceWidth = width / 2;
                surfaceHeight = height / 2;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Intrinsics.checkNotNullParameter(holder, "holder");
                // The camera lives only until surfaceDestroyed, so each new surface opens it
                // again; the preview is started either way.
                if (camera == null) {
                    startCamera(getCameraId());
                }

                CameraPreview.this.startPreview();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Intrinsics.checkNotNullParameter(holder, "holder");
                CameraPreview.this.releaseCamera();
            }
        });
    }

    /**
     * Any exception is printed and swallowed, so the camera may keep its default settings. The
     * parameters field is then read again from the camera.
     */
    private final void configureCamera(Camera camera) {
        try {
            this.parameters = camera.getParameters();
            Intrinsics.checkNotNullExpressionValue(this.parameters, "getParameters(...)");
            this.parameters.setPreviewFormat(ImageFormat.NV21);
            int targetWidth = this.surfaceView.getWidth();
            int targetHeight = this.surfaceView.getHeight();
            List<Size> supportedSizes = this.parameters.getSupportedPreviewSizes();
            Intrinsics.checkNotNullExpressionValue(supportedSizes, "getSupportedPreviewSizes(...)");
            // The preview size targets the view's measured size, while the picture size below
            // targets the halved size recorded by surfaceChanged.
            Size size = this.findClosestSize(targetWidth, targetHeight, supportedSizes);
            if (size != null) {
                this.parameters.setPreviewSize(size.width, size.height);
            }

            targetWidth = this.surfaceWidth;
            targetHeight = this.surfaceHeight;
            supportedSizes = this.parameters.getSupportedPictureSizes();
            Intrinsics.checkNotNullExpressionValue(supportedSizes, "getSupportedPictureSizes(...)");
            size = this.findClosestSize(targetWidth, targetHeight, supportedSizes);
            if (size != null) {
                this.parameters.setPictureSize(size.width, size.height);
            }

            // A camera refuses a focus mode it does not list, such as a fixed-focus one.
            if (this.parameters.getSupportedFocusModes().contains("continuous-video"))
                this.parameters.setFocusMode("continuous-video");

            // The whole parameter set is applied at once, so one unsupported value makes this
            // throw and sends control to the catch.
            camera.setParameters(this.parameters);
        } catch (Exception e) {
            e.printStackTrace();
            // What the camera refused is dropped, so the flash calls start from its own settings.
            if (this.parameters != null)
                this.parameters = camera.getParameters();
        }

    }

    private final boolean startCamera(int id) {
        // Returns false when no camera reports this facing or when opening it throws.
        boolean success = this.hasCameraFacing(id);
        if (success) {
            try {
                this.camera = Camera.open(id);
                Intrinsics.checkNotNull(this.camera);
                this.configureCamera(this.camera);
                this.camera.setPreviewCallback(this);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return success;
    }

    private final void updateDisplayOrientation(Activity activity) {
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
        }

        int result;
        // A back camera mounted at 90 with rotation 0 gives (90 - 0 + 360) % 360 = 90; a front
        // camera at 270 with rotation 90 gives (270 + 90) % 360 = 0, mirrored to (360 - 0) % 360 =
        // 0.
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - result) % 360;
        } else {
            result = cameraInfo.orientation - degrees + 360;
            displayOrientation = result % 360;
        }

        if (camera != null) {
            camera.setDisplayOrientation(displayOrientation);
        }

    }

    private final boolean hasCameraFacing(int facing) {
        boolean found = false;
        CameraInfo cameraInfo = new CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        // One CameraInfo is reused for every index; the loop stops at the first match and returns
        // false when the device reports no cameras.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                found = true;
                break;
            }
        }
        return found;
    }

    public final void turnFlashOff() {
        // parameters is set only by configureCamera, so calling the flash methods before any
        // camera was configured throws UninitializedPropertyAccessException.
        if (parameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("parameters");
        }

        parameters.setFlashMode("off");
        // Without an open camera only the cached copy changes, and the next configureCamera
        // replaces it with a fresh read, so the setting is not carried over.
        if (camera != null) {
            camera.setParameters(parameters);
        }

    }

    public final void turnFlashOn() {
        if (parameters == null) {
            Intrinsics.throwUninitializedPropertyAccessException("parameters");
        }
        parameters.setFlashMode("torch");

        if (camera != null) {
            camera.setParameters(parameters);
        }
    }

    public final int getCameraId() {
        return cameraId;
    }

    public final void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before release so no frame reaches onPreviewFrame
            // afterwards; nulling the field lets surfaceCreated open a new camera, and repeat
            // calls do nothing.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public final void startPreview() {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
                // Orientation is set before the preview starts; setPreviewDisplay can throw a
                // checked IOException, which sneakyThrow rethrows undeclared.
                updateDisplayOrientation(activity);
                camera.startPreview();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // releaseCamera does not reset the counter, so it runs on across restarts; frames one to
        // four are dropped and the fifth is decoded with the counter back at 0.
        ++frameCount;
        // Only every fifth frame is handed to the decoder
        if (frameCount >= 5) {
            frameCount = 0;
            Intrinsics.checkNotNull(data);
            decodeCallback.invoke(data, camera);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and T is inferred as RuntimeException at the call, so the
        // original exception propagates unchanged; the return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
