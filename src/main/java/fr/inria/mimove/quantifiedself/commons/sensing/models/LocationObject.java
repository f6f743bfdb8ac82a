/*
 * Holds the values of one location reading as plain fields, each written by its own setter with no
 * checks or conversion. Provider, latitude, longitude and accuracy can also be read back through
 * getters, while the other eight fields have setters only.
 */
package fr.inria.mimove.quantifiedself.commons.sensing.models;

/**
 * Plain copy of an android Location, kept with a measurement and serialised with it.
 */
public class LocationObject {
    /**
     * Until a setter runs, provider and network_type are null, the numeric fields are zero and
     * both flags are false, so an object filled only in part still holds defined values.
     */
    private String provider;
    private double latitude;
    private double longitude;
    private float accuracy;
    private double altitude;
    /**
     * The two flags are stored apart from bearing and speed, so a bearing or speed of zero can be
     * told from one that was never given.
     */
    private boolean hasBearing;
    private boolean hasSpeed;
    private float bearing;
    private float speed;
    private long time;
    private int satellites;
    private String network_type;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setHasBearing(boolean hasBearing) {
        this.hasBearing = hasBearing;
    }

    public void setHasSpeed(boolean hasSpeed) {
        this.hasSpeed = hasSpeed;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public void setNetwork_type(String network_type) {
        this.network_type = network_type;
    }
}
