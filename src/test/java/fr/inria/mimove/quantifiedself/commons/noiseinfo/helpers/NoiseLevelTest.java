/*
 * Checks how noise levels are classed and measured. The classing test calls Noise.getNoiseType
 * directly. The measuring tests feed a tone to the ReactNativeHostStandIn microphone, run a
 * MeasurementsHelper and collect its NoiseChangedEvent types, idling the main looper so that work
 * posted to it runs during the test.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.app.Constants.AVERAGE_TYPE;
import fr.inria.mimove.quantifiedself.app.Constants.NOISE_TYPE;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.NoiseChangedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.ReactNativeHostStandIn;
import standin.Tone;

@RunWith(RobolectricTestRunner.class)
public class NoiseLevelTest {

    @Test
    public void eachBandIncludesItsLowerBoundAndTheAverageTypePicksTheThresholds() {
        // Each band starts at its threshold: just below the first threshold is QUIET, and the
        // threshold itself is NORMAL.
        assertEquals(NOISE_TYPE.QUIET, Noise.getNoiseType(Constants.NOISE_THRESHOLD_1_INSTANT - 0.01, AVERAGE_TYPE.INSTANT));
        assertEquals(NOISE_TYPE.NORMAL, Noise.getNoiseType(Constants.NOISE_THRESHOLD_1_INSTANT, AVERAGE_TYPE.INSTANT));
        assertEquals(NOISE_TYPE.LOUD, Noise.getNoiseType(Constants.NOISE_THRESHOLD_2_INSTANT, AVERAGE_TYPE.INSTANT));
        assertEquals(NOISE_TYPE.VERY_LOUD, Noise.getNoiseType(Constants.NOISE_THRESHOLD_4_INSTANT - 0.01, AVERAGE_TYPE.INSTANT));
        assertEquals(NOISE_TYPE.EXTREME, Noise.getNoiseType(Constants.NOISE_THRESHOLD_4_INSTANT, AVERAGE_TYPE.INSTANT));
        // NaN is classed EXTREME, like any level at or above the fourth threshold.
        assertEquals(NOISE_TYPE.EXTREME, Noise.getNoiseType(Double.NaN, AVERAGE_TYPE.INSTANT));

        assertEquals(NOISE_TYPE.VERY_LOUD, Noise.getNoiseType(Constants.NOISE_THRESHOLD_3_HOUR, AVERAGE_TYPE.HOURLY));
        // The hourly type uses the hour thresholds, and a null type is checked against the day
        // thresholds.
        assertEquals(NOISE_TYPE.EXTREME, Noise.getNoiseType(Constants.NOISE_THRESHOLD_4_DAY, null));
    }

    @Test
    public void levelIsTheDecibelsOfTheAWeightedRms() throws Exception {
        float quiet = level(Tone.of(1000, 1000, 1));
        float loud = level(Tone.of(1000, 10000, 1));
        // A-weighting is 0 dB at 1 kHz: a sine of amplitude A has an RMS of A / sqrt(2).
        assertEquals(20 * Math.log10(10000 / Math.sqrt(2)), loud, 0.5);
        // Ten times the amplitude is 20 dB more, and this difference is held to 0.1 dB, tighter
        // than the absolute level.
        assertEquals(20, loud - quiet, 0.1);
    }

    @Test
    public void aWeightingAttenuatesLowFrequencies() throws Exception {
        // A-weighting is about -19 dB at 100 Hz.
        assertEquals(-19.1, level(Tone.of(100, 10000, 1)) - level(Tone.of(1000, 10000, 1)), 1.5);
    }

    @Test
    public void stoppingARecordingTellsItsListenersItIsCancelled() throws Exception {
        ReactNativeHostStandIn.microphone(Tone.of(1000, 10000, 1));
        MeasurementsHelper helper = new MeasurementsHelper(1000);
        List<Constants.NoiseChangeType> types = new ArrayList<>();
        helper.addNoiseChangedListener(new NoiseChangedListener() {
            @Override
            public void noiseChanged(NoiseChangedEvent evt) {
                types.add(evt.getType());
            }

            @Override
            public void recordingError() {
            }
        });
        helper.start();
        helper.stop();
        // Idling the main looper runs what was posted to it, so the listener has seen the events
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(types.toString(), types.contains(Constants.NoiseChangeType.CANCELLED));
        // Stopping early must yield CANCELLED and never COMPLETED.
        assertFalse(types.contains(Constants.NoiseChangeType.COMPLETED));
    }

    private static float level(short[] microphone) throws Exception {
        ReactNativeHostStandIn.microphone(microphone);
        MeasurementsHelper helper = new MeasurementsHelper(1000);
        // A one-element array lets the anonymous listener set a flag that the method reads later,
        // since a captured local must be effectively final.
        boolean[] completed = {false};
        helper.addNoiseChangedListener(new NoiseChangedListener() {
            @Override
            public void noiseChanged(NoiseChangedEvent evt) {
                completed[0] |= evt.getType() == Constants.NoiseChangeType.COMPLETED;
            }

            @Override
            public void recordingError() {
            }
        });
        helper.start();
        // Waits at most 500 rounds of 10 ms, idling the main looper each time so the COMPLETED
        // event can reach the listener.
        for (int i = 0; i < 500 && !completed[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(completed[0]);
        // The level returned is the helper's average noise once the recording has completed.
        return helper.getAvgNoise();
    }
}
