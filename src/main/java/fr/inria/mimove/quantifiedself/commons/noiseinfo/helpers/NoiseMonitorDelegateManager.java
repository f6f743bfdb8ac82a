/*
 * Declares the app-specific inputs the noise monitor needs: microphone bias, experiment state,
 * last journey measurement and app version name.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.content.Context;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;

public interface NoiseMonitorDelegateManager {

    float getCurrentBias(Context context);
    boolean isExperimentationInProgress();
    Measurement getLastJourneyMeasurement();
    String getAppVersionName(Context context);
}
