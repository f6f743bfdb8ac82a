/*
 * Drives repeated noise sensing on behalf of a callback. Each sense call replaces the current
 * MeasurementsHelper with a new one sized by Constants.PHOTO_SENSING_DURATION, registers itself as
 * its listener and starts continuous recording. On every COMPLETED event, the helper's average
 * level is wrapped in a new Measurement and handed to the callback. Recording errors and failures
 * to start go to callback.onRecordingError. cancel sets a flag that blocks later sense calls and
 * stops the current helper; pause, resume and onChange do nothing.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.content.Context;
import android.util.Log;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.exceptions.AudioException;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.MeasurementsChangedListener;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.NoiseChangedListener;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

public class ContinousSensingHelper implements MeasurementsChangedListener, NoiseChangedListener {
    private static String Tag = ContinousSensingHelper.class.getName();
    public MeasurementsHelper _measurementsHelper = null;
    /**
     * Nothing in this class resets the flag, so once cancel runs, sense and senseCore do nothing
     * for the rest of this object's life.
     */
    public boolean isCancelled = false;
    Context context;
    NoiseMonitoringCallback callback;
    private DateUtils dateUtils;

    public ContinousSensingHelper(Context context, NoiseMonitoringCallback callback) {

        this.context = context;
        this.callback = callback;

        if (dateUtils == null) {
            dateUtils = new DateUtils();
        }
    }

    @Override
    public void onChange(MeasurementManager.ChangeType type, Measurement measurement) {

    }

    @Override
    public void recordingError() {
        callback.onRecordingError();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
        cancel();
    }

    /**
     * Stopping the helper makes its recording loop end after the current read and release the
     * microphone.
     */
    public void cancel() {

        isCancelled = true;

        if (_measurementsHelper != null) {
            _measurementsHelper.stop();
        }
    }

    @Override
    public void noiseChanged(NoiseChangedEvent evt) {
        MeasurementsHelper measurementsHelper = evt.getMeasurementsHelper();
        // Only finished windows are forwarded. NEW_VALUES and CANCELLED events are ignored, and
        // the callback always gets started = false.
        if (evt.getType() == Constants.NoiseChangeType.COMPLETED) {
            float noise = measurementsHelper.getAvgNoise();
            Measurement myMeasurement = new Measurement();
            myMeasurement.set_volumeAverage(noise);
            callback.onChange(MeasurementManager.ChangeType.MeasurementAdded, myMeasurement, false);
        }
    }

    /**
     * sense and senseCore share the object lock, so two calls cannot replace the helper at the
     * same time.
     */
    public synchronized void sense() {

        if (!isCancelled) {
            senseCore();
        }
    }

    public synchronized void senseCore() {

        if (!isCancelled) {
            if (_measurementsHelper == null) {
                _measurementsHelper = new MeasurementsHelper(Constants.PHOTO_SENSING_DURATION);
                _measurementsHelper.addNoiseChangedListener(this);
            } else {
                // The listener is removed before stop(), so the ending event that stop() posts
                // finds no listener and is not forwarded from the old helper.
                _measurementsHelper.removeNoiseChangedListener(this);
                _measurementsHelper.stop();
                _measurementsHelper = null;
                _measurementsHelper = new MeasurementsHelper(Constants.PHOTO_SENSING_DURATION);
                _measurementsHelper.addNoiseChangedListener(this);
            }

            // Start failures of any kind are reported through the callback instead of being thrown
            // to the caller of sense.
            try {
                _measurementsHelper.startContinuous();

            } catch (AudioException e) {
                Log.e(Tag, "Audio Exception: " + e.getMessage());
                callback.onRecordingError();

            } catch (Exception e) {
                Log.e(Tag, "Exception: " + e.getMessage());
                callback.onRecordingError();
            }
        }
    }

    /**
     * Receives each finished noise reading and any recording failure.
     */
    public interface NoiseMonitoringCallback {
        void onChange(MeasurementManager.ChangeType type, Measurement measurement, boolean started);

        void onRecordingError();
    }
}
