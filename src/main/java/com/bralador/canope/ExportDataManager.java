/*
 * Builds a comma-separated text export of every stored measurement and hands it to JS as an event
 * rather than as a return value. requestAllData reads the list from the measurement store, writes
 * one header line and then one line per measurement, and emits the whole string as ExportEvent
 * with the name allData.
 */
package com.bralador.canope;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;

import java.util.List;
import java.util.Map;

public class ExportDataManager extends ReactContextBaseJavaModule {

    public ExportDataManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ExportDataManager";
    }

    @ReactMethod
    public void requestAllData() {

        // read all data
        List<Measurement> measurements = MeasurementManager.getInstance().getAllMeasurements();

        // put data in String
        StringBuffer buffer = new StringBuffer();
        // The header has eight columns, and each row below appends eight values in the same order,
        // each followed by a comma and a space.
        buffer.append("Index, Niveau de bruit, Espace, Ressenti, Temps, Date, Bias, Code d'établissement\n\n");
        // A null list yields the header alone, and that string is still emitted, so JS gets an
        // event in either case.
        if(measurements != null) {
            for (int i = 0; i < measurements.size(); i++) {
                Measurement m = measurements.get(i);
                Map<String, String> appData = m.getAppData();
                buffer.append(i).append(", ");
                buffer.append(Math.round(m.get_noiseAverage())).append(", ");

                // A missing metadata key still writes an empty field, which keeps the later
                // columns aligned.
                if(appData.containsKey("place")) {
                    buffer.append(appData.get("place")).append(", ");
                } else {
                    buffer.append(", ");
                }
                if(appData.containsKey("feeling")) {
                    buffer.append(appData.get("feeling")).append(", ");
                } else {
                    buffer.append(", ");
                }
                // Assumes startTime holds at least 19 characters in the form YYYY-MM-DDThh:mm:ss,
                // with the time at characters 11 to 18 and the date at 0 to 9. A shorter string
                // makes substring throw.
                buffer.append(m.get_startTime().substring(11,19)).append(", ");
                buffer.append(m.get_startTime().substring(0, 10)).append(", ");
                buffer.append(m.get_bias()).append(", ");
                if(appData.containsKey("code")) {
                    buffer.append(appData.get("code")).append(", ");
                } else {
                    buffer.append(", ");
                }
                buffer.append("\n");
            }
        }

        // send String to JS
        WritableMap params = Arguments.createMap();
        params.putString("name", "allData");
        params.putString("value", buffer.toString());

        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ExportEvent", params);
    }
}
