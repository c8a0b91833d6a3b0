/*
 * Tests the camera live screens, EMyLiveProActivity and EMyLiveActivity9, streaming to TvStandIn.
 * setUp mounts external storage, registers a back camera at 90 degrees and a front one at 270, and
 * paces the shadow microphone in real time. It then starts TvStandIn and connects through
 * SocketClient until the app holds a socket. startPreview sets a 320x240 preview and fires
 * surfaceChanged; feedUntil then pushes frames and idles the main looper until a condition holds.
 * ShadowYuvJpeg is installed for the whole class so frames can be compressed, and ShadowBusyCamera
 * only for the test whose camera never opens.
 */
package com.zalletia.emylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.h3c.android.MagicShare.R;
import com.zalletia.escreen.socket.CommandReader;
import com.zalletia.escreen.util.PreferenceHelper;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.HisenseClientActivity;
import com.zalletia.hisenseshare.ImageControl;

import app.connection.SocketClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.TvStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraLiveTest.ShadowYuvJpeg.class)
public class CameraLiveTest {

    /** Robolectric has no JPEG encoder behind YuvImage: this one writes the frame's luma plane as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowYuvJpeg {
        /**
         * The YuvImage being shadowed; its size and data feed the JPEG.
         */
        @RealObject private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) throws Exception {
            int w = real.getWidth(), h = real.getHeight();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            // rect and quality are ignored; copyOf keeps the first w*h bytes, e.g. 76800 of a
            // 320x240 frame's 115200.
            image.getRaster().setDataElements(0, 0, w, h, Arrays.copyOf(real.getYuvData(), w * h));
            // ImageIO.write returns false when no JPEG writer is found, and that result is passed
            // on.
            return ImageIO.write(image, "jpg", out);
        }
    }

    /** A phone whose camera another app holds: every open fails. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }

        @Implementation
        protected static Camera open(int cameraId) {
            // Every camera id fails the same way as the no-argument open.
            return open();
        }
    }

    private TvStandIn tv;
    private ContextApp app;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        // the microphone: 11025 samples of 16 bits a second
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // At 22050 bytes a second, size bytes take size*1000/22050 ms; for example,
                    // 4410 bytes sleep 200 ms.
                    Thread.sleep(size * 1000L / 22050);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes instead of throwing.
                    return 0;
                }
                return size;
            }
        });
        tv = new TvStandIn().start();
        app = (ContextApp) RuntimeEnvironment.getApplication();
        connect(app);
    }

    @After
    public void tearDown() {
        tv.stop();
        // Camera infos and the audio source are static shadow state, cleared so they do not reach
        // the next test.
        ShadowCamera.clearCameraInfo();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void proScreenStreamsThePreviewAndTheMicrophoneAndHandsTheSavedPictureToTheMainScreen() throws Exception {
        PreferenceHelper.putBoolean(app, "first_open", false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        HisenseClientActivity main = Robolectric.buildActivity(HisenseClientActivity.class).setup().get();
        main.findViewById(R.id.iv_camera).performClick();
        ShadowActivity.IntentForResult opened;
        // Skips screens started for other request codes until the one with 103.
        do {
            opened = shadowOf(main).getNextStartedActivityForResult();
        } while (opened.requestCode != 103);
        EMyLiveProActivity screen = Robolectric.buildActivity(EMyLiveProActivity.class, opened.intent).setup().get();
        // The start is expected as the screen comes up, before any frame is fed.
        assertTrue(tv.waitFor("ScreenCap start", 3000));
        Camera camera = startPreview(screen, EMyLiveProActivity.class);

        feedUntil(camera, () -> tv.framesIn() > 0);
        // The frame line must carry the camera's preview size, 320x240 after startPreview.
        assertTrue(tv.waitFor(" " + previewSize(camera), 1000));

        int frames = tv.framesIn();
        // More frames must still arrive after this message from the TV side.
        tv.sendToPhone("next");
        feedUntil(camera, () -> tv.framesIn() > frames);

        screen.findViewById(R.id.speaker).performClick();
        // After the speaker click, more than 5 microphone packets must reach the TV while frames
        // keep coming.
        feedUntil(camera, () -> tv.micPackets() > 5);

        screen.findViewById(R.id.image_save).performClick();
        // Frames keep coming until the screen sets result code 10 after saving.
        feedUntil(camera, () -> shadowOf(screen).getResultCode() == 10);

        screen.findViewById(R.id.camora_close).performClick();
        assertTrue(tv.waitFor("ScreenCap finish", 3000));
        assertTrue(screen.isFinishing());
        // The screen's result is handed to the main activity, which must then start ImageControl
        // with a save_path.
        shadowOf(main).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Intent photo;
        do {
            photo = shadowOf(main).getNextStartedActivity();
        } while (!photo.getComponent().getClassName().equals(ImageControl.class.getName()));
        BufferedImage picture = ImageIO.read(new File(photo.getStringExtra("save_path")));
        // The saved picture has the preview size, 320x240 here.
        assertEquals(previewSize(camera), picture.getWidth() + "x" + picture.getHeight());
    }

    @Test
    public void screenForTheTvScreenSendsStandbyThenPreviewAndClosesWhenWifiDrops() throws Exception {
        // the TV screen: startActivityForResult(new Intent(this, EMyLiveActivity9.class), 10)
        EMyLiveActivity9 screen = Robolectric.buildActivity(EMyLiveActivity9.class,
                new Intent(app, EMyLiveActivity9.class)).setup().get();
        assertTrue(tv.waitFor(" 320x240", 3000)); // the standby picture: no preview yet
        Camera camera = startPreview(screen, EMyLiveActivity9.class);
        feedUntil(camera, () -> tv.log().stream().anyMatch(l -> l.endsWith(" " + previewSize(camera))));

        screen.findViewById(R.id.image_save).performClick();
        feedUntil(camera, () -> shadowOf(screen).getResultCode() == 10);

        Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A DISCONNECTED Wi-Fi NetworkInfo in the standard network state broadcast.
        wifi.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(wifi);
        // Idling delivers the broadcast to the registered receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(tv.waitFor("ScreenCap finish", 3000));
        // The result names the saved file, which must not be empty.
        assertTrue(new File(shadowOf(screen).getResultIntent().getStringExtra("saved_file_name")).length() > 0);
    }

    @Test
    @Config(shadows = {ShadowYuvJpeg.class, ShadowBusyCamera.class})
    public void screensThatOpenNoCameraCloseWithoutStartingTheStream() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(EMyLiveProActivity.class, EMyLiveActivity9.class)) {
            // With ShadowBusyCamera every open throws, so each screen must already be finishing
            // after setup.
            assertTrue(Robolectric.buildActivity(type, new Intent(app, type)).setup().get().isFinishing());
        }
        // 1500 ms pass without a start line, and no frame is counted.
        assertFalse(tv.waitFor("ScreenCap start", 1500));
        assertEquals(0, tv.framesIn());
    }

    /** A dialog over a screen pauses it but leaves its surface: the camera reopened on resume previews, and the next
     *  switch goes to the front camera, as the camera reopened is the back one. */
    @Test
    public void screensPreviewTheCameraTheyReopenOnResumeAndSwitchFromIt() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(EMyLiveProActivity.class, EMyLiveActivity9.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(app, type)).setup();
            // One blank 320x240 NV21 frame of 115200 bytes goes through before the switch.
            shadowOf(startPreview(screen.get(), type)).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
            screen.get().findViewById(R.id.switchover).performClick();
            screen.pause().resume();
            // Reread after resume because the static field may now hold a reopened Camera.
            Camera camera = ReflectionHelpers.getStaticField(type, "camera");
            assertTrue(type.getSimpleName(), shadowOf(camera).isPreviewing());
            screen.get().findViewById(R.id.switchover).performClick();
            // The second switch must open id 1, the front camera registered in setUp.
            assertEquals(type.getSimpleName(), 1, ShadowCamera.getLastOpenedCameraId());
            screen.get().finish();
        }
    }

    @Test
    public void microphoneShutDownBeforeItsThreadRunsIsReleased() throws Exception {
        // shutdown comes before start, yet the thread must still end within the join and leave its
        // AudioRecord stopped.
        AudioSender sender = new AudioSender(TvStandIn.HOST, 25123);
        sender.shutdown();
        sender.start();
        sender.join(3000);
        AudioRecord record = ReflectionHelpers.getField(sender, "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
    }

    /** The command reader on the app's connection ends when the TV closes it, and when the connection is already closed. */
    @Test
    public void commandReaderEndsWithItsConnection() throws Exception {
        CommandReader reader = new CommandReader(command -> { }, app);
        Thread thread = new Thread(reader);
        thread.start();
        // Stopping TvStandIn closes its side of the connection; the reader must then end within 2
        // s.
        tv.stop();
        assertTrue("reader left running after the TV closed", ends(thread, reader));
        // Second case: the app's socket is closed before a new reader starts.
        app.getSocket().close();
        reader = new CommandReader(command -> { }, app);
        thread = new Thread(reader);
        thread.start();
        assertTrue("reader left running on a closed connection", ends(thread, reader));
    }

    private static boolean ends(Thread thread, CommandReader reader) throws InterruptedException {
        thread.join(2000);
        boolean ended = !thread.isAlive();
        // stop runs whether or not the thread ended, so a reader still running is stopped before
        // the assertion fails.
        reader.stop();
        return ended;
    }

    /** Connects as the connect screen does: SocketClient's auth connection, handed to the app. */
    private static void connect(final ContextApp app) throws InterruptedException {
        new SocketClient(app, app).connect(TvStandIn.HOST, new SocketClient.SocketCallback() {
            @Override
            public void onConnected(Socket socket) {
                app.setConnectionWithName(socket, TvStandIn.HOST, "", 8121);
            }

            @Override
            public void onError(String message) {
            }
        });
        // Waits up to 5 s for the app to hold a socket; on timeout it returns quietly and later
        // waits fail.
        long end = System.currentTimeMillis() + 5000;
        while (app.getSocket() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /**
     * The preview surface comes up and the screen starts the camera's preview. Robolectric's holder has no
     * Surface, so the screen keeps its own 320x240 preview size: the camera is set to it.
     */
    private static Camera startPreview(android.app.Activity screen, Class<?> type) {
        Camera camera = ReflectionHelpers.getStaticField(type, "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        SurfaceView view = screen.findViewById(R.id.cameraview);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Each callback gets format 0 and 1280x720; the screen is expected to start its
            // preview from this call.
            callback.surfaceChanged(holder, 0, 1280, 720);
        }
        return camera;
    }

    private static String previewSize(Camera camera) {
        // The shadow's stored preview size, formatted WxH as the TV log lines are compared
        // against.
        ShadowCamera.ShadowParameters parameters = shadowOf(camera.getParameters());
        return parameters.getPreviewWidth() + "x" + parameters.getPreviewHeight();
    }

    /** Feeds NV21 preview frames at about 30 a second until the condition holds (at most 5 s). */
    private static void feedUntil(Camera camera, BooleanSupplier done) throws InterruptedException {
        ShadowCamera.ShadowParameters size = shadowOf(camera.getParameters());
        int width = size.getPreviewWidth(), height = size.getPreviewHeight();
        // 320x240 needs 76800 luma and 38400 chroma bytes, 115200 in all; one buffer is reused for
        // every frame.
        byte[] frame = new byte[width * height * 3 / 2];
        long end = System.currentTimeMillis() + 5000;
        for (int n = 0; !done.getAsBoolean(); n++) {
            // Checked before every frame, so the loop fails after 5 s instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (int i = 0; i < width * height; i++) {
                // Luma ramps by column and shifts by 8 each frame so frames differ; in frame 2,
                // column 10 gets 26, and chroma stays 0.
                frame[i] = (byte) ((i % width + n * 8) & 0xFF);
            }
            shadowOf(camera).invokePreviewCallback(frame);
            // Main-thread work posted by the callback runs before the next frame.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(33);
        }
    }
}
