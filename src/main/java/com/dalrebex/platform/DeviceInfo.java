package com.dalrebex.platform;

import java.util.UUID;

/**
 * An interface to get information about the device.
 */
public interface DeviceInfo {

    /**
     * Returns a UID for the device.
     * Please refer to {@link UUID} for information about the UID format.
     */
    UUID getDeviceUID();

    /**
     * Get device model
     */
    String getDeviceModel();

    /**
     * Get device manufacturer
     */
    String getDeviceMaker();

    /**
     * Get device name (constructed from device maker and model)
     */
    String getDeviceName();

    /**
     * Get OS information:
     * - OS name
     * - SDK version
     */
    String getDeviceOS();

    /**
     * Whether the device UID was generated locally
     */
    boolean isDeviceIDLocallyGenerated();

    /**
     * Same as {@link #getDeviceUID()} but as a byte array.
     */
    byte[] getDeviceUIDasBytes();

}
