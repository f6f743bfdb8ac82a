package fr.inria.mimove.quantifiedself.commons.sensing.models;

/**
 * Entry of the sensors list of a measurement, stored as JSON with it. Nothing in the app fills it
 * yet, so it has no fields.
 */
public class SensorInfo {
}
