/*
 * Exercises RemoteMainActivity in both its modes against a TvStandIn whose log keeps each command
 * line it receives: the TV's picture with touch, pen and screenshot tools, and the remote pad with
 * keys and a touch pad. The socket drains, FrameAssembler and two button widgets are also tested
 * on their own. setUp starts the TV, connects the app to it and resets the static tool mode;
 * tearDown destroys any screen still open, clears the static feature flag and stops the TV. until
 * waits while stepping the main looper, touch sends one raw motion event, point reads coordinates
 * from the log, and key finds a key button by its keyCode field.
 */
package com.zalletia.hisenseshare.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.h3c.android.MagicShare.R;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.HisenseClientActivity;
import com.zalletia.hisenseshare.tvremote.widget.AutoResizeTextButton;
import com.zalletia.hisenseshare.tvremote.widget.ButtonEvent;
import com.zalletia.hisenseshare.tvremote.widget.KeyCodeButton;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.event.EventMessage;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.TvStandIn;

/** The TV's screen (main screen's iv_mirro_tv) and the remote pad (iv_remote_tv), against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteMainActivityTest {
    private TvStandIn tv;
    private ContextApp app;
    /**
     * Left null by tests that build no screen or destroy it themselves, so tearDown skips it.
     */
    private ActivityController<RemoteMainActivity> controller;
    private RemoteMainActivity screen;

    @Before
    public void setUp() throws Exception {
        tv = new TvStandIn().start();
        app = (ContextApp) RuntimeEnvironment.getApplication();
        // The app holds an open socket to the TV before any screen starts.
        app.setConnection(new Socket(TvStandIn.HOST, 8121), TvStandIn.HOST, 8121);
        // the tool mode is static: a new screen starts in touch mode
        ReflectionHelpers.setStaticField(RemoteMainActivity.class, "currentMode", 0);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // featureEnabled is static as well; the screenshot tests turn it on, and it must not reach
        // later tests.
        HisenseClientActivity.featureEnabled = false;
        tv.stop();
    }

    /** As HisenseClientActivity.openRemoteMirror starts it. */
    private void startMirror() {
        start(new Intent(app, RemoteMainActivity.class).putExtra("startMirror", true).putExtra("currentSource", 0));
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(RemoteMainActivity.class, intent).setup();
        screen = controller.get();
    }

    /**
     * Checks before each step, so a condition already true costs no looper time; returns false on
     * timeout so the caller can assert it.
     */
    private boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(20);
        }
        return true;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event in view-local coordinates, with down and event time both now and
        // no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** x and y of the last logged command starting with prefix. */
    private float[] point(String prefix) {
        String last = null;
        // The whole log is scanned so the latest matching line wins.
        for (String l : tv.log()) {
            if (l.startsWith(prefix)) {
                last = l;
            }
        }
        assertNotNull(tv.log().toString(), last);
        // Takes the two numbers after ={, e.g. ={640.5,-3 gives 640.5 and -3; the test fails if
        // the line has no such pair.
        Matcher m = Pattern.compile("=\\{([-\\d.]+),([-\\d.]+)").matcher(last);
        assertTrue(last, m.find());
        return new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))};
    }

    @Test
    public void showsTheTvFrameAndSendsATapAndADragInTheTvsSpace() {
        startMirror();
        // The mirror start shows as SWICHEVENT 1, the pad start further down as SWICHEVENT 0.
        assertTrue(tv.waitFor("SWICHEVENT 1", 2000));
        final ImageView image = screen.findViewById(R.id.full_touchPad_mouse);
        assertTrue(until(() -> image.getDrawable() instanceof BitmapDrawable, 5000));
        Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The TV's frames are 320 pixels wide, shown scaled to the view's width.
        assertEquals(320, frame.getWidth());
        // the stand-in's picture: dark blue
        assertTrue(Color.blue(frame.getPixel(2, 2)) > Color.red(frame.getPixel(2, 2)) + 40);

        // a tap in the middle of the shown picture is the middle of the 1280x720 touch space
        float w = image.getWidth(), h = image.getHeight(), shown = 180 * w / 320;
        // A 320 by 180 frame scaled to width w is 180*w/320 tall and centred vertically, so the
        // view's centre is the picture's centre.
        touch(image, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(image, MotionEvent.ACTION_UP, w / 2, h / 2);
        // The logged suffix follows MotionEvent's action codes (0 down, 1 up, 2 move); waiting for
        // the up makes the down's position readable.
        assertTrue(tv.waitFor("MIRRORTOUCHEVENT 1", 2000));
        float[] p = point("MIRRORTOUCHEVENT 0");
        // Within 8 px of (640, 360), half of 1280 by 720.
        assertEquals(640, p[0], 8);
        assertEquals(360, p[1], 8);

        // a drag to the top left corner of the picture
        touch(image, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        // The picture's top edge is (h - shown)/2 below the view's top, and x 0 is its left edge,
        // so the TV point should be (0, 0).
        touch(image, MotionEvent.ACTION_MOVE, 0, (h - shown) / 2);
        touch(image, MotionEvent.ACTION_UP, 0, (h - shown) / 2);
        assertTrue(tv.waitFor("MIRRORTOUCHEVENT 2", 2000));
        p = point("MIRRORTOUCHEVENT 2");
        assertEquals(0, p[0], 8);
        assertEquals(0, p[1], 8);
    }

    @Test
    public void thePenDrawsOnTheTvAndTheToolbarSendsHome() {
        startMirror();
        screen.findViewById(R.id.btn_pen).performClick();
        // The TV reports drawing once the pen tool is on; its pen style follows.
        assertTrue(until(() -> tv.drawing(), 2000));
        assertTrue(tv.waitFor("PEN_STYLE", 2000));
        View paint = screen.findViewById(R.id.my_paint_view);
        assertEquals(View.VISIBLE, paint.getVisibility());
        touch(paint, MotionEvent.ACTION_DOWN, 10, 20);
        touch(paint, MotionEvent.ACTION_MOVE, 30, 40);
        touch(paint, MotionEvent.ACTION_UP, 30, 40);
        // The pen's strokes reach the TV as PAINT_MSG lines.
        assertTrue(tv.waitFor("PAINT_MSG 0 ", 2000));
        assertTrue(tv.waitFor("PAINT_MSG 1 ", 2000));
        // no touch goes to the TV while the pen is on
        assertTrue(tv.log().stream().noneMatch(l -> l.startsWith("MIRRORTOUCHEVENT")));

        screen.findViewById(R.id.btn_home_pro).performClick();
        // 3 is KEYCODE_HOME; the home button also switches the pen off and hides the paint view.
        assertTrue(tv.waitFor("KEYEVENT 3", 2000));
        assertTrue(until(() -> !tv.drawing(), 2000));
        assertEquals(View.GONE, paint.getVisibility());
    }

    @Test
    public void theTvsKeyboardRequestShowsTheImeAndTypingGoesToTheTv() {
        startMirror();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The TV's keyboard request is addressed to SENSOR_PORT on the loopback address.
        tv.sendKeyboardRequest(true, new InetSocketAddress("127.0.0.1", TvStandIn.SENSOR_PORT));
        assertTrue(until(() -> shadowOf(imm).isSoftInputVisible(), 3000));

        EditText input = screen.findViewById(R.id.pesudo_edittest);
        // append changes the field as typing would; the text reaches the TV in a CONTENT line.
        input.append("hi");
        assertTrue(tv.log().toString(), tv.waitFor("CONTENT 0 0 hi", 2000));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(tv.waitFor("KEYEVENT 66", 2000));
        // one press of Enter is one Enter on the TV (the delete after it comes in order)
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // 67 is KEYCODE_DEL; once it is logged, any repeated Enter sent before it is logged too,
        // so counting 66 (KEYCODE_ENTER) after a down and an up is sound.
        assertTrue(tv.waitFor("KEYEVENT 67", 2000));
        assertEquals(1, tv.log().stream().filter(l -> l.startsWith("KEYEVENT 66")).count());
    }

    @Test
    public void aScreenshotOfTheTvLandsInTheGallery() {
        // Saving to Pictures needs the storage permission, and this screenshot path runs with the
        // static feature flag on.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HisenseClientActivity.featureEnabled = true;
        startMirror();
        screen.findViewById(R.id.btn_screen_pro).performClick();
        // The saved picture is handed to the media scanner, whose shadow keeps the path.
        assertTrue(until(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty(), 5000));
        File shot = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(shot.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        assertTrue(shot.length() > 0);
    }

    @Test
    public void aScreenshotTheTvDoesNotAnswerSaysItFailed() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HisenseClientActivity.featureEnabled = true;
        startMirror();
        // Stopped before the click, so no picture can come back.
        tv.stop();
        screen.findViewById(R.id.btn_screen_pro).performClick();
        // A toast is the only sign left of the failure, and nothing reaches the scanner.
        assertTrue(until(() -> ShadowToast.getLatestToast() != null, 6000));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void theDisconnectEventClosesItAndTurnsTheTvMouseOff() {
        startMirror();
        EventBus.getDefault().post(new EventMessage(1));
        // idle() runs whatever the post queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(tv.waitFor("MOUSEENABLEEVENT 0", 2000));
    }

    /** The remote pad: HisenseClientActivity.openNewRemote starts the screen with no extras. */
    @Test
    public void theRemotePadsKeysAndPadMoveTheTv() {
        // Read before the screen starts, so the key is checked as one step up from wherever the
        // TV's volume was.
        int volume = tv.volume();
        start(new Intent(app, RemoteMainActivity.class));
        assertTrue(tv.waitFor("SWICHEVENT 0", 2000));
        // Found by keyCode among the descendants of ll_keys; the key is pressed by raw touch, down
        // then up.
        KeyCodeButton volumeUp = key(screen.findViewById(R.id.ll_keys), ButtonEvent.VOLUME_UP);
        touch(volumeUp, MotionEvent.ACTION_DOWN, 5, 5);
        touch(volumeUp, MotionEvent.ACTION_UP, 5, 5);
        // 24 is KEYCODE_VOLUME_UP.
        assertTrue(tv.waitFor("KEYEVENT 24", 2000));
        assertEquals(volume + 1, tv.volume());

        View pad = screen.findViewById(R.id.full_touchPad_mouse);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_UP, 10, 10);
        // In pad mode, touches reach the TV as TOUCHEVENT, not MIRRORTOUCHEVENT.
        assertTrue(tv.waitFor("TOUCHEVENT 1", 2000));
    }

    @Test
    public void closingTheRemoteReleasesTheAccelerometer() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer so the screen has one to register for.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start(new Intent(app, RemoteMainActivity.class));
        assertTrue(shadowOf(sensors).hasListener(screen));
        controller.pause().stop().destroy();
        // Nulled so tearDown does not destroy it a second time.
        controller = null;
        assertFalse(shadowOf(sensors).hasListener(screen));
    }

    @Test
    public void aTvThatCannotBeReachedLeavesNoClosedConnectionBehind() {
        start(new Intent(app, RemoteMainActivity.class));
        // A device result naming port 1 on the TV's host, where nothing answers; the failed
        // connect must leave no socket at all, not a closed one.
        screen.onActivityResult(20, Activity.RESULT_OK, new Intent().putExtra("deviceIp", TvStandIn.HOST).putExtra("devicePort", 1));
        assertNull(app.getSocket());
    }

    @Test
    public void drainingAConnectionTheTvClosedEnds() throws Exception {
        // Taken before the TV stops, so both drains read the socket that the TV's stop closes.
        Socket socket = app.getSocket();
        tv.stop();
        Thread commands = new Thread(() -> new RemoteCommands(app).drainSocket());
        Thread apps = new Thread(() -> new AppsInfoCache().drainSocket(socket));
        for (Thread t : new Thread[]{commands, apps}) {
            // Daemon threads cannot hold the JVM if a drain never ends; the joins bound the wait
            // to 3 s each.
            t.setDaemon(true);
            t.start();
        }
        commands.join(3000);
        apps.join(3000);
        assertFalse(commands.isAlive());
        assertFalse(apps.isAlive());
    }

    private static byte[] piece(int index, int last, int total, int length) {
        // A 44-byte header followed by length payload bytes, big-endian as ByteBuffer writes by
        // default: 1 at offset 0, total at 16, index at 20, last at 24, length at 36 and 7 at 40.
        ByteBuffer b = ByteBuffer.allocate(44 + length);
        b.putInt(0, 1).putInt(16, total).putInt(20, index).putInt(24, last).putInt(36, length).putInt(40, 7);
        return b.array();
    }

    @Test
    public void aFrameOfTwoPacketsEndedByTheNextFrameIsGood() {
        FrameAssembler assembler = new FrameAssembler();
        List<String> frames = new ArrayList<String>();
        assembler.setListener((id, stream, good, ip) -> frames.add(stream.size() + " " + good));
        // 1406 + 494 = 1900, the total; packets 0 and 1 complete the frame with last index 1.
        assembler.handlePacket(null, piece(0, 1, 1900, 1406));
        assembler.handlePacket(null, piece(1, 1, 1900, 494));
        // The finished frame is reported as this next frame's first packet arrives, so the list
        // then holds exactly one frame of 1900 bytes, marked good.
        assembler.handlePacket(null, piece(0, 1, 1900, 1406));
        assertEquals(Arrays.asList("1900 true"), frames);
    }

    @Test
    public void buttonsMadeInCodeDrawTheirLabelAndShrunkTextGrowsBack() {
        KeyCodeButton key = new KeyCodeButton(app);
        key.setText("OK");
        // Laid out and drawn without inflation, so the label is drawn with the defaults a button
        // made in code has; the test passes if draw does not throw.
        key.layout(0, 0, 100, 50);
        key.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));

        AutoResizeTextButton button = new AutoResizeTextButton(app);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        button.setText("Volume");
        // Volume at 40 px does not fit 100 by 20 and shrinks; given 400 by 100, it returns to the
        // 40 px set.
        button.resizeText(100, 20);
        assertTrue(button.getTextSize() < 40);
        button.resizeText(400, 100);
        assertEquals(40, button.getTextSize(), 0.01);
    }

    private static KeyCodeButton key(View v, ButtonEvent event) {
        // keyCode is compared by identity; the search is depth first and returns the first match
        // in child order, or null.
        if (v instanceof KeyCodeButton && ReflectionHelpers.getField(v, "keyCode") == event) {
            return (KeyCodeButton) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                KeyCodeButton found = key(((ViewGroup) v).getChildAt(i), event);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
