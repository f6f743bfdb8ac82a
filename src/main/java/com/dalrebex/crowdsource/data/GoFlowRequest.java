package com.dalrebex.crowdsource.data;

import java.lang.reflect.Field;

/**
 * Base crowdsourcing request
 * 
 * @param <L>
 *            the location class managed, inheriting from {@link GoFlowLocation}
 * @param <V>
 *            the value class managed, inheriting from {@link GoFlowValue}
 */
public abstract class GoFlowRequest<L extends GoFlowLocation, V extends GoFlowValue> {
    /**
     * Serialized with the request, unlike the fields marked DoNotExpose.
     */
    @DoExpose
    private L crowdSourcedLocation;

    /**
     * Stays 0 until setUID() is called.
     */
    private long client_timestamp = 0;

    @DoNotExpose
    private Class<V> clazzValue;

    @DoNotExpose
    private static int cpt = 0;

    private String uid = "";

    /**
     * Create an instance of the Crowdsourced request.
     * 
     * @param location
     *            the location of the request
     * @param clazzValue
     *            the class of the value managed by the request
     */
    public GoFlowRequest(final L location, final Class<V> clazzValue) {
        this.crowdSourcedLocation = location;
        this.clazzValue = clazzValue;
    }

    /**
     * Get the location identifier to store the crowdsourced request
     * 
     * @return The unique location identifier in String format
     */
    public String getLocationId() {
        return this.crowdSourcedLocation.getId();
    }

    /**
     * Get the identifier of the crowdsourced request class.
     * 
     * @return the value of the field CS_CLASS_ID if readable, otherwise the canonical class name
     *         without dots
     */
    public String getClassId() {
        String fieldValue = null;
        try {
            // getDeclaredField only looks at the runtime class itself, so a CS_CLASS_ID declared
            // in a superclass is not found and the name fallback is used. A private field, or a
            // non-String value, also ends in the fallback through the catch below.
            Field classIdField = this.getClass().getDeclaredField("CS_CLASS_ID");
            if (classIdField != null) {
                Object value = classIdField.get(this);
                fieldValue = (String) value;
            }
        } catch (final Exception e) {
            // we will set the value to the canonical name of the class, without dots for API calls
        }
        // For example, "com.example.Foo" becomes "comexampleFoo".
        return fieldValue == null ? this.getClass().getCanonicalName().replace(".", "") : fieldValue;
    }

    /**
     * Get the timestamp associated to this request. It is set when {@link #setUID()} is called.
     * 
     * @return the timestamp of the request
     */
    public long getClientTimestamp() {
        return this.client_timestamp;
    }

    /**
     * Returns a communication UID (corresponding to both timestamp and number depending on the time
     * when the update
     * has been written).
     *
     * @return the UID
     */
    public String getUID() {
        return uid;
    }

    /**
     *
     * set a communication UID : timestamp + '.' + cpt (corresponding to both timestamp and number
     * depending on
     * the time when the request has been sent).
     */
    public void setUID() {
        this.client_timestamp = System.currentTimeMillis();

        // Timestamp and counter together, e.g. 1700000000000 with cpt 42 gives "1700000000000.42",
        // so two requests in the same millisecond still differ.
        this.uid = this.client_timestamp + "." + cpt;
        // The counter is static, so it is shared by every request instance, and it wraps from 9999
        // back to 0.
        cpt = (++cpt) % 10000;
    }

}
