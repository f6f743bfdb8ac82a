package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * An activity published at the station, as pushed by SendDataHelper.
 */
public class CSActivityData extends GoFlowData<Station, ActivityData> {

    public CSActivityData() {
        super(Station.class, ActivityData.class);
    }
}
