/*
 * Summarises a list of measurements as a count, a mean noise level, a tally per feeling and the
 * most frequent feeling. All of these are computed once, in the constructor, and then copied into
 * a React map by toWritableMap. The list is kept by reference but is not read again after
 * construction.
 */
package com.bralador.canope;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsDistribution {

    private int numberOfMeasurements;
    private float average;
    /**
     * Stays null when no measurement carries a feeling, and toWritableMap then puts a null string.
     */
    private String mostFeeling;

    private Map<String,Integer> feelingDistributions;

    private List<Measurement> measurements;

    public StatsDistribution(List<Measurement> measurements) {
        this.measurements = measurements;
        // Everything is computed here, so later changes to the list do not show up in
        // toWritableMap.
        prepareDistribution();
    }

    public WritableMap toWritableMap() {
        WritableMap parameters = Arguments.createMap();

        // store simple data
        parameters.putDouble("average", this.average);
        parameters.putInt("numberOfMeasurements", this.numberOfMeasurements);
        parameters.putString("mostFeeling", this.mostFeeling);

        // store feeling distributions
        WritableMap feelingParameters = Arguments.createMap();
        // Each key is a feeling string, mapped to the number of measurements that carry it.
        for(String key: feelingDistributions.keySet()) {
            feelingParameters.putInt(key,feelingDistributions.get(key));
        }
        parameters.putMap("feelingDistributions", feelingParameters);

        return parameters;
    }

    private void prepareDistribution() {
        if (measurements != null) {
            this.numberOfMeasurements = measurements.size();
            calcAverage();
            prepareFeelingDistribution();

            String tmpMostFeeling = null;
            int max = 0;
            // The strict greater-than keeps the first key reached on a tie, and HashMap order is
            // unspecified, so with counts A:2 and B:2 either one may be chosen.
            for(String key : this.feelingDistributions.keySet()) {
                if (this.feelingDistributions.get(key) > max) {
                    max = this.feelingDistributions.get(key);
                    tmpMostFeeling = key;
                }
            }
            if(tmpMostFeeling != null) {
                this.mostFeeling = tmpMostFeeling;
            }
        }
    }

    private void calcAverage() {
        float sum = 0.0f;
        for(Measurement m : measurements) {
            sum += m.get_noiseAverage();
        }
        // An empty list leaves average at its default 0 instead of dividing by zero; for example,
        // levels 60 and 70 give 65.
        if (measurements.size() > 0) {
            this.average = sum / measurements.size();
        }
    }

    private void prepareFeelingDistribution() {
        this.feelingDistributions = new HashMap<>();
        for (Measurement m : measurements) {
            // get metadata
            Map<String, String> appData = m.getAppData();
            // if there is "feeling" in metadata
            if(appData.containsKey("feeling")) {
                String feeling = appData.get("feeling");
                // update entry in feeling distribution
                if(feelingDistributions.containsKey(feeling)) {
                    feelingDistributions.put(feeling, feelingDistributions.get(feeling)+1);
                } else {
                    feelingDistributions.put(feeling, 1);
                }
            }
        }
    }
}
