/*
 * Drives the air mouse activity, launched with a MAIN intent, against the TvStandIn held by a
 * MediaRig, and checks each effect through the text lines the TV logs. Sensors are added to
 * Robolectric's shadow SensorManager before start(), so they exist when the activity is set up.
 * start() then waits for the TV to log mouse enabling. tearDown finishes the screen if needed,
 * walks the controller down and closes the rig, and it relies on start() having run in every test.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.belnenex.sensormonitor.ResponseThread;
import com.h3c.android.MagicShare.R;
import com.zalletia.hisenseshare.tvremote.KeyboardActivity;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubs.TvStandIn;

/** The air mouse, started as the launcher entry, and the keyboard screen it opens, against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AirMouseTest {
    /**
     * Holds the app, the TV and the polling helpers until and count; it is made fresh for each
     * test and closed in tearDown.
     */
    private MediaRig rig;
    private ActivityController<AirMouseActivity> controller;
    private AirMouseActivity screen;

    @Before
    public void setUp() throws Exception {
        rig = new MediaRig();
    }

    @After
    public void tearDown() {
        // This is guarded because a test may already have closed the screen through its close
        // control.
        if (!screen.isFinishing()) {
            screen.finish();
        }
        // Both controller and screen are set by start(), which each test calls, so they are not
        // null here.
        controller.pause().stop().destroy();
        rig.close();
    }

    private void start() {
        // setup() runs create, start and resume, so the activity has registered its sensor
        // listener and spoken to the TV by the time it returns.
        controller = Robolectric.buildActivity(AirMouseActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        screen = controller.get();
        // The remaining steps of each test build on the session this enable line opens.
        assertTrue(rig.tv.waitFor("MOUSEENABLEEVENT 1", 2000));
    }

    /**
     * Sends one touch at (5,5) with equal down and event times; these coordinates only need to
     * fall inside the view. A DOWN followed by an UP reads as a tap.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void theGyroscopeMovesTheTvCursorAndTheControlsReachTheTv() {
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        SensorManager sensors = (SensorManager) rig.app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before start() so that it is present when the activity looks for it
        // during setup.
        shadowOf(sensors).addSensor(gyroscope);
        start();
        // the cursor starts in the middle of the size GETFBINFO tells
        assertTrue(rig.until(() -> (float) ReflectionHelpers.getField(screen, "cursorX") == 960f, 2000));
        // turning the phone left moves the cursor left by 30 / (0.06 * 100)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{0, 0, 1}).setTimestamp(1).build(), gyroscope);
        // The log passed as the message prints every received line if the wait fails. With x at
        // 960 and a step of 30 / (0.06 * 100) = 5, x becomes 955 while y stays 540. The trailing
        // -1 marks a plain move, where the tap below sends 1.
        assertTrue(rig.tv.log().toString(), rig.tv.waitFor("GYROSCOPEEVENT 955.0 540.0 -1", 2000));
        // a tap on the pad clicks there
        touch(screen.findViewById(R.id.full_touchPad_mouse), MotionEvent.ACTION_DOWN);
        touch(screen.findViewById(R.id.full_touchPad_mouse), MotionEvent.ACTION_UP);
        assertTrue(rig.tv.waitFor("GYROSCOPEEVENT 955.0 540.0 1", 2000));
        touch(screen.findViewById(R.id.home), MotionEvent.ACTION_UP);
        // The home control acts on ACTION_UP alone and reaches the TV as key code 3, Android's
        // KEYCODE_HOME.
        assertTrue(rig.tv.waitFor("KEYEVENT 3", 2000));

        ((SeekBar) screen.findViewById(R.id.seekfactor)).setProgress(10);
        // Progress 10 is expected to be stored as 0.1, one hundredth of the bar value, in the
        // activity's own preferences.
        assertEquals(0.1f, screen.getPreferences(Context.MODE_PRIVATE).getFloat("DELTA_ACCELEROMETER", 0), 1e-6);
        SeekBar volume = screen.findViewById(R.id.vol_progresss);
        volume.setProgress(12);
        // The volume is expected to go out when tracking stops, so that callback is called by
        // hand, as a released drag would call it.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertTrue(rig.until(() -> rig.tv.volume() == 12, 2000));

        screen.onClickClose(null);
        // Closing is expected to switch the TV's mouse mode off again.
        assertTrue(rig.tv.waitFor("MOUSEENABLEEVENT 0", 2000));
    }

    @Test
    public void afterATapTheAccelerometerMovesTheTvCursorWithoutClicking() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) rig.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        start();
        // The tap comes first, because the readings are expected to move the cursor only after it.
        // The tap itself logs a click at 0.0 0.0.
        touch(screen.findViewById(R.id.full_touchPad_mouse), MotionEvent.ACTION_DOWN);
        touch(screen.findViewById(R.id.full_touchPad_mouse), MotionEvent.ACTION_UP);
        assertTrue(rig.tv.waitFor("AIRMOUSEEVNET 0.0 0.0 1", 2000));
        // Two readings are sent with rising timestamps, and the second one shifts x by 2.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, 9.8f}).setTimestamp(1).build(), accelerometer);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{2, 0, 9.8f}).setTimestamp(2).build(), accelerometer);
        // Three events in all are expected: the tap's click and two more after the readings.
        assertTrue(rig.until(() -> rig.count("AIRMOUSEEVNET") == 3, 2000));
        List<String> log = rig.tv.log();
        // reduce((x, y) -> y) keeps the last matching line, so the check applies to the newest
        // event. That event must end in -1, a move and not a click.
        String move = log.stream().filter(l -> l.startsWith("AIRMOUSEEVNET")).reduce((x, y) -> y).get();
        assertTrue(log.toString(), move.endsWith(" -1"));
    }

    @Test
    public void turningThePhoneFreesTheOldScreensKeyboardListener() {
        start();
        // The listener is read from the private field before recreate, which destroys this
        // activity instance, whose listener socket must then be closed.
        ResponseThread listener = ReflectionHelpers.getField(screen, "keyboardListener");
        controller.recreate();
        screen = controller.get();
        assertTrue(listener.getSocket().isClosed());
    }

    @Test
    public void theTvsKeyboardRequestOpensTheKeyboardScreenWhoseTextGoesToTheTv() {
        start();
        // This is the phone's address as the TV sees it: loopback on TvStandIn.SENSOR_PORT.
        InetSocketAddress phone = new InetSocketAddress("127.0.0.1", TvStandIn.SENSOR_PORT);
        rig.tv.sendKeyboardRequest(true, phone);
        // A one-element array lets the lambda hand out the intent it polled, since
        // getNextStartedActivity removes each intent it returns.
        final Intent[] opened = new Intent[1];
        assertTrue(rig.until(() -> (opened[0] = shadowOf(screen).getNextStartedActivity()) != null, 3000));
        assertEquals(KeyboardActivity.class.getName(), opened[0].getComponent().getClassName());

        // The keyboard screen is built from the exact intent the air mouse started, so it gets the
        // same extras.
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, opened[0]).setup().get();
        ((EditText) keyboard.findViewById(R.id.et_keyboard)).append("tv");
        // Typed text is expected to reach the TV as a CONTENT line that carries the text.
        assertTrue(rig.tv.waitFor("CONTENT 0 0 tv", 2000));
        // Only ACTION_UP is dispatched, and Enter reaches the TV as key code 66, KEYCODE_ENTER.
        keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(rig.tv.waitFor("KEYEVENT 66", 2000));

        // A false request from the TV should make the keyboard screen finish.
        rig.tv.sendKeyboardRequest(false, phone);
        assertTrue(rig.until(keyboard::isFinishing, 3000));
    }
}
