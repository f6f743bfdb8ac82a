package com.dalrebex.crowdsource.data;

import java.lang.reflect.Field;

/**
 * Base crowdsourced data: a value published at a location, with the device that published it
 * 
 * @param <L>
 *            the location class managed, inheriting from {@link GoFlowLocation}
 * @param <V>
 *            the value class managed, inheriting from {@link GoFlowValue}
 */
public abstract class GoFlowData<L extends GoFlowLocation, V extends GoFlowValue> {
    @DoExpose
    private L crowdSourcedLocation;

    @DoExpose
    private V crowdSourcedValue;

    private String deviceMaker;
    private String deviceModel;
    private String deviceOS;
    private String deviceId;

    /**
     * Stays 0 until setClientTimestamp() or setUID() is called.
     */
    private long client_timestamp = 0;

    /**
     * Offset of the client time zone from UTC, in milliseconds.
     */
    private int client_tz = 0;

    private String uid = "";

    @DoNotExpose
    private Class<L> clazzLocation;

    @DoNotExpose
    private Class<V> clazzValue;

    @DoNotExpose
    private static int cpt = 0;

    /**
     * Create an instance of the crowdsourced data. A sub-class passes its location and value
     * classes from its public no-argument constructor.
     * 
     * @param clazzLocation
     *            the class of the location managed by the data
     * @param clazzValue
     *            the class of the value managed by the data
     */
    public GoFlowData(final Class<L> clazzLocation, final Class<V> clazzValue) {
        this.clazzLocation = clazzLocation;
        this.clazzValue = clazzValue;
    }

    public L getCrowdSourcedLocation() {
        return crowdSourcedLocation;
    }

    public void setCrowdSourcedLocation(L crowdSourcedLocation) {
        this.crowdSourcedLocation = crowdSourcedLocation;
    }

    public V getCrowdSourcedValue() {
        return crowdSourcedValue;
    }

    public void setCrowdSourcedValue(V crowdSourcedValue) {
        this.crowdSourcedValue = crowdSourcedValue;
    }

    /**
     * @return the class of the location managed by the data
     */
    public Class<L> locationClass() {
        return clazzLocation;
    }

    /**
     * @return the class of the value managed by the data
     */
    public Class<V> dataClass() {
        return clazzValue;
    }

    /**
     * Get the identifier of the crowdsourced data class.
     * 
     * @return the value of the field CS_CLASS_ID declared by the runtime class if readable,
     *         otherwise the canonical class name without dots
     */
    public String getClassId() {
        String fieldValue = null;
        try {
            Field classIdField = this.getClass().getDeclaredField("CS_CLASS_ID");
            fieldValue = (String) classIdField.get(this);
        } catch (final Exception e) {
            // we will set the value to the canonical name of the class, without dots for API calls
        }
        return fieldValue == null ? this.getClass().getCanonicalName().replace(".", "") : fieldValue;
    }

    public void setDeviceMaker(String deviceMaker) {
        this.deviceMaker = deviceMaker;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Set the time at which the data was taken, instead of the time of {@link #setUID()}.
     * 
     * @param clientTimestamp
     *            the timestamp in milliseconds since the epoch
     */
    public void setClientTimestamp(long clientTimestamp) {
        this.client_timestamp = clientTimestamp;
    }

    /**
     * @param client_tz
     *            the offset of the client time zone from UTC, in milliseconds
     */
    public void setClient_tz(int client_tz) {
        this.client_tz = client_tz;
    }

    /**
     * set a communication UID : timestamp + '.' + cpt. The timestamp is the one given to
     * {@link #setClientTimestamp(long)}, or the current time if none was given.
     */
    public void setUID() {
        if (this.client_timestamp == 0) {
            this.client_timestamp = System.currentTimeMillis();
        }
        this.uid = this.client_timestamp + "." + cpt;
        // The counter is shared by every data instance, and it wraps from 9999 back to 0.
        cpt = (++cpt) % 10000;
    }

}
