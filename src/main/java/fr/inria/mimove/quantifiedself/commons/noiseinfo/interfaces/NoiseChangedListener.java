package fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces;

import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;

/**
 * Listener of a MeasurementsHelper: told of new samples, completion or cancellation on the main
 * thread, and of a failed microphone read on the recording thread.
 */
public interface NoiseChangedListener {

    void noiseChanged(NoiseChangedEvent evt);

    void recordingError();
}
