package com.dalrebex.crowdsource.data;

/**
 * Base class of the locations where crowdsourced data is published. A sub-class declares its own
 * fields, a public no-argument constructor and a public static Integer CLASS_VERSION, read by
 * reflection to check the versions.
 */
public abstract class GoFlowLocation {

    /**
     * Get the identifier of the location, used as the GoFlow location id.
     * 
     * @return the location identifier
     */
    public abstract String getId();
}
