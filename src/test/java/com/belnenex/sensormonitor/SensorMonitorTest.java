/*
 * Tests sensorMonitorActivity with a socket to TvStandIn registered as the app's connection before
 * each test. Sensors are added through Robolectric's SensorManager shadow, views are clicked to
 * switch the accelerometer, and events are pushed straight to the registered listeners. Each check
 * waits for a matching TvStandIn log line and shows the full log on failure. tearDown takes a
 * built activity through pause, stop and destroy, then stops TvStandIn.
 */
package com.belnenex.sensormonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.h3c.android.MagicShare.R;
import com.zalletia.hisenseshare.ContextApp;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubs.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class SensorMonitorTest {
    private TvStandIn tv;
    private ContextApp app;
    private ActivityController<sensorMonitorActivity> controller;

    @Before
    public void setUp() throws Exception {
        tv = new TvStandIn().start();
        app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setConnection(new Socket(TvStandIn.HOST, 8121), TvStandIn.HOST, 8121);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The second test tears its activity down itself and nulls controller, so the
            // lifecycle does not run twice.
            controller.pause().stop().destroy();
        }
        tv.stop();
    }

    private long count(String fragment) {
        // Counts log lines containing the fragment anywhere, to spot a command sent more than
        // once.
        return tv.log().stream().filter(l -> l.contains(fragment)).count();
    }

    @Test
    public void theSwitchTurnsTheAccelerometerOnAndOffOnTheTvAndItsSamplesStreamThere() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        controller = Robolectric.buildActivity(sensorMonitorActivity.class).setup();

        // the gyroscope switch asks nothing of the TV's accelerometer
        controller.get().findViewById(R.id.tuoluoyi).performClick();
        // The first click on zhongli must send the on line, and the second click the off line.
        controller.get().findViewById(R.id.zhongli).performClick();
        assertTrue(tv.waitFor("sensor 258 accelerometer on", 2000));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{1.5f, -2f, 9.5f}).setAccuracy(3).setTimestamp(1).build(), accelerometer);
        // Type 1 is Sensor.TYPE_ACCELEROMETER; floats print Java-style, so -2f appears as -2.0.
        assertTrue(tv.log().toString(), tv.waitFor("sensor 257 x=1.5 y=-2.0 z=9.5 accuracy=3 type=1", 2000));
        controller.get().findViewById(R.id.zhongli).performClick();
        assertTrue(tv.waitFor("sensor 259 accelerometer off", 2000));
        // The 300 ms wait gives a late duplicate time to arrive before counting.
        SystemClock.sleep(300);
        // One of each: the earlier click on the other switch must not have sent either line.
        assertEquals(tv.log().toString(), 1, count("sensor 258"));
        assertEquals(tv.log().toString(), 1, count("sensor 259"));
    }

    @Test
    public void samplesTakenWhilePausedKeepTheirValuesAndClosingReleasesTheSensor() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        controller = Robolectric.buildActivity(sensorMonitorActivity.class).setup();
        sensorMonitorActivity screen = controller.get();
        screen.findViewById(R.id.zhongli).performClick();
        assertTrue(tv.waitFor("sensor 258 accelerometer on", 2000));

        // the framework hands over one event object again and again with new values
        controller.pause();
        // One event object is mutated below, so a listener that kept the object instead of copying
        // its values would send 4.0 twice.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{1f, 2f, 3f}).setAccuracy(3).setTimestamp(1).build();
        shadowOf(sensors).sendSensorEventToListeners(event, accelerometer);
        event.values[0] = 4f;
        shadowOf(sensors).sendSensorEventToListeners(event, accelerometer);
        controller.resume();
        assertTrue(tv.log().toString(), tv.waitFor("sensor 257 x=1.0 y=2.0 z=3.0", 2000));
        assertTrue(tv.waitFor("sensor 257 x=4.0 y=2.0 z=3.0", 2000));

        // Read by reflection before destroy, so its socket can be checked once the activity is
        // gone.
        ResponseThread listener = ReflectionHelpers.getField(screen, "responseThread");
        controller.pause().stop().destroy();
        controller = null;
        // The activity itself is the listener checked here; destroy must have unregistered it.
        assertFalse(shadowOf(sensors).hasListener(screen));
        assertTrue(listener.getSocket().isClosed());
    }
}
