/*
 * Records one noise measurement: average level, bias, reference average, per-window levels,
 * location, timing, type, recognised activity, proximity data, sensors and app data. Both
 * constructors that take float levels replace NaN or infinite values with 0, and so do the setters
 * for the average, reference average, bias and window levels; the stored average, reference
 * average and bias are therefore always finite. The noise-only constructor stamps the current time
 * and fills in defaults. The two detailed constructors instead derive _id from the given start
 * time in milliseconds through DateUtils. isValid and toString read the stored values back through
 * the getters.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.DoNotExpose;
import com.dalrebex.crowdsource.data.GoFlowValue;

import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.sensing.models.SensorInfo;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

import java.util.Date;
import java.util.Map;

public class Measurement extends GoFlowValue {
    /**
     * Candidate values for measurementType; nothing in this class checks that measurementType
     * holds one of them.
     */
    @DoNotExpose
    public static final String TYPE_MANUAL = "manual";
    @DoNotExpose
    public static final String TYPE_AUTO = "automatic";
    @DoNotExpose
    public static final String TYPE_EXPERIMENT = "experimentation";
    @DoNotExpose
    public static final String TYPE_INVALID = "invalid";

    @DoExpose
    public static final Integer CLASS_VERSION = 7;

    @DoNotExpose
    private String Tag = "Measurement";

    /**
     * Stays -1 under the no-arg and noise-only constructors; the two detailed constructors
     * overwrite it with the start time in milliseconds.
     */
    private long _id = -1;
    private float _volumeAverage = 0;
    private float _referenceAverage = 0;
    private float _bias = 0;
    private double _windowSize = 0;
    private int proxSwitchNb = 0;
    /**
     * Defaults to an empty array rather than null; unlike most fields it, and experimentId below,
     * have package access.
     */
    int[] proxSwitchTime = {};
    private String _noiseSource;
    private String measurementType;
    private LocationObject _location;
    private String _startTime;
    private String _unit;
    String experimentId;
    private String recogActivity;
    private int recogConfidence;
    private String appVersion;
    /**
     * Null until the recording constructor or set_windowsNoise supplies an array.
     */
    private float[] _windowsNoise;
    private long _samplingDuration;
    private long _realRecordingTime;
    private boolean proximity;

    private boolean uploadStatus;
    private Map<String, String> appData;

    private SensorInfo[] sensors;

    public Measurement() {
    }

    /**
     * Quick constructor for a single level. For example, new Measurement(Float.NaN) stores average
     * 0, bias 0, unit "dB(A)", source "Street", location (0, 0), proximity false, the current time
     * as start time, and leaves _id at -1.
     */
    public Measurement(float noise) {
        // Non-finite input becomes 0 before it reaches the setter, which applies the same rule
        // again.
        noise = Float.isNaN(noise) || noise == Float.POSITIVE_INFINITY
                || noise == Float.NEGATIVE_INFINITY ? 0 : noise;

        LocationObject loc = new LocationObject();
        loc.setLatitude(0);
        loc.setLongitude(0);

        // The start time is the moment of construction, formatted by DateUtils.getDateInDBFormat.
        this.set_startTime(DateUtils.getDateInDBFormat(new Date()));
        this.set_volumeAverage(noise);
        this.set_bias(0f);
        this.setUnit("dB(A)");
        this.set_noiseSource("Street");
        this.set_location(loc);
        this.setProximity(false);
    }

    /**
     * Constructor that carries activity recognition, proximity and upload state; appVersion,
     * _noiseSource and the sampling and window fields are not parameters and keep their defaults.
     */
    public Measurement(String measurementType, float volAvg, float bias,
                       String unit, LocationObject loc, String startTime,
                       String experimentId, String recogActivity,
                       int recogConfidence, boolean proximity, boolean uploadStatus) {

        // NaN or either infinity becomes 0, so for example a bias of Float.POSITIVE_INFINITY is
        // stored as 0.
        volAvg = Float.isNaN(volAvg) || volAvg == Float.POSITIVE_INFINITY
                || volAvg == Float.NEGATIVE_INFINITY ? 0 : volAvg;
        bias = Float.isNaN(bias) || bias == Float.POSITIVE_INFINITY
                || bias == Float.NEGATIVE_INFINITY ? 0 : bias;

        if (_windowsNoise != null) {
            for (int x = 0; x < _windowsNoise.length; x++) {
                _windowsNoise[x] = Float.isNaN(_windowsNoise[x])
                        || _windowsNoise[x] == Float.POSITIVE_INFINITY
                        || _windowsNoise[x] == Float.NEGATIVE_INFINITY ? 0
                        : _windowsNoise[x];
            }
        }

        this.measurementType = measurementType;
        this._bias = bias;
        this._unit = unit;
        this._location = loc;
        // Must be in a form DateUtils.convertStringToCalendar accepts, because _id is computed
        // from it at the end of this constructor.
        this._startTime = startTime;
        this.experimentId = experimentId;
        this.recogActivity = recogActivity;
        this.uploadStatus = uploadStatus;
        this.proximity = proximity;
        this.recogConfidence = recogConfidence;
        this._volumeAverage = volAvg;
        this._bias = bias;

        // id derived from the start time
        _id = DateUtils.convertStringToCalendar(_startTime).getTimeInMillis();
    }

    /**
     * Constructor for a full recording with sampling timing and per-window levels; the activity,
     * proximity and upload fields keep their defaults.
     */
    public Measurement(String appVersion, String measurementType,
                       float volAvg, float bias, String unit, LocationObject loc,
                       String startTime, long samplingDuration,
                       long realRecordingTime, double windowSize, float[] windowsNoise) {

        volAvg = Float.isNaN(volAvg) || volAvg == Float.POSITIVE_INFINITY
                || volAvg == Float.NEGATIVE_INFINITY ? 0 : volAvg;
        bias = Float.isNaN(bias) || bias == Float.POSITIVE_INFINITY
                || bias == Float.NEGATIVE_INFINITY ? 0 : bias;

        // Cleans the caller's array in place and then stores that same array, so the caller sees
        // the change: {55.2f, NaN, 60f} becomes {55.2f, 0f, 60f}. A null array is skipped and
        // stored as null.
        if (windowsNoise != null) {
            for (int x = 0; x < windowsNoise.length; x++) {
                windowsNoise[x] = Float.isNaN(windowsNoise[x])
                        || windowsNoise[x] == Float.POSITIVE_INFINITY
                        || windowsNoise[x] == Float.NEGATIVE_INFINITY ? 0
                        : windowsNoise[x];
            }
        }

        this.appVersion = appVersion;
        this.measurementType = measurementType;
        this._unit = unit;
        this._location = loc;
        // As above, _id is taken from this string at the end of the constructor.
        this._startTime = startTime;
        this._samplingDuration = samplingDuration;
        this._realRecordingTime = realRecordingTime;
        this._windowSize = windowSize;
        this._volumeAverage = volAvg;
        this._bias = bias;
        this._windowsNoise = windowsNoise;

        // id derived from the start time
        _id = DateUtils.convertStringToCalendar(_startTime).getTimeInMillis();
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long id) {
        this._id = id;
    }

    /**
     * Reads _volumeAverage; its setter is named set_volumeAverage, not set_noiseAverage.
     */
    public float get_noiseAverage() {
        return _volumeAverage;
    }

    /**
     * Stores 0 in place of NaN or an infinite value.
     */
    public void set_volumeAverage(float volAvg) {
        this._volumeAverage = Float.isNaN(volAvg)
                || volAvg == Float.POSITIVE_INFINITY
                || volAvg == Float.NEGATIVE_INFINITY ? 0 : volAvg;
    }

    public LocationObject get_location() {
        return _location;
    }

    public float get_referenceAverage() {
        return _referenceAverage;
    }

    /**
     * Same rule: a non-finite reference average is stored as 0.
     */
    public void set_referenceAverage(float referenceAverage) {
        this._referenceAverage = Float.isNaN(referenceAverage)
                || referenceAverage == Float.POSITIVE_INFINITY
                || referenceAverage == Float.NEGATIVE_INFINITY ? 0
                : referenceAverage;
    }

    public void set_location(LocationObject loc) {
        this._location = loc;
    }

    public String get_noiseSource() {
        return _noiseSource;
    }

    public void set_noiseSource(String source) {
        this._noiseSource = source;
    }

    public String get_startTime() {
        return _startTime;
    }

    public void set_startTime(String stime) {
        this._startTime = stime;
    }

    public long get_samplingDuration() {
        return _samplingDuration;
    }

    public void set_samplingDuration(long duration) {
        this._samplingDuration = duration;
    }

    public long get_realRecordingTime() {
        return _realRecordingTime;
    }

    public void set_realRecordingTime(long realRecordingTime) {
        this._realRecordingTime = realRecordingTime;
    }

    public String getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(String measurementType) {
        this.measurementType = measurementType;
    }

    public double get_windowSize() {
        return _windowSize;
    }

    public void set_windowSize(double windowSize) {
        this._windowSize = windowSize;
    }

    public float[] get_windowsNoise() {
        return _windowsNoise;
    }

    /**
     * Cleans the given array in place before keeping a reference to it; null is accepted and
     * stored as null.
     */
    public void set_windowsNoise(float[] windowsNoise) {
        if (windowsNoise != null) {
            for (int x = 0; x < windowsNoise.length; x++) {
                windowsNoise[x] = Float.isNaN(windowsNoise[x])
                        || windowsNoise[x] == Float.POSITIVE_INFINITY
                        || windowsNoise[x] == Float.NEGATIVE_INFINITY ? 0
                        : windowsNoise[x];
            }
        }

        this._windowsNoise = windowsNoise;
    }

    public String getRecogActivity() {
        return recogActivity;
    }

    public void setRecogActivity(String activity) {
        this.recogActivity = activity;
    }

    public int getRecogConfidence() {
        return recogConfidence;
    }

    public void setRecogConfidence(int confidence) {
        this.recogConfidence = confidence;
    }

    public String getUnit() {
        return _unit;
    }

    public float get_bias() {
        return _bias;
    }

    /**
     * A non-finite bias is stored as 0.
     */
    public void set_bias(float _bias) {
        this._bias = (Float.isNaN(_bias) || _bias == Float.POSITIVE_INFINITY
                || _bias == Float.NEGATIVE_INFINITY ? 0 : _bias);
    }

    public void setUnit(String unit) {
        this._unit = unit;
    }

    public boolean isProximity() {
        return proximity;
    }

    public void setProximity(boolean proximity) {
        this.proximity = proximity;
    }

    public int getProxSwitchNb() {
        return proxSwitchNb;
    }

    public void setProxSwitchNb(int proxSwitchNb) {
        this.proxSwitchNb = proxSwitchNb;
    }

    /**
     * Returns the stored array, not a copy.
     */
    public int[] getProxSwitchTime() {
        return proxSwitchTime;
    }

    public void setProxSwitchTime(int[] proxSwitchTime) {
        this.proxSwitchTime = proxSwitchTime;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public void setExperimentId(String experimentId) {
        this.experimentId = experimentId;
    }

    public boolean isUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(boolean uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    /**
     * True when the stored average is zero or above: -3f gives false, while a NaN level, stored as
     * 0, gives true.
     */
    public boolean isValid() {
        return this.get_noiseAverage() >= 0;
    }

    /**
     * Builds a multi-line summary that starts with the getClass() text; the latitude and longitude
     * lines are added only when a location is set.
     */
    @Override
    public String toString() {
        String response = this.getClass() + "\n" + "ID: " + this.get_id()
                + "\n" + "Version name: " + this.getAppVersion() +
                "\n" + "startTime: " + this.get_startTime() + "\n"
                + "Noise Average: " + this.get_noiseAverage() + "\n"
                + "MeasurementType : " + this.getMeasurementType() + "\n"
                + "Elapsed Time: " + this.get_realRecordingTime() + "\n";

        if (this.get_location() != null) {
            response += "latitude: " + this.get_location().getLatitude() + "\n"
                    + "longitude: " + this.get_location().getLongitude() + "\n";
        }

        return response;
    }

    public SensorInfo[] getSensors() {
        return sensors;
    }

    public void setSensors(SensorInfo[] sensors) {
        this.sensors = sensors;
    }

    public Map<String, String> getAppData() {
        return appData;
    }

    public void setAppData(Map<String, String> appData) {
        this.appData = appData;
    }
}
