package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * A noise measurement published at the station, as pushed by SendDataHelper.
 */
public class CSMeasurement extends GoFlowData<Station, Measurement> {

    public CSMeasurement() {
        super(Station.class, Measurement.class);
    }
}
