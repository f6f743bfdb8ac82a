/*
 * Supplies the app-level answers the noise monitors ask for: zero bias, no experiment in progress,
 * no last journey measurement, and the installed version name.
 */
package com.bralador.canope;

import android.content.Context;
import android.content.pm.PackageManager;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitorDelegateManager;

public class NoiseMonitorDelegateManagerImpl implements NoiseMonitorDelegateManager
{

    @Override
    public float getCurrentBias(Context context) {
        // No bias support
        return 0.0f;
    }

    @Override
    public String getAppVersionName(Context context) {
        // Falls back to Unknown when the package info lookup throws NameNotFoundException.
        String appVersion = "Unknown";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return appVersion;
    }

    @Override
    public boolean isExperimentationInProgress() {
        // No experimentation
        return false;
    }

    /**
     * Callers must handle null, since this always returns no journey measurement.
     */
    @Override
    public Measurement getLastJourneyMeasurement() {
        // No experimentation
        return null;
    }
}
