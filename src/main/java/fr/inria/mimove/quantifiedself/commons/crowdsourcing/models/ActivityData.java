package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.GoFlowValue;

/**
 * Activity value published by SendDataHelper.sendActivityToServer. Nothing in the app builds one
 * yet, so it carries only its class version.
 */
public class ActivityData extends GoFlowValue {
    @DoExpose
    public static final Integer CLASS_VERSION = 1;
}
