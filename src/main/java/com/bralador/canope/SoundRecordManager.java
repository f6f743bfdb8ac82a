/*
 * Bridges JS recording requests to the noise monitors and back. startRecord or
 * startCalibrationRecord launches a monitor with this module as its callback. onChange emits the
 * result to JS as EventReminder and keeps it. A later saveTBMeasurementAt or saveBiasReference
 * call adds the JS-supplied values, stores and sends it. The calls must come in that order, and a
 * second start before onChange changes which field the next result lands in.
 */
package com.bralador.canope;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitoringHelper;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;

import java.util.HashMap;
import java.util.Map;

public class SoundRecordManager extends ReactContextBaseJavaModule implements NoiseMonitoringHelper.NoiseMonitoringCallback {

    /**
     * Holds the last non-calibration result. It is not cleared after saving, so a repeated save
     * stores the same measurement again.
     */
    private Measurement currentMeasurement;
    private Measurement calibrationMeasurement;
    /**
     * Routes the next onChange result to one of the two fields. Each start call sets it, and it is
     * cleared after a bias reference is saved.
     */
    private boolean isForCalibration;

    public SoundRecordManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SoundRecordManager";
    }

    // Method exported to JS
    @ReactMethod
    public void startRecord(Integer duration, String selectedGroup) {
        isForCalibration = false;

        // A null or empty group picks TohuBahutNoiseMonitor; any other value selects
        // GroupNoiseMonitorHelper. The group id itself is only attached at save time.
        if (selectedGroup == null || selectedGroup.length() == 0) {
            // start Tohu Bahut record
            TohuBahutNoiseMonitor noiseMonitoringHelper = new TohuBahutNoiseMonitor(this.getCurrentActivity().
                    getApplicationContext(), duration*1000, this);
            // Duration arrives in seconds and is passed on in milliseconds; for example, 10
            // becomes 10000.
            noiseMonitoringHelper.senseCore(false, duration*1000, false);
        } else {
            // start group record
            GroupNoiseMonitorHelper noiseHelper = new GroupNoiseMonitorHelper(this.getCurrentActivity(), duration*1000, this);
            noiseHelper.senseCore(false, duration*1000, false);
        }
    }

    // Method exported to JS
    @ReactMethod
    public void startCalibrationRecord(Integer duration) {
        isForCalibration = true;
        NoiseCalibrationMonitor noiseCalibrationMonitor = new NoiseCalibrationMonitor(this.getCurrentActivity(),
                duration*1000, this);
        noiseCalibrationMonitor.senseCore(false, duration*1000, false);
    }

    // Method exported to JS
    @ReactMethod
    public void saveTBMeasurementAt(String date, String location, String place, String feeling, String group, Float bias) {
        if(currentMeasurement != null) {

            // An empty group saves through the general measurement store. A non-empty group first
            // sets the experiment id and saves through the experiment store. A null group saves
            // and sends nothing.
            if (group != null && group.length() == 0) {
                // put values in measurement
                Map<String, String> appData = new HashMap<String, String>();
                appData.put("code", location);
                appData.put("place", place);
                appData.put("feeling", feeling);
                currentMeasurement.setAppData(appData);

                // put values in database
                MeasurementManager.getInstance().insertMeasurement(0L, currentMeasurement, false);

                // send measurement
                SendDataHelper.getInstance().sendTohuBahutMeasurement(currentMeasurement);

            } else if (group != null && group.length() > 0) {
                // put values in measurement
                Map<String, String> appData = new HashMap<String, String>();
                appData.put("code", location);
                appData.put("place", place);
                appData.put("feeling", feeling);
                currentMeasurement.setAppData(appData);
                currentMeasurement.setExperimentId(group);

                // put values in database
                ExperimentHelper.getInstance().insertExpMeasurement(currentMeasurement);

                // send measurement
                SendDataHelper.getInstance().sendTohuBahutMeasurement(currentMeasurement);
            }
        }
    }

    @ReactMethod
    public void saveBiasReference(Double referenceValue) {
        // Does nothing unless the last start was a calibration. The flag is cleared even when no
        // calibration result has arrived yet.
        if(isForCalibration) {
            if (calibrationMeasurement != null) {
                // The Double from JS is narrowed to a float for the reference average.
                calibrationMeasurement.set_referenceAverage(referenceValue.floatValue());
                SendDataHelper.getInstance().sendTohuBahutMeasurement(calibrationMeasurement);
            }
            isForCalibration = false;
        }
    }

    @Override
    public void onRecordingError() {
    }

    @Override
    public void onChange(MeasurementManager.ChangeType type, Measurement measurement, boolean new_experiment_started) {
        // notify JS module
        WritableMap params = Arguments.createMap();
        params.putString("name","noiseMeasurement");
        // The averaged level and start time are sent to JS right away, before any save call.
        params.putDouble("value", measurement.get_noiseAverage());
        params.putString("startTime", measurement.get_startTime());

        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("EventReminder", params);

        // The flag is read at completion time, so whichever start call ran last decides which
        // field receives this result.
        if(isForCalibration) {
            calibrationMeasurement = measurement;
        } else {
            currentMeasurement = measurement;
        }
    }

    @Override
    public void askExtreme() {

    }
}
