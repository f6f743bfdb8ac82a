/*
 * Specialises the noise monitor for calibration runs. On a completed sensing event it builds a
 * measurement tagged calibration from the average noise, location, proximity and activity data,
 * and passes it to the callback. SoundRecordManager keeps that measurement until a reference level
 * is saved for it.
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

public class NoiseCalibrationMonitor extends NoiseMonitoringHelper {

    public NoiseCalibrationMonitor(Context context, long duration, NoiseMonitoringCallback callback) {
        super(context, duration, callback);
    }

    // build a calibration measurement once sensing is completed and pass it to the callback
    public void noiseChanged(NoiseChangedEvent evt){
        MeasurementsHelper measurementsHelper = evt.getMeasurementsHelper();
        // Only the completion event yields a measurement; events of any other type have no effect.
        if (evt.getType() == Constants.NoiseChangeType.COMPLETED){

            // Any failure to get or convert a location leaves it null rather than aborting the
            // calibration.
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

            // Bias stays zero on the measurement; the reference level typed by the user is
            // attached later by saveBiasReference.
            float bias = 0.0f;
            float noise = measurementsHelper.getAvgNoise();
            // Unlike the group monitor, the stored duration is the default sensing constant, not
            // the duration this monitor was built with.
            Measurement myMeasurement = new Measurement(
                    noiseMonitorDelegateManager.getAppVersionName(context),
                    "calibration", noise, bias, "dB(A)", location,
                    _startTime, Constants.SENSING_DURATION_DEFAULT, measurementsHelper.getRealRecordingTime(), measurementsHelper.getSubwindowDuration(), measurementsHelper.getSubwindowing_values());


            //add proximity sensor data
            boolean sensorProx = _proxHelper.isProximityActivated();
            int sensorProxNb = _proxHelper.getChangeCounter();
            myMeasurement.setProxSwitchNb(sensorProxNb);
            myMeasurement.setProximity(sensorProx);
            myMeasurement.setProxSwitchTime(_proxHelper.getChangeTimestamps());

            //add Recognized activity data
            String sensorActiv = "";
            int sensorActivAccur = 0;
            ActivityRecognitionIntentService.DataActivity userActivity = ActivityRecognitionIntentService.getLastActivity();
            if (userActivity!=null){
                sensorActiv = userActivity.getLastActivity();
                sensorActivAccur = userActivity.getLastAccuracy();
            }
            // The activity fields are always written: with no recognised activity they get an
            // empty string and zero confidence, whereas the group monitor leaves them unset.
            myMeasurement.setRecogActivity(sensorActiv);
            myMeasurement.setRecogConfidence(sensorActivAccur);

            // The type and flag are the same as the group monitor's, so the receiver cannot tell
            // the two apart from this call. SoundRecordManager relies on its own calibration flag
            // instead.
            callback.onChange(MeasurementManager.ChangeType.MeasurementAdded, myMeasurement, false);

        }
    }
}
