/*
 * Runs an Android service that initializes the shared MeasurementManager with the application
 * context when created. Bound clients get a binder that returns this service instance, and
 * unbinding stops the service.
 */
package fr.inria.mimove.quantifiedself.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;

public class AirMeasurementService extends Service {
    private static final String Tag = "AirMeasurementService";

    public class MeasurementsServiceBinder extends Binder {

        public AirMeasurementService getService() {
            return AirMeasurementService.this;
        }
    }
    /**
     * One binder is reused for every bind, so clients in the same process can call the service
     * directly.
     */
    private final IBinder _Binder = new MeasurementsServiceBinder();

    @Override
    public void onCreate() {
        MeasurementManager.getInstance().init(getApplicationContext());
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.d("AirMeasurementService", "send aqi request");

        // A sticky start asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return the interface
        return _Binder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        stopSelf();
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
}
