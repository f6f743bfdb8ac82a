package fr.inria.mimove.quantifiedself.app;

/**
 * Values shared by the sensing, storage and user helpers. Durations are in milliseconds, hours are
 * hours of the day (0-23) and noise thresholds are in dB(A).
 */
public class Constants {

    /**
     * Duration recorded in a measurement made by NoiseMonitoringHelper or the calibration monitor.
     */
    public static final long SENSING_DURATION_DEFAULT = 10000;

    /**
     * Length of each window of the continuous sensing.
     */
    public static final long PHOTO_SENSING_DURATION = 1000;

    /**
     * In power-save mode, automatic sensing runs only above this battery percentage, unless
     * charging.
     */
    public static final int POWER_SAVE_BATTERY_LEVEL_THRESHOLD = 30;

    /**
     * Initial re-measure counter of MeasurementManager.
     */
    public static final int DEFAULT_REMEASURE_COUNTER = 3;

    /**
     * Sleeping hours used when the preferences do not parse, the same as their defaults "0" and "8".
     */
    public static final int sleepingStartTimeFallback = 0;
    public static final int sleepingEndTimeFallback = 8;

    /**
     * Working hours used when the working time text does not parse.
     */
    public static final int workingStartTimeFallback = 9;
    public static final int workingEndTimeFallback = 18;

    /**
     * Lower bounds of NORMAL, LOUD, VERY_LOUD and EXTREME for an instant level. The bounds are
     * lower for longer averages.
     */
    public static final int NOISE_THRESHOLD_1_INSTANT = 50;
    public static final int NOISE_THRESHOLD_2_INSTANT = 60;
    public static final int NOISE_THRESHOLD_3_INSTANT = 70;
    public static final int NOISE_THRESHOLD_4_INSTANT = 80;

    public static final int NOISE_THRESHOLD_1_HOUR = 45;
    public static final int NOISE_THRESHOLD_2_HOUR = 55;
    public static final int NOISE_THRESHOLD_3_HOUR = 65;
    public static final int NOISE_THRESHOLD_4_HOUR = 75;

    public static final int NOISE_THRESHOLD_1_DAY = 40;
    public static final int NOISE_THRESHOLD_2_DAY = 50;
    public static final int NOISE_THRESHOLD_3_DAY = 60;
    public static final int NOISE_THRESHOLD_4_DAY = 70;

    /**
     * Noise categories, from the quietest to the loudest.
     */
    public enum NOISE_TYPE {QUIET, NORMAL, LOUD, VERY_LOUD, EXTREME}

    /**
     * Time over which a level was averaged.
     */
    public enum AVERAGE_TYPE {INSTANT, HOURLY, DAY}

    /**
     * What a NoiseChangedEvent reports: samples added, measurement completed, or measurement
     * stopped with too few samples.
     */
    public enum NoiseChangeType {NEW_VALUES, COMPLETED, CANCELLED}
}
