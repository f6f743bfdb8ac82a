/*
 * Lets JS list, create and delete sensing groups, each stored locally as an experiment record.
 * requestGroups reads all stored experiments and sends them back through the EventGroups event.
 * saveGroup builds a new experiment, stores it and then sends it to the server. removeGroup
 * deletes one experiment by its id.
 */
package com.bralador.canope;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GroupManager extends ReactContextBaseJavaModule {

    public GroupManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "GroupManager";
    }

    // Method exported to JS (sensing groups)
    @ReactMethod
    public void requestGroups(ReadableArray areas) {

        // retrieve all experiment from database
        List<Experiment> tmpExperimentList = ExperimentHelper.getInstance().loadExperimentsFromDatabase();

        // The array is built even when the database returns null, so JS receives an empty array
        // rather than no event.
        WritableArray experimentList = Arguments.createArray();
        // iterate over tmpExperimentList
        if(tmpExperimentList != null) {
            for (Experiment exp : tmpExperimentList) {

                WritableMap parameters = Arguments.createMap();
                parameters.putString("name", exp.getName());
                parameters.putString("id", exp.getExperimentId());
                // only the first hashtag is sent
                parameters.putString("tag", (exp.getHashtags() != null ? (exp.getHashtags().length > 0 ? exp.getHashtags()[0] : "") : ""));

                // The tag falls back to an empty string when the hashtag array is null or empty,
                // so every entry JS receives has a tag field.
                experimentList.pushMap(parameters);
            }
        }

        // send experiment list id to JS
        WritableMap params = Arguments.createMap();
        params.putString("name","groups");
        params.putArray("value", experimentList);

        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("EventGroups", params);
    }

    // Method exported to JS (save sensing group)
    @ReactMethod
    public void saveGroup(String groupName, String groupDescription, String location, String tag) {
        // put values in database
        Experiment expe = new Experiment();
        // A fresh random UUID is made on each call, so saving the same name twice creates two
        // distinct groups.
        expe.setExperimentId(UUID.randomUUID().toString());
        expe.setName(groupName);
        expe.setDescription(groupDescription);
        // The group name doubles as the nickname. The location string goes under the appData key
        // code, the same key SoundRecordManager uses for a measurement's location.
        expe.setExperimentNickname(groupName);
        Map<String, String> appData = new HashMap<String, String>();
        appData.put("code", location);
        expe.setAppData(appData);
        // Exactly one hashtag is stored, which matches requestGroups reading only the first one.
        String[] hashtags = new String[1];
        hashtags[0] = tag;
        expe.setHashtags(hashtags);
        // The experiment is inserted locally before the server send, so the local record already
        // exists when the send begins.
        ExperimentHelper.getInstance().insertExperiment(expe);

        // send experiment to server
        SendDataHelper.getInstance().sendExperimentToServer(expe);
    }

    // Method exported to JS (remove a group)
    @ReactMethod
    public void removeGroup(String groupId) {
        ExperimentHelper.getInstance().removeExperiment(groupId);
    }
}
