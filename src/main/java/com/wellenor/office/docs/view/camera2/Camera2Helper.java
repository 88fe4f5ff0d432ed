/*
 * Drives camera2 in a fixed order. A resume with a ready texture, or the texture becoming
 * available, calls openCamera, which picks a back camera, makes a JPEG ImageReader and opens the
 * device. onOpened then starts a preview session whose outputs are both the texture and the
 * reader. Every pause, disconnect, error or texture loss ends in release, which clears session,
 * device and reader, so the next openCamera starts over. Focus taps rewrite the shared
 * previewBuilder, the repeating previewCallback fires the pending focusDone, and shots reach
 * savePicture through the reader.
 */
package com.wellenor.office.docs.view.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.wellenor.office.docs.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The back camera through camera2: preview into the TextureView while the activity is resumed, tap
 * to focus, and JPEG shots saved into the app's picture folder. With no camera nothing opens and a
 * shot reports failure.
 */
public class Camera2Helper implements TextureView.SurfaceTextureListener {

    /**
     * Reports each takePic outcome: the saved file's absolute path, or a failure with no detail.
     */
    public interface SavePictureListener {
        void onSavePictureSuccess(String path);

        void onSavePictureFail();
    }

    private final ComponentActivity activity;
    private final TextureView textureView;
    /**
     * Camera, session, capture and image-available callbacks are all delivered through this
     * main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SavePictureListener savePictureListener;
    /**
     * Set from the chosen back camera in openCamera; clickFocus and takePic read its sensor
     * orientation and active array from it.
     */
    private CameraCharacteristics characteristics;
    /**
     * May be null; largest then falls back to 1920x1080 for both the JPEG and the preview size.
     */
    private StreamConfigurationMap map;
    /**
     * Non-null only between onOpened and release.
     */
    private CameraDevice cameraDevice;
    /**
     * Non-null only once a session is configured; clickFocus and takePic treat null as having no
     * camera.
     */
    private CameraCaptureSession session;
    /**
     * Shared preview request. clickFocus changes its regions and focus mode, and takePic copies
     * them, so a shot focuses where the user tapped.
     */
    private CaptureRequest.Builder previewBuilder;
    /**
     * Also serves as openCamera's guard: it is non-null from the moment opening starts until
     * release.
     */
    private ImageReader imageReader;
    /**
     * Called once the focus started by clickFocus has locked.
     */
    private Function0<Unit> focusDone;

