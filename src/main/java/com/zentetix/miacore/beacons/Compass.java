/*
 * Listens to the rotation vector sensor between start() and stop(). Each reading becomes an
 * azimuth in degrees, which getHeading() returns until the next reading.
 */
package com.zentetix.miacore.beacons;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The device heading (degrees from north, 0-360) from the rotation vector sensor, kept while
 * started. Without the sensor the heading stays 0.
 */
public class Compass implements SensorEventListener {

    private final SensorManager sensorManager;
    private float heading;

    public Compass(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        // With no sensor manager or no rotation vector sensor, nothing registers and the heading
        // is never updated.
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Removes this listener from every sensor it was registered for; it can be called even if
     * start() registered nothing.
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public float getHeading() {
        return heading;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotation = new float[9];
        float[] orientation = new float[3];
        // Turns the rotation vector into a 3x3 rotation matrix; orientation[0] then holds the
        // azimuth in radians, from -π to π.
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        // Adding 360 before the modulo moves negative angles into range. For example, -90° gives
        // 270°, and 90° gives 450 % 360 = 90°.
        heading = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
