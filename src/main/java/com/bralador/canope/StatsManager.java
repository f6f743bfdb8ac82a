/*
 * Answers JS requests for noise statistics per area. Each request loads measurements, either all
 * of them or those of one group. It buckets them by comparing the place in their metadata with
 * each requested area name and builds a StatsDistribution per bucket. It then emits one EventStats
 * map keyed by area, named placeStats or groupStats.
 */
package com.bralador.canope;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StatsManager extends ReactContextBaseJavaModule {

    public StatsManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "StatsManager";
    }

    // Method exported to JS
    @ReactMethod
    public void requestMeasurements(ReadableArray areas) {

        // The outer map carries the name and value, and allStats becomes the value, with one entry
        // per area.
        WritableMap parameters = Arguments.createMap();
        WritableMap allStats = Arguments.createMap();

        // 1. get all measurements from database
        List<Measurement> measurements = MeasurementManager.getInstance().getAllMeasurements();

        // 2. for each area
        for (int i = 0; i < areas.size(); i++) {
            // Repeating an area name rewrites the same key with identical stats.
            String area = areas.getString(i);
            // An area with no matches still gets an entry, with count 0, average 0 and a null
            // mostFeeling.
            List<Measurement> selectedMeasurements = new LinkedList<>();
            // select only measurements done in this area
            for (Measurement m : measurements) {
                // Every measurement is scanned once per area, so the work grows with the number of
                // areas times the number of measurements.
                String place = m.getAppData().get("place");
                if (area.equalsIgnoreCase(place)) {
                    selectedMeasurements.add(m);
                }
            }
            // create object Stats from selected measurements (for this area)
            StatsDistribution statsArea = new StatsDistribution(selectedMeasurements);

            // add stats in area array
            allStats.putMap(area, statsArea.toWritableMap());
        }
        parameters.putString("name","placeStats");
        parameters.putMap("value",allStats);

        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("EventStats", parameters);
    }

    // Method exported to JS
    @ReactMethod
    public void requestJourneyMeasurements(String groupId, ReadableArray areas) {

        // A null list from the group lookup still leads to an emitted event, with an empty value
        // map.
        WritableMap parameters = Arguments.createMap();
        WritableMap stats = Arguments.createMap();

        // 1. From all measurements get only those with groupId
        List<Measurement> measurements = MeasurementManager.getInstance().loadMeasuremntsForExperiment(groupId);

        // 2. For each area
        if(measurements != null) {
            for (int i = 0; i < areas.size(); i++) {
                List<Measurement> selectedMeasurements = new LinkedList<>();
                String area = areas.getString(i);

                // select only measurements done in this area
                for (Measurement m : measurements) {
                    Map<String, String> appData = m.getAppData();
                    // Measurements without metadata are skipped; otherwise, as above, matching
                    // ignores case and a missing place never matches.
                    if(appData != null) {
                        String place = appData.get("place");
                        if (area.equalsIgnoreCase(place)) {
                            selectedMeasurements.add(m);
                        }
                    }
                }
                // create object Stats from selected measurements (for this area)
                StatsDistribution statsDistribution = new StatsDistribution(selectedMeasurements);
                stats.putMap(area, statsDistribution.toWritableMap());
            }
        }

        // Both methods emit on EventStats; only the name field tells the two answers apart.
        parameters.putString("name","groupStats");
        parameters.putMap("value",stats);

        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("EventStats", parameters);
    }
}
