/*
 * Shows a camera preview and streams it to a remote device: the preview callback keeps the latest
 * NV21 frame in yuvFrame, and a background FrameSendThread compresses it to JPEG, hands it to
 * FrameEncoder, and the packet listener set in onCreate sends the resulting packets over UDP to
 * the device IP on port 48689. A SocketConnection control channel carries the start and finish
 * commands. onCommand puts items in pendingQueue, which wakes the sender early; otherwise the
 * sender wakes every 100 ms. The connectionPending flag decides when startStreaming must build a
 * new UDP socket and sender thread. onCreate wires views and listeners, onResume opens a camera
 * and starts streaming, surfaceChanged sizes and starts the preview, and finish stops everything
 * and tells the device to stop.
 */
package com.zalletia.emylive;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalletia.escreen.socket.SocketConnection;
import com.zalletia.escreen.util.CommandListener;
import com.zalletia.escreen.util.Callback;
import com.zalletia.escreen.util.FrameEncoder;
import com.zalletia.escreen.util.NetworkStateReceiver;
import com.zalletia.hisenseshare.ContextApp;
import com.h3c.android.MagicShare.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Toolbar and preview taps arrive through onClick and onLongClick, Callback.onDone ends the
 * activity, and CommandListener.onCommand feeds pendingQueue.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class EMyLiveProActivity extends Activity implements View.OnClickListener, Callback, CommandListener, View.OnLongClickListener {

    /**
     * Quality from 0 to 100, passed to YuvImage.compressToJpeg for every frame.
     */
    private int jpegQuality= 80;
    private SurfaceView cameraView;
    private SurfaceHolder cameraHolder;
    /**
     * Static, so a camera left open by an earlier instance is released in onResume before a new
     * one is opened; every release path also clears the preview callback and sets this to null.
     */
    private static Camera camera;

    /**
     * Replaced on every preview frame on the UI side and read by the sender thread; null means
     * there is no usable frame, and then captureJpeg returns null and nothing is encoded.
     */
    private YuvImage yuvFrame;
    private static DatagramSocket socket;
    private static FrameSendThread frameSendThread;
    private boolean flashOn;
    private boolean frontCameraActive;
    private boolean multiCameraSupported;

    private View rootView;
    private View bottomBar;
    private ImageView switchIcon;
    private ImageView speakerIcon;
    private ImageView lightIcon;
    private ImageView saveIcon;

    private Button closeButton;
    private ContextApp app;
    /**
     * True means startStreaming must create a new UDP socket and sender thread; startStreaming
     * clears it, and the end of the sender loop and finish set it again.
     */
    private volatile boolean connectionPending = true;
    /**
     * Only used for pacing: the sender polls it and ignores the value, and with a capacity of 10
     * further offers are dropped until it drains.
     */
    private BlockingQueue<Integer> pendingQueue;
    private boolean speakerOn;
    /**
     * Set by the save button on the UI thread and consumed once by the sender thread, so the next
     * frame that is not skipped is also written to a file.
     */
    private volatile boolean captureRequested;

    private static SocketConnection controlChannel;
    private WifiManager.WifiLock wifiLock;

    private RotationListener orientationListener;

    private static AudioSender audioStreamer;
    private NetworkStateReceiver networkReceiver;

    /**
     * These defaults are overwritten by applyPreviewSize; the pair is also used to wrap each NV21
     * buffer, so it must match the size actually set on the camera.
     */
    private int previewWidth = 320;
    private int previewHeight = 240;

    private FrameEncoder frameEncoder = new FrameEncoder();

    private InetAddress address;

    /**
     * Working buffer of 1400 + 50 = 1450 bytes handed to FrameEncoder; the UDP listener also sends
     * 1450 bytes per packet.
     */
    private byte[] packetBuffer = new byte[1400 + 50];

    /**
     * Last snapped angle, one of 0, 90, 180 or 270; because it starts at 0, the first reading must
     * be 50 degrees away from 0 to change it.
     */
    private int rotation = 0;

    /**
     * Set to 3 on a camera switch and decremented by the sender thread on every loop.
     */
    private volatile int skipFrames = 0;

    /**
     * Created on the thread that builds the activity, so the sender thread can post here to show a
     * Toast; message what 0 carries the text to show in obj.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
            }
        }

    };

    private final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    private SurfaceHolder.Callback surfaceCallback= new SurfaceHolder.Callback() {
        // width and height are passed on but applyPreviewSize ignores them and picks from the
        // camera's supported sizes.
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            applyPreviewSize(width, height);

            restartPreview();
        }

        public void surfaceCreated(SurfaceHolder holder) {
        }

        // Releasing here frees the camera whenever the surface goes away; clearing yuvFrame stops
        // encoding and tells onResume that a new surfaceChanged will follow.
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera= null;
            }
            yuvFrame= null;
        }
    };

    /**
     * Tries 640x480, then 480x320, then 320x240. Example: with only 800x600 and 352x288 supported,
     * the first pass picks 800x600, which is not 640 wide, and the second pass falls back to
     * 352x288 by nearest height. That is neither 480 nor 640 wide, so the third pass runs and
     * 800x600 is kept.
     */
    private void applyPreviewSize(int width, int height) {
        // With no camera or surface yet, nothing is set; surfaceChanged or onResume calls again
        // later.
        if (camera == null || cameraHolder.getSurface() == null) {
            return;
        }
        try {
            // Attaches the SurfaceView so the preview renders into it; a failure is logged and the
            // parameters are still applied.
            camera.setPreviewDisplay(cameraHolder);
        } catch (Throwable ex) {
            Log.e("EMyLiveActivity", "Exception in setPreviewDisplay()", ex);
        }
        Camera.Parameters parameters= camera.getParameters();

        List<Camera.Size> supportedPreviewSizes= parameters.getSupportedPreviewSizes();

        Camera.Size previewSize= chooseBestPreviewSize(supportedPreviewSizes, 640, 480);
        if (previewSize.width != 640) {
            previewSize= chooseBestPreviewSize(supportedPreviewSizes, 480, 320);
        }
        if ((previewSize.width != 480) && (previewSize.width != 640)) {
            previewSize= chooseBestPreviewSize(supportedPreviewSizes, 320, 240);

        }

        previewHeight= previewSize.height;
        previewWidth= previewSize.width;
        parameters.setPreviewSize(previewWidth, previewHeight);
        // Parameters are rebuilt here, so the torch state from flashOn is applied again; "torch"
        // and "off" are the values of FLASH_MODE_TORCH and FLASH_MODE_OFF.
        parameters.setFlashMode(flashOn ? "torch" : "off");
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resizes the view to the chosen aspect ratio now that previewWidth and previewHeight are
        // final.
        updatePreviewLayout();
    }

    /**
     * Picks, among sizes whose aspect ratio is within 0.05 of the target, the one whose height is
     * closest to targetHeight, and falls back to the closest height of any ratio; returns null
     * only for a null list.
     */
    private android.hardware.Camera.Size chooseBestPreviewSize(List<android.hardware.Camera.Size> sizes, int targetWidth, int targetHeight) {
        double targetRatio= (double) targetWidth / targetHeight;

        if (sizes == null)
            return null;

        android.hardware.Camera.Size optimalSize= null;
        double minDiffToHeight= Double.MAX_VALUE;
        double fallbackMinDiffToHeight= Double.MAX_VALUE;

        for (android.hardware.Camera.Size size : sizes) {
            double ratio= (double) size.width / size.height;
            // For a 4:3 target of 1.333, sizes such as 352x288 (1.222) or 720x480 (1.5) are
            // skipped.
            if (Math.abs(ratio - targetRatio) > 0.05)
                continue;
            // Strict less-than, so among equally close heights the first size in the list wins.
            if (Math.abs(size.height - targetHeight) < minDiffToHeight) {
                optimalSize= size;
                minDiffToHeight= Math.abs(size.height - targetHeight);
            }
        }

        // No size matched the ratio, so the second pass ignores the ratio and compares only
        // heights.
        if (optimalSize == null) {
            for (android.hardware.Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < fallbackMinDiffToHeight) {
                    optimalSize= size;
                    fallbackMinDiffToHeight= Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Feeds sensor orientation in degrees into the rotation field; ORIENTATION_UNKNOWN, reported
     * when the device lies flat, is ignored so the last angle is kept.
     */
    private class RotationListener extends OrientationEventListener {

        public RotationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            rotation= EMyLiveProActivity.computeRotation(orientation, rotation);
        }
    }

    // Snaps to the nearest multiple of 90 degrees once the orientation moved at least 50 degrees away.
    public static int computeRotation(int current, int previous) {
        // A previous value of -1 always snaps.
        boolean change= previous == -1;
        if (!change) {
            int diff= Math.abs(current - previous);
            // Measures the shorter way round the circle: current 350 and previous 0 give a diff of
            // 350, which is 10 after wrapping, so nothing changes.
            change= Math.min(diff, 360 - diff) >= 50;
        }
        // Example: current 130 and previous 0 move 130 degrees, so (175 / 90) * 90 = 90. Current
        // 350 and previous 90 move 100 degrees, so (395 / 90) * 90 = 360, which becomes 0.
        return change ? ((current + 45) / 90 * 90) % 360 : previous;
    }

    /**
     * Runs until requestStop or an interrupt, producing one frame per loop.
     */
    class FrameSendThread extends Thread {
        /**
         * volatile so a stop requested on the UI thread is seen by the loop.
         */
        volatile boolean stopRequested;

        void requestStop() {
            stopRequested= true;
        }

        public void run() {
            long frameNumber= 0;
            while (!stopRequested) {

                try {
                    // Waits up to 100 ms, or returns at once if a command is queued, which limits
                    // the rate to about 10 frames a second when nothing is queued; an interrupt
                    // ends the loop.
                    pendingQueue.poll(100, TimeUnit.MILLISECONDS);

                } catch (InterruptedException e) {

                    break;
                }

                // Compression happens even for frames that are about to be skipped.
                byte[] jpegData= captureJpeg();

                // After a camera switch, skipFrames drops the next few frames while the sequence
                // counter frameNumber still advances. The post-decrement means the counter keeps falling
                // below zero on later frames, which is harmless because only "> 0" is tested.
                if (skipFrames-- > 0) {
                    ++frameNumber;
                } else {
                    if (captureRequested) {
                        captureRequested= false;
                        try {
                            // The file name is made unique by the millisecond timestamp; initViews
                            // creates the directory when external storage is mounted.
                            String file= storageDir + "/belnenex_image/mylive-" + System.currentTimeMillis() + ".jpg";
                            FileOutputStream fos= new FileOutputStream(file);
                            fos.write(jpegData);
                            fos.close();
                            // Result code 10 with the saved path reaches the caller when the
                            // activity finishes; a later save overwrites it.
                            setResult(10, new Intent().putExtra("saved_file_name", file));
                            // Toast must be shown from the UI thread, so the path is posted to
                            // messageHandler.
                            Message message= messageHandler.obtainMessage(0, file);
                            messageHandler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    long time= System.currentTimeMillis();

                    if (null != jpegData) {
                        // Passes the current time and the sequence number with the JPEG; packets
                        // reach the network through the PacketListener set in onCreate.
                        frameEncoder.encode(0, time, frameNumber, 0, packetBuffer, jpegData);
                        // A null frame does not advance the sequence number.
                        frameNumber++;
                    }
                }
            }
            // Marks the connection for rebuilding so the next startStreaming creates a new socket
            // and thread, and stops any audio sender.
            connectionPending= true;
            if (null != audioStreamer) {
                audioStreamer.shutdown();
                audioStreamer= null;
            }
        }
    }

    /**
     * Compresses the whole previewWidth by previewHeight frame; returns null when no frame exists
     * or compression throws.
     */
    public byte[] captureJpeg() {

        if (null != yuvFrame) {

            ByteArrayOutputStream baos= new ByteArrayOutputStream();

            Rect rect= new Rect(0, 0, previewWidth, previewHeight);

            try {

                yuvFrame.compressToJpeg(rect, jpegQuality, baos);

                byte[] imageBytes= baos.toByteArray();

                baos.close();
                return imageBytes;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Order matters: stop the sender and audio first, drop the receiver and Wi-Fi lock (errors
     * ignored if they are not held), tell the device to finish, then close the control channel
     * before the activity ends.
     */
    @Override
    public void finish() {

        connectionPending= true;

        if (null != frameSendThread) {
            frameSendThread.requestStop();
        }
        if (null != audioStreamer) {
            audioStreamer.shutdown();
            audioStreamer= null;
        }
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
        }
        try {
            wifiLock.release();
        } catch (Exception e) {
        }

        // The finish command is sent four times with 300 ms pauses, blocking the calling thread
        // for about 0.9 s before the channel is closed.
        sendFinishCommand();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        sendFinishCommand();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        sendFinishCommand();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        sendFinishCommand();

        if (null != controlChannel) {
            controlChannel.close();
        }
        super.finish();
    }

    /**
     * Opens the first front-facing camera that succeeds. The current camera is released only once
     * a front camera is found; if opening it fails the loop tries later cameras, and
     * frontCameraActive is set only on success.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void openFrontCamera() {
        Camera.CameraInfo ci= new Camera.CameraInfo();
        for (int cameraId= 0, cameraCount= Camera.getNumberOfCameras(); cameraId < cameraCount; cameraId++) {
            Camera.getCameraInfo(cameraId, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (camera != null) {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera= null;
                }
                try {
                    camera= Camera.open(cameraId);
                    applyPreviewSize(previewWidth, previewHeight);
                    restartPreview();
                    frontCameraActive= true;
                    return;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Math.random();
                }
            }
        }
    }

    /**
     * Dispatches by view id for the toolbar buttons and the preview itself.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.camora_close:
            finish();
            break;
        case R.id.speaker:

            // After each toggle the icon is switched to the one for the opposite state.
            if (speakerOn) {
                setSpeakerEnabled(false);
                speakerIcon.setImageResource(R.drawable.icon_voice_on);
            } else {
                setSpeakerEnabled(true);
                speakerIcon.setImageResource(R.drawable.icon_voice_off);
            }
            break;
        case R.id.light:

            if (flashOn) {
                turnOffFlash();
                lightIcon.setImageResource(R.drawable.icon_light_on);
            } else {
                turnOnFlash();
                lightIcon.setImageResource(R.drawable.icon_light_off);
            }
            break;
        case R.id.switchover:

            // The next three frames the sender loop takes are dropped, so frames left over from
            // the old camera are not sent.
            skipFrames= 3;

            {

                // Returning to the back camera uses Camera.open(), which opens the first
                // back-facing camera.
                if (frontCameraActive) {
                    frontCameraActive= false;
                    if (camera != null) {
                        camera.stopPreview();
                        camera.setPreviewCallback(null);
                        camera.release();
                        camera= null;
                    }
                    try {
                        // Cleared before applyPreviewSize so the new camera starts with the torch
                        // off.
                        flashOn= false;
                        lightIcon.setImageResource(R.drawable.icon_light_on);
                        camera= android.hardware.Camera.open();
                        applyPreviewSize(previewWidth, previewHeight);
                        restartPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    flashOn= false;
                    lightIcon.setImageResource(R.drawable.icon_light_on);
                    openFrontCamera();
                }
            }
            break;

        case R.id.image_save:
            // Read by the sender thread on its next frame that is not skipped.
            captureRequested= true;
            break;
        case R.id.cameraview:
            if (camera != null) {
                // Tapping the preview starts autofocus; the callback does nothing with the result.
                camera.autoFocus(autoFocusCallback);
            }
            break;
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void initViews() {
        cameraView= (SurfaceView) findViewById(R.id.cameraview);
        rootView= findViewById(R.id.root_view);
        cameraView.setOnClickListener(this);
        cameraView.setOnLongClickListener(this);
        cameraHolder= cameraView.getHolder();
        cameraHolder.addCallback(surfaceCallback);
        // PUSH_BUFFERS is required for camera preview surfaces on older Android releases.
        cameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        closeButton= (Button) findViewById(R.id.camora_close);
        speakerIcon= (ImageView) findViewById(R.id.speaker);
        lightIcon= (ImageView) findViewById(R.id.light);
        switchIcon= (ImageView) findViewById(R.id.switchover);
        saveIcon= (ImageView) findViewById(R.id.image_save);
        bottomBar= findViewById(R.id.bottom_bar);

        closeButton.setOnClickListener(this);
        speakerIcon.setOnClickListener(this);
        lightIcon.setOnClickListener(this);
        switchIcon.setOnClickListener(this);
        saveIcon.setOnClickListener(this);

        // Saving needs external storage, so the save button is hidden when it is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir= new File(storageDir + "/belnenex_image");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            saveIcon.setVisibility(View.GONE);
        }

        // Multiple-camera APIs exist only above FROYO, and the || below only calls
        // getNumberOfCameras when they do.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            multiCameraSupported= true;
        }

        if ((!multiCameraSupported) || (Camera.getNumberOfCameras() < 2)) {
            switchIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a CRLF-separated command ended by an empty line, the same framing as the start command
     * in startStreaming.
     */
    private void sendFinishCommand() {

        if (null != controlChannel) {
            controlChannel.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);


        Window window= getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ecamera);

        app= (ContextApp) getApplication();
        WifiManager wifiManager= (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        // Held from creation until finish so Wi-Fi stays on while streaming.
        wifiLock= wifiManager.createWifiLock("wifi mylive");
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        pendingQueue= new ArrayBlockingQueue<Integer>(10);
        // Registered in startStreaming and unregistered in onPause and finish.
        networkReceiver= new NetworkStateReceiver(this);


        // Each encoded packet goes to the receiving device over UDP.
        frameEncoder.setPacketListener(new FrameEncoder.PacketListener() {
                         // Uses the socket and address set in startStreaming and always sends the
                         // first 1400 + 50 bytes of the packet to port 48689; send errors are only
                         // logged.
                         public void onPacket(byte[] packet) {
                             DatagramPacket datagramPacket = new DatagramPacket(packet, 1400 + 50,
                                     address, 48689);
                             try {
                                 socket.send(datagramPacket);
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                         }
        });
        // Must come after setContentView, since it looks up the layout's views.
        initViews();


        // Enabled in onResume and disabled in onPause.
        orientationListener= new RotationListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (orientationListener != null) {
            orientationListener.enable();
        }

        // The camera is static, so one left from before is released so that a fresh one can be
        // opened.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera= null;
        }

        try {
            if (camera == null) {
                // Camera.open() returns null when there is no back camera, and the next block then
                // tries any camera.
                camera= android.hardware.Camera.open();
                frontCameraActive= false;
            }
        } catch (Exception e) {
        }
        try {
            if (camera == null) {
                openAnyCamera();
            }
        } catch (Exception e) {
        }

        // Without a camera the activity closes. finish sets connectionPending again, so it returns
        // here to skip the streaming block below.
        if (camera == null) {
            connectionPending= false;
            finish();
            return;
        }

        // A frame kept from before the pause means the surface outlived it (a dialog on top), so no
        // surfaceChanged comes to attach and start the reopened camera: it is done here.
        if (yuvFrame != null) {
            applyPreviewSize(previewWidth, previewHeight);
            restartPreview();
        }

        // Streaming starts only when a rebuild is pending and the device IP is known; any old
        // sender is asked to stop first.
        if (connectionPending && (app.getDeviceIp() != null)) {
            if (null != frameSendThread) {
                frameSendThread.requestStop();
            }
            startStreaming();
        }

    }

    /**
     * Opens the first camera, in index order, that succeeds, whether it faces back or front;
     * frontCameraActive is not changed here.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void openAnyCamera() {
        Camera.CameraInfo ci= new Camera.CameraInfo();
        for (int cameraId= 0, cameraCount= Camera.getNumberOfCameras(); cameraId < cameraCount; cameraId++) {
            Camera.getCameraInfo(cameraId, ci);
            switch (ci.facing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                try {
                    camera= Camera.open(cameraId);
                    return;
                } catch (RuntimeException e) {
                }
                break;
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                try {
                    camera= Camera.open(cameraId);
                    return;
                } catch (RuntimeException e) {
                }
                break;
            }
        }
    }

    /**
     * The state is recorded even with no camera, so applyPreviewSize applies it later.
     */
    private void turnOffFlash() {
        flashOn= false;
        if (camera != null) {

            Camera.Parameters parameters= camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the state even with no camera, so applyPreviewSize turns the torch on later.
     */
    private void turnOnFlash() {
        flashOn= true;
        if (camera != null) {
            Camera.Parameters parameters= camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fits the preview inside rootView while keeping its aspect ratio. Example: root 1280x720 and
     * preview 640x480 give 640*720 < 1280*480, so the view is 720 / 480 * 640 = 960 by 720.
     */
    private void updatePreviewLayout() {

        float width;
        float height;
        // Compares the two aspect ratios by cross-multiplying, which avoids division.
        if (previewWidth * rootView.getHeight() < rootView.getWidth() * previewHeight) {
            width= (float) rootView.getHeight() / previewHeight * previewWidth;
            height= rootView.getHeight();
        } else {
            width= rootView.getWidth();
            height= (float) rootView.getWidth() / previewWidth * previewHeight;
        }
        // Uses LinearLayout params, so the parent layout is a LinearLayout.
        cameraView.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
    }

    /**
     * synchronized so two calls cannot interleave the socket and thread setup.
     */
    private synchronized void startStreaming() {

        {
            IntentFilter filter= new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(networkReceiver, filter);
            // Queues an item so the sender's first poll returns at once.
            onCommand(0);
        }

        if (null != controlChannel) {
            controlChannel.close();
        }
        // Any earlier control channel is closed before the new one is created and sent the start
        // command.
        controlChannel= new SocketConnection(this, app);

        controlChannel.send("ScreenCap\r\nstart\r\n\r\n".getBytes());

        if (speakerOn && (null == audioStreamer)) {
            audioStreamer= new AudioSender(app.getDeviceIp(), app.getMicPort());
            audioStreamer.start();
        }

        // The socket, address and thread are rebuilt only when a rebuild is pending; clearing the
        // flag before the start keeps a second call from starting another thread.
        if (connectionPending) {
            if (socket != null) {
                socket.disconnect();
                socket.close();
            }
            try {
                socket= new DatagramSocket();
            } catch (SocketException e) {
            }
            try {
                address= InetAddress.getByName(app.getDeviceIp());
            } catch (UnknownHostException e) {

            }
            connectionPending= false;
            frameSendThread= new FrameSendThread();
            frameSendThread.start();
        }

    }

    /**
     * The callback is set again on each start because every release path clears it.
     */
    private void restartPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(previewCallback);
            try {
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts or stops the audio sender to the device's mic port; startStreaming also starts it
     * when speakerOn is set.
     */
    private void setSpeakerEnabled(boolean enabled) {
        speakerOn= enabled;

        if (enabled) {

            if (null == audioStreamer) {
                audioStreamer= new AudioSender(app.getDeviceIp(), app.getMicPort());
                audioStreamer.start();
            }
        } else {
            if (null != audioStreamer) {
                audioStreamer.shutdown();
                audioStreamer= null;
            }
        }
    }

    private Camera.PreviewCallback previewCallback= new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            // Wraps the raw buffer using the current size, which must match the size set in
            // applyPreviewSize.
            yuvFrame= new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
        }
    };

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera aCamera) {
        }
    };

    /**
     * offer never blocks and drops the item when 10 are waiting; type is only a wake-up.
     */
    @Override
    public void onCommand(int type) {
        pendingQueue.offer(type);
    }

    @Override
    protected void onPause() {
        // Errors are ignored, for example when the receiver was never registered; the camera is
        // not released here but in surfaceDestroyed.
        try {
            unregisterReceiver(networkReceiver);
            if (orientationListener != null) {
                orientationListener.disable();
            }
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onDone() {
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the bottom bar between visible and invisible, the same as a long
        // press on the preview.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            bottomBar.setVisibility(bottomBar.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onLongClick(View v) {
        if (bottomBar.getVisibility() == View.INVISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
        }
        // Returns false, so the long press is reported as not consumed.
        return false;
    }
}
