/*
 * Holds a device identifier and a yes/no flag for whether that device accepts data transfer. The
 * constructor sets both fields, and plain accessors read or replace them on this mutable,
 * Serializable GoFlowValue.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.GoFlowValue;

import java.io.Serializable;

/**
 * Model for app data transfer
 */
public class DataTransferOptIn extends GoFlowValue implements Serializable {
    @DoExpose
    public static final Integer CLASS_VERSION = 1;

    private String deviceId;
    private boolean accept;

    public DataTransferOptIn(String deviceId, boolean acceptTransfer) {
        this.deviceId = deviceId;
        accept = acceptTransfer;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isAccept() {
        return accept;
    }

    public void setAccept(boolean accept) {
        this.accept = accept;
    }
}
