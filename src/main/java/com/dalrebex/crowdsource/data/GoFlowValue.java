package com.dalrebex.crowdsource.data;

/**
 * Base class of the values carried by crowdsourced data. A sub-class declares its own fields and
 * a public static Integer CLASS_VERSION, read by reflection to check the versions.
 */
public abstract class GoFlowValue {
}
