/*
 * Exposes a React Native module whose one JS-callable method deletes stored measurements from both
 * the general measurement store and the experiment store.
 */
package com.bralador.canope;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;

public class CodeChangeManager extends ReactContextBaseJavaModule {

    public CodeChangeManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS looks the module up by this exact string, so renaming it breaks the JS callers.
        return "CodeChangeManager";
    }

    // Exported function that is called from JS
    @ReactMethod
    public void changeCode() {
        // remove measurements for both modes
        MeasurementManager.getInstance().removeAllMeasurements();
        ExperimentHelper.getInstance().removeAllMeasurements();
        ExperimentHelper.getInstance().removeAllMeasurements();
    }
}