    /**
     * Runs for every preview frame and for the focus-trigger capture. A pending focus callback
     * fires on the first result whose autofocus state is locked, whether or not focus was reached.
     */
    private final CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession s, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
            if (focusDone != null && state != null && (state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || state == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                // The field is cleared before the callback runs, so it runs once even though later
                // frames keep reporting the locked state.
                Function0<Unit> done = focusDone;
                focusDone = null;
                done.invoke();
            }
        }
    };

    public Camera2Helper(ComponentActivity activity, TextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
        // Registering here lets onSurfaceTextureAvailable open the camera when the texture appears
        // after the activity has already resumed.
        textureView.setSurfaceTextureListener(this);
        // The camera is held only while the activity is in front.
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            // If the texture is not ready at resume, the surface listener opens the camera later
            // instead.
            if (event == Lifecycle.Event.ON_RESUME && textureView.isAvailable()) {
                openCamera();
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                // Pausing closes everything, and the next resume reopens it from scratch.
                release();
            }
        });
    }

    public void setSavePictureListener(SavePictureListener listener) {
        this.savePictureListener = listener;
    }

    private void openCamera() {
        // Already opening or open.
        if (imageReader != null) {
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Only the first back-facing camera in the list is used; with none, the loop ends,
            // imageReader stays null and session stays null.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                characteristics = c;
                map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // With Integer.MAX_VALUE as the limit, this picks the largest JPEG size of all;
                // for example, 4032x3024 beats 1920x1080.
                Size size = largest(map == null ? null : map.getOutputSizes(ImageFormat.JPEG), Integer.MAX_VALUE);
                // Room for two images at once; savePicture copies and closes each image promptly.
                imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
                imageReader.setOnImageAvailableListener(this::savePicture, handler);
                manager.openCamera(id, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                        // The activity may have paused while the device was opening, so a device
                        // that arrives late is closed rather than kept.
                        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            camera.close();
                            return;
                        }
                        cameraDevice = camera;
                        startPreview();
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice camera) {
                        camera.close();
                        // release also clears the reader, so a later resume or texture can open
                        // the camera again.
                        release();
                    }

                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
                        camera.close();
                        release();
                    }
                }, handler);
                return;
            }
        } catch (CameraAccessException | SecurityException e) {
            // Covers a missing camera permission as well as access errors; resetting the reader
            // keeps the guard from blocking a retry.
            release();
        }
    }

    /**
     * The largest of the sizes within maxArea pixels; 1920x1080 when the camera lists none.
     */
    private static Size largest(Size[] sizes, int maxArea) {
        Size best = null;
        for (Size size : sizes == null ? new Size[0] : sizes) {
            // Areas are computed as long so large sizes cannot overflow the int multiplication.
            long area = (long) size.getWidth() * size.getHeight();
            // Example with maxArea 1920*1080 = 2073600: from 4032x3024 (12192768) and 1280x720
            // (921600), the result is 1280x720, because the larger size is over the limit.
            if (area <= maxArea && (best == null || area > (long) best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best == null ? new Size(1920, 1080) : best;
    }

    private void startPreview() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // The preview is capped at 1920x1080 pixels of area, smaller than the JPEG size chosen for
        // shots.
        Size size = largest(map == null ? null : map.getOutputSizes(SurfaceTexture.class), 1920 * 1080);
        // Sets the texture's buffer to the chosen size, so the camera fills frames of that size.
        texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        Surface surface = new Surface(texture);
        try {
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surface);
            // Focus is continuous until the first tap; clickFocus switches it to AUTO.
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // A session can only target the surfaces listed here, so the reader is included now
            // for takePic's later capture.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession s) {
                    // release may have run while the session was configuring; a session for a
                    // closed device is discarded.
                    if (cameraDevice == null) {
                        s.close();
                        return;
                    }
                    session = s;
                    try {
                        s.setRepeatingRequest(previewBuilder.build(), previewCallback, handler);
                    } catch (CameraAccessException e) {
                        release();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession s) {
                    release();
                }
            }, handler);
        } catch (CameraAccessException e) {
            release();
        }
    }

    /**
     * Focuses and meters on the tapped point of the preview; done runs once focus locks, or at
     * once without a camera.
     */
    public void clickFocus(float x, float y, Function0<Unit> done) {
        if (session == null) {
            done.invoke();
            return;
        }
        // The sensor's frame is turned by its orientation against the (portrait) screen.
        float nx = x / textureView.getWidth(), ny = y / textureView.getHeight();
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        float sx = nx, sy = ny;
        if (orientation != null && orientation == 90) {
            sx = ny;
            sy = 1 - nx;
        } else if (orientation != null && orientation == 270) {
            sx = 1 - ny;
            sy = nx;
        }
        Rect array = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // The square's side is a tenth of the array width, and clamping keeps it inside the array.
        // Example, 4000x3000: side 400; a tap at sx 0.02 gives 80 - 200 = -120, so left is clamped
        // to 0.
        int side = array.width() / 10;
        int left = Math.max(0, Math.min(array.width() - side, (int) (sx * array.width()) - side / 2));
        int top = Math.max(0, Math.min(array.height() - side, (int) (sy * array.height()) - side / 2));
        MeteringRectangle[] regions = {new MeteringRectangle(left, top, side, side, MeteringRectangle.METERING_WEIGHT_MAX)};
        previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
        previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
        // In AUTO mode focus only scans when triggered, so the scan is started explicitly below.
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        try {
            // The repeating request is replaced first, so later frames carry the new regions and
            // mode.
            session.setRepeatingRequest(previewBuilder.build(), previewCallback, handler);
            // The trigger goes out in a single capture. It is reset to IDLE on the builder
            // afterwards, so later builds from it do not restart a scan.
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            session.capture(previewBuilder.build(), previewCallback, handler);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // Stored only after both requests were sent; if they fail, done is called directly
            // instead.
            focusDone = done;
        } catch (CameraAccessException e) {
            done.invoke();
        }
    }

    /**
     * Shoots a JPEG; the listener hears of the saved file or of the failure.
     */
    public void takePic() {
        if (session == null) {
            savePictureListener.onSavePictureFail();
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            // Copies the tapped focus mode and regions, so the shot keeps the focus that
            // clickFocus set.
            builder.set(CaptureRequest.CONTROL_AF_MODE, previewBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, previewBuilder.get(CaptureRequest.CONTROL_AF_REGIONS));
            // The display rotation constant (0 to 3) becomes degrees.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Example: sensor 90 with display rotation 1 (90 degrees) gives (90 - 90 + 360) % 360
            // = 0; adding 360 keeps the value non-negative before the modulo.
            builder.set(CaptureRequest.JPEG_ORIENTATION, ((orientation == null ? 0 : orientation) - rotation + 360) % 360);
            // No capture callback is passed here; the picture arrives through the reader's
            // listener in savePicture.
            session.capture(builder.build(), null, handler);
        } catch (CameraAccessException e) {
            savePictureListener.onSavePictureFail();
        }
    }

    private void savePicture(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        // Null when no new image is ready; then nothing is reported.
        if (image == null) {
            return;
        }
        // A JPEG image has a single plane that holds the compressed bytes.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // The bytes are copied out and the image is closed at once, freeing the reader's slot
        // before the slower file write.
        image.close();
        // The file is written on a new thread, and the outcome is posted back to the UI thread.
        new Thread(() -> {
            File file = new File(App.getContext().getImgPath(), System.currentTimeMillis() + ".jpg");
            boolean saved;
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
            // A final copy of the result, so the lambda below can capture it.
            boolean ok = saved;
            activity.runOnUiThread(() -> {
                if (ok) {
                    savePictureListener.onSavePictureSuccess(file.getAbsolutePath());
                } else {
                    savePictureListener.onSavePictureFail();
                }
            });
        }).start();
    }

    public void release() {
        // A pending focus callback is dropped, not run.
        focusDone = null;
        // The session is closed before the device it runs on, and the reader's surface is closed
        // last.
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true tells the TextureView it may release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }
}
