package fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;

/**
 * Listener told by MeasurementManager of each change to the stored measurements.
 */
public interface MeasurementsChangedListener {

    void onChange(MeasurementManager.ChangeType type, Measurement measurement);
}
