/*
 * Marker interface with no methods, which implementers can use as a type tag.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces;

public interface MeasurementsServiceReady {
}
