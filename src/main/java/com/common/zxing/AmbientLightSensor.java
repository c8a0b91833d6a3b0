/*
 * Turns the torch on or off from ambient light readings. start() stores the callback and reads the
 * front-light preference. Only in AUTO mode, and only when the device has a light sensor, does it
 * register this object for readings. Each reading then drives the torch through the stored
 * callback. stop() unregisters the listener and drops both the callback and the sensor.
 */
package com.common.zxing;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.common.zxing.camera.FrontLightMode;
import com.common.zxing.camera.TorchCallback;

/**
 * @description:环境光线传感器实现,光线暗时打开闪光灯,光线亮时关闭
 */
public class AmbientLightSensor implements SensorEventListener {

    private final Context context;
    private Sensor lightSensor;
    private TorchCallback callback;

    public AmbientLightSensor(Context context) {
        this.context = context;
    }

    /**
     * In any mode but AUTO, start() stores the callback but leaves lightSensor null, so this call
     * does nothing and that callback stays set.
     */
    public void stop() {
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            callback = null;
            lightSensor = null;
        }
    }

    public void start(TorchCallback callback) {
        this.callback = callback;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        FrontLightMode flashlightSetting = FrontLightMode.readPref(prefs);
        // In other modes no listener is registered, so onSensorChanged is never called and the
        // callback is never used.
        if (flashlightSetting == FrontLightMode.AUTO) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float ambientLightLux = sensorEvent.values[0];
        // Reading the field once into a local means the null check and the call use the same
        // reference, even if stop() clears the field between them.
        TorchCallback currentCallback = callback;
        if (currentCallback != null) {
            // values[0] of a light sensor is in lux. The two thresholds form a dead band: 30 lux
            // turns the torch on, 500 turns it off, and 100 leaves it as it was, so small changes
            // in light near one limit do not toggle it.
            if (ambientLightLux <= 45.0f) {
                // dark
                currentCallback.setTorch(true);
            } else if (ambientLightLux >= 450.0f) {
                // bright
                currentCallback.setTorch(false);
            }
        }
    }
}
