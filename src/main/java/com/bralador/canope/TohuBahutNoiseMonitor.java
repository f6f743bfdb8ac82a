/*
 * Turns a finished noise recording into one measurement and hands it to the callback. It extends
 * NoiseMonitoringHelper and reacts only to events whose type is COMPLETED, ignoring every other
 * change type. On completion it takes the best last known location, reads the average noise and
 * timing data from the event's measurements helper, and reports a new Measurement as
 * MeasurementAdded, with the bias fixed at zero.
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

public class TohuBahutNoiseMonitor extends NoiseMonitoringHelper {

    /**
     * A copy of the planned duration, kept here because the Measurement built on completion needs
     * it beside the real recording time.
     */
    private long duration;

    public TohuBahutNoiseMonitor(Context context, long duration, NoiseMonitoringCallback callback) {
        super(context, duration, callback);
        this.duration = duration;
    }

    @Override
    public void noiseChanged(NoiseChangedEvent evt) {


        MeasurementsHelper measurementsHelper = evt.getMeasurementsHelper();
        Constants.NoiseChangeType type = evt.getType();
        if (type == Constants.NoiseChangeType.COMPLETED) {
            // Notify the callback when the measurement is completed
            LocationObject location = null;
            // Without a location helper, with no known location, or when conversion throws,
            // location stays null and the measurement is still sent without a position.
            if (_locationManagerHelper != null) {
                Location bestloc = _locationManagerHelper.getBestLastKnownLocation();
                if (bestloc != null)
                    try {
                        location = LocationObjectHelper.convertToLocationObject(bestloc);
                    } catch (Exception e) {

                    }
            }

            // the calibration bias
            float bias = 0f;
            // the measurement
            float noise = measurementsHelper.getAvgNoise();

            // build the Tohu Bahut measurement
            Measurement myMeasurement = new Measurement(noiseMonitorDelegateManager.getAppVersionName(context), "manual", noise, bias, "dB(A)", location, _startTime, duration, measurementsHelper.getRealRecordingTime(), measurementsHelper.getSubwindowDuration(), measurementsHelper.getSubwindowing_values());


            callback.onChange(MeasurementManager.ChangeType.MeasurementAdded, myMeasurement, false);

        }
    }

}
