/*
 * Counts proximity-sensor changes during a polling window and records when each one happened, in
 * milliseconds from the window's start. startService registers this object as the sensor listener
 * and opens a window. onSensorChanged updates the near/far flag and, after the first event,
 * appends to the counter and the timestamp list. The getters report these only once that first
 * event has arrived. resetCounters opens a new window without re-registering.
 */
package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Vector;

/**
 * This sensor indicates physical proximity of some object
 * It has two levels usually : near, far
 */
public class ProximitySensorHelper implements SensorEventListener {

    private static final String Tag = "ProximitySensorHelper";

    /**
     * True when the sensor reports 0, which the code treats as an object being near.
     */
    private boolean proximityActivated;
    private int proximityAccuracy;
    private boolean isActive=false; // set once the first sensor event is received
    private SensorManager sensorManager;
    private Context context;
    private Sensor proximitySensor; // proximity sensor
    private long originTimestamp; // start of the current poll
    private Vector changeTimestamps = new Vector(); // ms since origin for current poll
     private int changeCounter; // changes counter since beginning of poll

    static ProximitySensorHelper singleton = null;

    private ProximitySensorHelper() {
        originTimestamp = System.currentTimeMillis();
        changeTimestamps = new Vector();
        changeCounter = 0;
    }

    private ProximitySensorHelper(Context applicationContext) throws NoSuchMethodException {
        context = applicationContext;
        Log.d(Tag, "created ProximitySensorHelper");
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // A missing sensor is only logged; startService still passes the default sensor, possibly
        // null, to registerListener.
        if (proximitySensor == null) {
            Log.d(Tag, "No Proximity Sensor Found!");
        }
    }


    /**
     * Synchronized so that concurrent first calls build a single instance; it returns null only
     * when the constructor throws NoSuchMethodException.
     */
    public synchronized static ProximitySensorHelper getSingleton(Context applicationContext) {
        try {
            if (singleton == null) {
                singleton = new ProximitySensorHelper(applicationContext);
            }
        } catch (NoSuchMethodException e) {
            return null;
        }
        return singleton;
    }

    public void stopService() {
        // The listener is registered from startService on, even before its first event.
        sensorManager.unregisterListener(this);
        // Clearing isActive makes the getters report 0 and an empty array until the first event
        // after the next start.
        if (isActive) {
            isActive = false;
        }
    }

    public void startService() {
        // A start while active is ignored and keeps the current window; while inactive, each call
        // registers again and reopens the window.
        if (!isActive) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
            changeCounter = 0;
            changeTimestamps.clear();
            originTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long delta;
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading of exactly 0 means near; any other distance means far.
            proximityActivated = (event.values[0] == 0) ? true : false;
        }
        // The first event after registration only marks the helper active and is not counted; each
        // later event adds one count and one timestamp.
        if (!isActive)
            isActive = true;
        else {
            changeCounter++;
            // Milliseconds since the window opened: an origin of 10,000 and an event at 12,500
            // store 2,500, boxed as a Long.
            delta =  System.currentTimeMillis() - originTimestamp;
            changeTimestamps.add(delta);
        }
        Log.d(Tag, "onSensorChanged "+proximityActivated+" cpt="+changeCounter);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
            proximityAccuracy = accuracy;
        }
        Log.d(Tag, "onAccuracyChanged " + proximityAccuracy);
    }

    /**
     * Returns the change counter when active, 0 otherwise
     * @return change counter
     */
    public int getChangeCounter() {
        // Reports 0 until the first event arrives, even if a count is left over from before
        // stopService.
        return isActive ? changeCounter : 0;
    }

    /**
     * Returns the change timestamps (ms since origin) when active, an empty array otherwise
     */
    public int[] getChangeTimestamps() {
        int changes[];
        if (!isActive) changes = new int[0];
        else {
            changes = new int[changeTimestamps.size()];
            for (int x=0; x<changeTimestamps.size() && x<changes.length; x++) {
                // Each Long is narrowed to int, which holds at most about 24.8 days of
                // milliseconds.
                changes[x] = ((Long)changeTimestamps.elementAt(x)).intValue();
            }
        }
        return changes;
    }

    /**
     * Opens a new window without touching the registration or isActive, so when already active the
     * next event is counted at once.
     */
    public void resetCounters() {
        changeCounter = 0;
        changeTimestamps.clear();
        originTimestamp = System.currentTimeMillis();
    }

    public boolean isProximityActivated() {
        Log.d(Tag, "isProximityActivated "+proximityActivated);
        return proximityActivated;
    }

    public void setProximityActivated(boolean proximityActivated) {
        this.proximityActivated = proximityActivated;
    }

    public int getProximityAccuracy() {
        return proximityAccuracy;
    }

    public void setProximityAccuracy(int proximityAccuracy) {
        this.proximityAccuracy = proximityAccuracy;
    }

    public boolean isActive() {
        return isActive;
    }
}
