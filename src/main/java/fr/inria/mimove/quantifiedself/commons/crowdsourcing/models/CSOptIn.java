package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * The data transfer opt-in published at the station, as pushed by SendDataHelper.
 */
public class CSOptIn extends GoFlowData<Station, DataTransferOptIn> {

    public CSOptIn() {
        super(Station.class, DataTransferOptIn.class);
    }
}
