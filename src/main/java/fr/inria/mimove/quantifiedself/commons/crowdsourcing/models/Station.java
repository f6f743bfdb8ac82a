package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.GoFlowLocation;

/**
 * The GoFlow location under which the app publishes its data. Its id is the location id of every
 * push task.
 */
public class Station extends GoFlowLocation {
    @DoExpose
    public static final Integer CLASS_VERSION = 1;

    private String id;
    private double latitude;
    private double longitude;
    private String address;

    /**
     * Needed by GoFlow, which creates locations by reflection.
     */
    public Station() {
    }

    public Station(String id, double latitude, double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * A null address leaves it out of the published data.
     */
    public void setAddress(String address) {
        this.address = address;
    }
}
