/*
 * Singleton that turns accelerometer and magnetometer readings into a compass heading and notifies
 * registered listeners. startUpdatingHeadings registers this object for both sensors at the
 * fastest rate, but only if a magnetometer exists. Each reading updates the vector for its sensor,
 * and then the rotation matrix is rebuilt, remapped and converted to an azimuth in radians. The
 * stored direction, and the listener notification, change only when the azimuth moves by more than
 * one radian. Listeners are kept in a list guarded by its own lock.
 */
package com.teldafen.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.models.TKLogger;
import com.teldafen.ui.activities.map.MapHelper;

import java.util.ArrayList;

public class HeadingService implements SensorEventListener {

    public interface Listener {
        void headingModified(float r);
    }

    /**
     * Created when the class loads; because the constructor also assigns instance, any later new
     * HeadingService() replaces what get() returns.
     */
    private static HeadingService instance = new HeadingService();
    public static HeadingService get() {
        return instance;
    }

    public static void addListener(Listener l) {
        get()._addListener(l);
    }

    public static void removeListener(Listener l) {
        get()._removeListener(l);
    }

    private SensorManager sensorManager;
    private float direction;
    private float[] mGData = new float[3];
    private float[] mMData = new float[3];
    private float[] mR = new float[16];
    private float[] mI = new float[16];
    private float[] mOrientation = new float[3];
    private ArrayList<Listener> listeners = new ArrayList<>();

    public HeadingService() {
        instance = this;
    }

    /**
     * Each call fetches a fresh SensorManager from the application context. Without a magnetic
     * sensor nothing is registered; a missing accelerometer is simply skipped.
     */
    public void startUpdatingHeadings() {
        sensorManager = (SensorManager)TKApp.getCtx().getSystemService(Context.SENSOR_SERVICE);
        Sensor gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (msensor == null) {
            TKLogger.logMsg("HeadingService NOT started: no magnetic sensor found.", Log.ERROR);
        } else {

            TKLogger.logMsg("HeadingService started", Log.ERROR);

            if (gsensor != null) {
                sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Unregisters this listener from every sensor it was registered for; does nothing when updates
     * were never started.
     */
    public void stopUpdatingHeading() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        sensorManager = null;
    }

    public float getDirection() {
        return direction;
    }

    private void _addListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }

    }

    private void _removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Only event 0 is handled. Listeners are called while the list lock is held, and each receives
     * the current direction.
     */
    private void fireEvent(int event) {
        synchronized (listeners) {
            for (Listener l : listeners) {
                switch (event) {
                    case 0:
                        l.headingModified(getDirection());
                        break;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        float[] data;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                data = mGData;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                data = mMData;
                break;
            default:
                return;
        }

        // Only the first three values (x, y, z) are copied into the shared vector for that sensor
        // type.
        for (int i = 0; i < 3; i++)
            data[i] = event.values[i];


        // Get the current heading from the sensor, then notify the listeners of the
        // change.
        SensorManager.getRotationMatrix(mR, mI, mGData, mMData);

        // Scratch matrix for the rotation, allocated on each reading and remapped so that the
        // device Z axis takes the role of Y.
        float[] tmp = new float[mR.length];
        SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X, SensorManager.AXIS_Z, tmp);

        SensorManager.getOrientation(tmp, mOrientation);

        // Azimuth in radians, in the range -pi to pi.
        float df = mOrientation[0];

        // Changes of one radian or less are ignored. From 0.2, a reading of 1.0 (difference 0.8)
        // is dropped, while 1.5 (difference 1.3) becomes the new direction and fires event 0.
        if (Math.abs(direction - df) > 1) {
            direction = df;
            Log.e("HEADING","Found new Heading : "+direction+" in degrees:"+MapHelper.radToDegree(direction));
            fireEvent(0);
        }
    }
}
