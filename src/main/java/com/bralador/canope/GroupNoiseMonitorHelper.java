/*
 * Specialises the noise monitor for group recordings. When the base monitor reports a completed
 * sensing run, it turns the averaged noise into a measurement tagged experimentation, adds
 * location, proximity and activity data, and hands the result to the callback. The requested
 * duration is copied into a field so that it can be written into the measurement.
 */
package com.bralador.canope;

import android.content.Context;
import android.location.Location;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementsHelper;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitoringHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationObjectHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.services.ActivityRecognitionIntentService;

public class GroupNoiseMonitorHelper extends NoiseMonitoringHelper {

    private long duration;

    public GroupNoiseMonitorHelper(Context context, long duration, NoiseMonitoringCallback callback) {
        super(context, duration, callback);
        this.duration = duration;
    }

    // build a measurement once sensing is completed and pass it to the callback
    public void noiseChanged(NoiseChangedEvent evt){
        MeasurementsHelper measurementsHelper = evt.getMeasurementsHelper();
        // Events of any other type are ignored; only COMPLETED builds a measurement and invokes
        // the callback.
        if (evt.getType() == Constants.NoiseChangeType.COMPLETED){

            // Location stays null when there is no location helper, no last known fix, or the
            // conversion throws; the measurement is built either way.
            LocationObject location = null;
            if (_locationManagerHelper!=null){
                Location bestloc = _locationManagerHelper.getBestLastKnownLocation();
                if (bestloc!=null){
                    //convert location to my custom location class
                    try {
                        location = LocationObjectHelper.convertToLocationObject(bestloc);
                    }
                    catch (Exception e) {}
                }
            }

            // Bias is fixed at zero here, consistent with the delegate's getCurrentBias returning
            // 0.
            float bias = 0.0f;
            float noise = measurementsHelper.getAvgNoise();
            // Duration is the requested length in milliseconds (SoundRecordManager passes seconds
            // times 1000). It is stored next to the helper's own real recording time and subwindow
            // values.
            Measurement myMeasurement = new Measurement(
                    GroupNoiseMonitorHelper.noiseMonitorDelegateManager.getAppVersionName(context),
                    "experimentation", noise, bias, "dB(A)", location,
                    _startTime, duration, measurementsHelper.getRealRecordingTime(), measurementsHelper.getSubwindowDuration(), measurementsHelper.getSubwindowing_values());

            //add proximity sensor data
            boolean sensorProx = _proxHelper.isProximityActivated();
            int sensorProxNb = _proxHelper.getChangeCounter();
            myMeasurement.setProxSwitchNb(sensorProxNb);
            myMeasurement.setProximity(sensorProx);
            myMeasurement.setProxSwitchTime(_proxHelper.getChangeTimestamps());

            //add Recognized activity data
            ActivityRecognitionIntentService.DataActivity userActivity = ActivityRecognitionIntentService.getLastActivity();
            // The activity fields are left unset when no activity has been recognised yet.
            if (userActivity!=null){
                String sensorActiv = userActivity.getLastActivity();
                int sensorActivAccur = userActivity.getLastAccuracy();
                myMeasurement.setRecogActivity(sensorActiv);
                myMeasurement.setRecogConfidence(sensorActivAccur);
            }

            // The false flag fills the new_experiment_started parameter. The receiver only holds
            // the measurement until JS asks to save it.
            callback.onChange(MeasurementManager.ChangeType.MeasurementAdded, myMeasurement, false);

        }
    }
}
