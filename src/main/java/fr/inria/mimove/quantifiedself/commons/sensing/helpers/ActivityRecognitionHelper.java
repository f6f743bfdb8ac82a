package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.content.Context;
import android.content.Intent;

import fr.inria.mimove.quantifiedself.services.ActivityRecognitionIntentService;

/**
 * Starts and stops the ActivityRecognitionIntentService around a measurement. The service keeps
 * the last activity, read through ActivityRecognitionIntentService.getLastActivity().
 */
public class ActivityRecognitionHelper {

    static ActivityRecognitionHelper singleton = null;

    private Context context;

    private ActivityRecognitionHelper(Context context) {
        // The application context, so that no activity is held by the singleton.
        this.context = context.getApplicationContext();
    }

    public synchronized static ActivityRecognitionHelper getSingleton(Context context) {
        if (singleton == null) {
            singleton = new ActivityRecognitionHelper(context);
        }
        return singleton;
    }

    public void startService() {
        context.startService(new Intent(context, ActivityRecognitionIntentService.class));
    }

    public void stopService() {
        context.stopService(new Intent(context, ActivityRecognitionIntentService.class));
    }
}
