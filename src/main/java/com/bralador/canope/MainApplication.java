package com.bralador.canope;

import android.app.Application;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitoringHelper;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;

/**
 * Wires the measurement, storage and crowdsourcing parts before React Native calls the modules
 * that CanopePackage creates.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NoiseMonitoringHelper.noiseMonitorDelegateManager = new NoiseMonitorDelegateManagerImpl();
        MeasurementManager.getInstance().init(this);
        ExperimentHelper.getInstance().init(this);
        SendDataHelper.getInstance().initCrowdsourcing(this);
        // initCrowdsourcing does not connect, and the modules record through senseCore, which
        // skips the connect that sense makes: the crowdsourcing client connects once here.
        SendDataHelper.getInstance().connectCrowdsourcing(true);
    }
}
