/*
 * Event that carries a noise change type, with the MeasurementsHelper that raised it as its
 * source. getMeasurementsHelper casts the source back, which holds because the constructor accepts
 * only that type as source.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.events;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementsHelper;

import java.util.EventObject;

public class NoiseChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Constants.NoiseChangeType type;

    public NoiseChangedEvent(MeasurementsHelper source, Constants.NoiseChangeType type) {
        super(source);
        this.type = type;
    }

    public Constants.NoiseChangeType getType() {
        return this.type;
    }

    public MeasurementsHelper getMeasurementsHelper() {
        return (MeasurementsHelper) this.source;
    }
}
