/*
 * Runs a scan loop. onResume creates a new decode thread and opens the camera once a preview
 * surface exists, and initCamera starts the preview and asks for a single frame. onPreviewFrame
 * decodes that frame on the decode thread and posts the outcome to the main thread, which either
 * returns the text or asks for the next single frame. onPause ends the loop by shutting down the
 * thread and releasing the camera.
 */
package com.common.zxing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.common.zxing.camera.FrontLightMode;
import com.common.zxing.camera.TorchCallback;
import com.common.zxing.view.ViewfinderCallback;
import com.common.zxing.view.ViewfinderView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.h3c.android.MagicShare.R;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 二维码扫描界面: shows the camera preview, decodes its frames one at a time off the main thread
 * and returns the text of the first QR code read as extra "result" with RESULT_OK. With extra
 * "autoEnlarged" it zooms in when it sees a code it cannot read yet.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, TorchCallback {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One reader serves every frame, and it is used only from tasks on the decode thread.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private ExecutorService decodeExecutor;
    private Camera camera;
    private boolean hasSurface;
    private boolean torchOn;
    private boolean autoEnlarged;
    private SurfaceView previewView;
    private ViewfinderView viewfinderView;
    private ImageView flashlightButton;
    private AmbientLightSensor ambientLightSensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        autoEnlarged = getIntent().getBooleanExtra("autoEnlarged", false);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        flashlightButton = (ImageView) findViewById(R.id.iv_flashlight);
        flashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTorch(!torchOn);
            }
        });
        ambientLightSensor = new AmbientLightSensor(this);

        // The reader reports each point it locates to this ViewfinderCallback, which is given the
        // viewfinder to draw on.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderCallback(viewfinderView));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new executor is created on each resume because onPause's shutdownNow leaves the old
        // one unusable.
        decodeExecutor = Executors.newSingleThreadExecutor();
        SurfaceHolder holder = previewView.getHolder();
        // If the surface survived the pause, surfaceCreated will not fire again, so the camera is
        // opened here. Otherwise opening waits for that callback.
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
        ambientLightSensor.start(this);
    }

    @Override
    protected void onPause() {
        ambientLightSensor.stop();
        decodeExecutor.shutdownNow();
        if (camera != null) {
            // The callback is cleared before release so that no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (!hasSurface) {
            previewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    private void initCamera(SurfaceHolder holder) {
        // Guards against opening the camera twice when both onResume and surfaceCreated reach this
        // point.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The viewfinder needs the frame size to scale result points onto its own dimensions.
            viewfinderView.setPreviewSize(size.width, size.height);
            camera.startPreview();
            // Only the stored mode ON lights the torch here. AUTO and OFF both start with it off.
            setTorch(FrontLightMode.readPref(PreferenceManager.getDefaultSharedPreferences(this)) == FrontLightMode.ON);
            // The callback is one-shot: the next frame is requested only after this one is
            // decoded, so at most one frame is in flight.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // No camera, or another app holds it: tell the user and leave.
            ActivityFinisher finisher = new ActivityFinisher(this);
            // Both OK and cancel go through finisher, so either way leaves the activity.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.scan_camera_error)
                    .setPositiveButton(android.R.string.ok, finisher)
                    .setOnCancelListener(finisher)
                    .show();
        }
    }

    /** One preview frame (NV21: its luminance plane comes first); decoded on decodeExecutor. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                boolean seen = false;
                try {
                    // The whole frame is decoded, not just the viewfinder square, and only its
                    // first width times height bytes, the luminance plane, are read.
                    result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                            new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))), hints);
                } catch (FormatException | ChecksumException e) {
                    seen = true;
                } catch (NotFoundException e) {
                }
                final Result found = result;
                final boolean enlarge = seen && autoEnlarged;
                // Camera work happens back on the main thread, where camera may already be null
                // after onPause. In that case no further frame is requested.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            // Success requests no further frame, so decoding stops while the
                            // activity finishes.
                            handleDecode(found);
                        } else if (camera != null) {
                            if (enlarge) {
                                zoomIn();
                            }
                            camera.setOneShotPreviewCallback(CaptureActivity.this);
                        }
                    }
                });
            }
        });
    }

    private void handleDecode(Result result) {
        Intent intent = new Intent();
        intent.putExtra("result", result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void zoomIn() {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported() && parameters.getZoom() < parameters.getMaxZoom()) {
            // Steps by a tenth of the zoom range, at least 1, capped at the maximum. Example: with
            // a maximum of 30, zoom 28 steps by 3 to 31 and is capped to 30. With a maximum of 5,
            // each step is 1.
            parameters.setZoom(Math.min(parameters.getMaxZoom(), parameters.getZoom() + Math.max(1, parameters.getMaxZoom() / 10)));
            camera.setParameters(parameters);
        }
    }

    @Override
    public void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // With no camera or no flash modes, torchOn and the button icon are left unchanged.
        if (parameters.getSupportedFlashModes() == null) {
            return;
        }
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        torchOn = on;
        flashlightButton.setImageResource(on ? DrawableResources.scan_flashlight_pressed : DrawableResources.scan_flashlight_normal);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera only on the first creation after the surface was gone.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume then waits for surfaceCreated instead of opening the camera at once.
        hasSurface = false;
    }
}
