/*
 * Holds the settings of one experiment as a mutable GoFlowValue that is also Serializable. It
 * covers identity, naming, access type, hashtags, sampling timing, sharing flags and a free-form
 * string map of app data. Fields marked DoNotExpose (Tag, measurementsNb, id, startTime,
 * lastMeasurementDate) sit beside unannotated ones, and the class exposes a static CLASS_VERSION
 * of 1. No method here checks or derives a value: the constructors and accessors only store and
 * return what they are given.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.DoNotExpose;
import com.dalrebex.crowdsource.data.GoFlowValue;

import java.io.Serializable;
import java.util.Map;

public class Experiment extends GoFlowValue implements Serializable {
    @DoExpose
    public static final Integer CLASS_VERSION = 1;

    /**
     * Starts as "Experiment" and is set by neither constructor, so only setTag changes it.
     */
    @DoNotExpose
    private String Tag = "Experiment";
    @DoNotExpose
    private int measurementsNb = 0;
    /**
     * Numeric id kept apart from the String experimentId; the full constructor sets both, and the
     * no-arg constructor leaves this at 0.
     */
    @DoNotExpose
    private long id;

    private String name;
    private String experimentId;
    private String experimentNickname;
    private int accessType;
    /**
     * Stored by reference, so a caller that keeps the array passed in can change this experiment's
     * hashtags afterwards.
     */
    private String[] hashtags;
    private String description;
    private long samplingDuration;
    private long samplingInterval;
    private boolean continuousSampling;
    /**
     * Kept as plain strings; no format is checked on set.
     */
    @DoNotExpose
    private String startTime;
    @DoNotExpose
    private String lastMeasurementDate;
    private boolean shareTags;
    private boolean sendToServer;
    /**
     * No constructor takes this map, so it stays null until setAppData is called.
     */
    private Map<String, String> appData;

    /**
     * Leaves every field at its default: numbers 0, booleans false, references null, with Tag
     * "Experiment".
     */
    public Experiment() {

    }

    /**
     * The parameter order differs from the field order (description comes before experimentId, and
     * measurementsNb comes late), so positional calls must follow this signature. Each argument is
     * copied straight into its field; appData stays null and Tag keeps its default.
     */
    public Experiment(long id, String name, String description, String experimentId, String experimentNickname,
                      int accessType, String[] hashtags, long samplingDuration, long samplingInterval,
                      boolean continuousSampling, int measurementsNb, String startTime, String lastMeasurementDate,
                      boolean shareTags, boolean sendToServer) {
        this.id = id;
        this.name = name;
        this.experimentId = experimentId;
        this.experimentNickname = experimentNickname;
        this.accessType = accessType;
        this.hashtags = hashtags;
        this.description = description;
        this.samplingDuration = samplingDuration;
        this.samplingInterval = samplingInterval;
        this.continuousSampling = continuousSampling;
        this.startTime = startTime;
        this.lastMeasurementDate = lastMeasurementDate;
        this.measurementsNb = measurementsNb;
        this.shareTags = shareTags;
        this.sendToServer = sendToServer;
    }

    public String getLastMeasurementDate() {
        return lastMeasurementDate;
    }

    public void setLastMeasurementDate(String lastMeasurementDate) {
        this.lastMeasurementDate = lastMeasurementDate;
    }

    public boolean isContinuousSampling() {
        return continuousSampling;
    }

    public void setContinuousSampling(boolean continuousSampling) {
        this.continuousSampling = continuousSampling;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    public int getMeasurementsNb() {
        return measurementsNb;
    }

    public void setMeasurementsNb(int measurementsNb) {
        this.measurementsNb = measurementsNb;
    }

    public long getSamplingDuration() {
        return samplingDuration;
    }

    public void setSamplingDuration(long samplingDuration) {
        this.samplingDuration = samplingDuration;
    }

    public long getSamplingInterval() {
        return samplingInterval;
    }

    public void setSamplingInterval(long samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExperimentNickname() {
        return experimentNickname;
    }

    public void setExperimentNickname(String experimentNickname) {
        this.experimentNickname = experimentNickname;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public void setExperimentId(String experimentId) {
        this.experimentId = experimentId;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getHashtags() {
        return hashtags;
    }

    public void setHashtags(String[] hashtags) {
        this.hashtags = hashtags;
    }

    public int getAccessType() {
        return accessType;
    }

    public void setAccessType(int accessType) {
        this.accessType = accessType;
    }

    public boolean isShareTags() {
        return shareTags;
    }

    public void setShareTags(boolean shareTags) {
        this.shareTags = shareTags;
    }

    public boolean isSendToServer() {
        return sendToServer;
    }

    public void setSendToServer(boolean sendToServer) {
        this.sendToServer = sendToServer;
    }

    /**
     * May return null when setAppData was never called; the map is shared by reference, not
     * copied.
     */
    public Map<String, String> getAppData() {
        return appData;
    }

    public void setAppData(Map<String, String> appData) {
        this.appData = appData;
    }
}
