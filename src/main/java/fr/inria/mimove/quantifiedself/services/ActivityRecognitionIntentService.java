package fr.inria.mimove.quantifiedself.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the last recognised activity of the user. Each start intent that carries EXTRA_ACTIVITY
 * replaces it with that name and the EXTRA_CONFIDENCE percentage (0 when absent). Without Google
 * Play services nothing recognises activities by itself: whoever recognises one hands it here.
 */
public class ActivityRecognitionIntentService extends Service {
    public static final String EXTRA_ACTIVITY = "activity";
    public static final String EXTRA_CONFIDENCE = "confidence";

    /**
     * Null until an activity has been handed in.
     */
    private static volatile DataActivity lastActivity = null;

    /**
     * A recognised activity and its confidence.
     */
    public static class DataActivity {
        private final String lastActivity;
        private final int lastAccuracy;

        public DataActivity(String lastActivity, int lastAccuracy) {
            this.lastActivity = lastActivity;
            this.lastAccuracy = lastAccuracy;
        }

        public String getLastActivity() {
            return lastActivity;
        }

        public int getLastAccuracy() {
            return lastAccuracy;
        }
    }

    public static DataActivity getLastActivity() {
        return lastActivity;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_ACTIVITY)) {
            lastActivity = new DataActivity(intent.getStringExtra(EXTRA_ACTIVITY),
                    intent.getIntExtra(EXTRA_CONFIDENCE, 0));
        }
        // Runs until ActivityRecognitionHelper.stopService.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
