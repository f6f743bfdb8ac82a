package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * An experiment (group) published at the station, as pushed by SendDataHelper.
 */
public class CSExperiment extends GoFlowData<Station, Experiment> {

    public CSExperiment() {
        super(Station.class, Experiment.class);
    }
}
