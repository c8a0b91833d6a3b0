/*
 * Tests the QR scan path started from the connect screen. Setup points discovery at TvStandIn,
 * clears first_open, pauses the Choreographer, grants permissions and clicks the scan view. It
 * then builds CaptureActivity from the intent started for result and fires surfaceCreated on its
 * preview holder so the scanner can open its camera. feed hands that camera one preview frame,
 * either a QR code or plain grey. A frame holding TvStandIn's code must finish the scanner with
 * that code as its result, which the connect screen then connects from; a blank frame must leave
 * the scanner previewing.
 */
package com.common.zxing;

import static com.zalletia.hisenseshare.ConnectScreenTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.h3c.android.MagicShare.R;
import com.zalletia.escreen.util.PreferenceHelper;
import com.zalletia.hisenseshare.HisenseQRActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.TvStandIn;

/**
 * The QR scanner as the connect screen opens it: the shadow camera's preview frames are its input.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQrConnectTest {
    private TvStandIn tv;
    private ActivityController<HisenseQRActivity> connect;
    private ActivityController<CaptureActivity> scanner;
    private ShadowActivity.IntentForResult started;

    @Before
    public void openTheScanner() throws Exception {
        tv = new TvStandIn().name("Study").start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", 0).edit().putString("discovery_address", TvStandIn.HOST).commit();
        PreferenceHelper.putBoolean(app, "first_open", false);
        // The connecting icon turns without end: frames wait for the clock instead of chasing it.
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        connect = Robolectric.buildActivity(HisenseQRActivity.class, new Intent(app, HisenseQRActivity.class)).setup();
        connect.get().findViewById(R.id.iv_scanqr).performClick();
        // The lambda assigns the field to keep the intent, which it could not do with a local.
        assertTrue(until(() -> (started = shadowOf(connect.get()).getNextStartedActivityForResult()) != null, 3000));
        assertEquals(20, started.requestCode);
        scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) scanner.get().findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // Copied to an array first, so a callback that changes the registered list during
        // surfaceCreated cannot disturb the loop.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    @After
    public void tearDown() {
        tv.stop();
        // Null if setUp failed before the scanner was built.
        if (scanner != null) {
            scanner.pause().stop().destroy();
        }
        connect.pause().stop().destroy();
    }

    @Test
    public void aFrameWithTheTvsCodeIsReadAndTheConnectScreenConnectsFromIt() throws Exception {
        feed(tv.qrText());
        assertTrue(until(scanner.get()::isFinishing, 5000));
        Intent result = shadowOf(scanner.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        assertEquals(tv.qrText(), result.getStringExtra("result"));

        // The scanner's result goes back to the connect screen under the intent that screen
        // started.
        shadowOf(connect.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(until(connect.get()::isFinishing, 8000));
        assertEquals(200, shadowOf(connect.get()).getResultCode());
        assertTrue(tv.waitFor("sayHello", 2000));
    }

    @Test
    public void aFrameWithoutACodeLeavesTheScannerWaiting() throws Exception {
        feed(null);
        // A condition that never holds just lets 1000 ms pass, giving the decoder time to answer.
        until(() -> false, 1000);
        assertFalse(scanner.get().isFinishing());
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
    }

    /** Hands the camera one NV21 preview frame: the QR code of text in black on white, or plain grey. */
    private void feed(String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full luma plane followed by interleaved chroma at quarter resolution,
        // width*height*3/2 bytes; 640x480 gives 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 in every byte is mid grey with neutral chroma, which is the frame without a code.
        Arrays.fill(nv21, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    // Only luma is written: set modules become 0 (black) and the rest 255 (white),
                    // while chroma stays neutral.
                    nv21[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
