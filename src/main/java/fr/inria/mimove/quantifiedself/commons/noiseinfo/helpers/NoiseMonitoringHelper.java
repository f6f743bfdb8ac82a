/*
 * Runs one noise measurement at a time across the process and turns its result into a stored,
 * possibly uploaded Measurement. sense claims the shared sensingInProgress flag under the static
 * lockInProgress monitor, connects crowdsourcing and hands over to senseCore. senseCore starts
 * activity, proximity and location sensing, then a fresh MeasurementsHelper with this object as
 * its listener. When that helper reports COMPLETED, noiseChanged gathers bias, location, proximity
 * and activity data, stores the measurement, asks about extreme noise or sends it, notifies the
 * callback and releases the flag. The static noiseMonitorDelegateManager must be set before a
 * measurement completes, since it is called without a null check.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.exceptions.AudioException;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.NoiseChangedListener;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.ActivityRecognitionHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationManagerHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationObjectHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.ProximitySensorHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.services.ActivityRecognitionIntentService;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Noise Monitoring Helper is a class that help to monitor noise with the device microphone
 */
public class NoiseMonitoringHelper implements NoiseChangedListener {

    /**
     * Noise Monitor delegate manager
     */
    public static NoiseMonitorDelegateManager noiseMonitorDelegateManager;

    /**
     * Callbacks for measurement results, extreme noise and recording errors
     */
    public interface NoiseMonitoringCallback {
        /**
         * Called once per completed measurement with MeasurementAdded; firstTime is true for the
         * first completion after each senseCore call.
         */
        void onChange(MeasurementManager.ChangeType measureType, Measurement mes, boolean firstTime);

        /**
         * Called when a completed level is EXTREME, asking for the source is enabled and no
         * measurement is already pending; that measurement is then left pending instead of sent.
         */
        void askExtreme();

        /**
         * Called when sense finds another measurement that started less than 10 seconds ago, and
         * from recordingError when the recorder fails.
         */
        void onRecordingError();
    }

    private static final String Tag = NoiseMonitoringHelper.class.getSimpleName();
    /**
     * Static monitor guarding sensingInProgress and lastStartSense across all instances; sense
     * being synchronized only locks one instance, so the shared flag needs this lock.
     */
    private static Boolean lockInProgress = new Boolean(true);
    /**
     * Wall-clock time in milliseconds of the last accepted sense call, which lets a new sense take
     * over a flag held for more than 10 seconds.
     */
    private static long lastStartSense = 0;
    /**
     * Process-wide flag: only one measurement runs at a time. It is cleared on completion, on a
     * refused automatic sensing or on a recording error.
     */
    private static boolean sensingInProgress = false;

    /**
     * Shared by all instances and obtained lazily from LocationManagerHelper.getInstance wherever
     * it is first needed.
     */
    public static LocationManagerHelper _locationManagerHelper = null;
    public ActivityRecognitionHelper _activityManagerHelper = null;
    public MeasurementsHelper _measurementsHelper = null;
    public NoiseMonitoringCallback callback;
    public ProximitySensorHelper _proxHelper = null;
    public String _startTime;
    public Context context;
    /**
     * Reset by senseCore and set after the first onChange, so firstTime reports whether this is
     * the first result of the current run.
     */
    private boolean uiUpdated = false;
    /**
     * Set by stop and cleared nowhere in this class, so a stopped helper ignores later completion
     * events and starts no sensing.
     */
    private boolean isCancelled = false;
    /**
     * Copied from isExplicit in senseCore and used to label the measurement manual or automatic.
     */
    private boolean isManual = false;
    private ScheduledExecutorService scheduler = null;

    /**
     * NoiseMonitoringHelper constructor
     * @param context is the current context of the activity
     * @param duration of the measurement
     * @param callback
     */
    public NoiseMonitoringHelper(Context context, long duration,
            NoiseMonitoringCallback callback) {
        // The duration argument is not kept here; each senseCore call receives its own duration
        // for the MeasurementsHelper it creates.
        this.context = context;
        this.callback = callback;
        Log.d(Tag, "setup callback");
        _activityManagerHelper = ActivityRecognitionHelper.getSingleton(context);
        _proxHelper = ProximitySensorHelper.getSingleton(context);
    }

    /**
     * Sense noise for a duration
     * @param isExplicit is true if the measurement was started manually
     * @param duration of the sensing
     * @param locationFirst
     */
    public synchronized void sense(boolean isExplicit, long duration, boolean locationFirst) {
        // If a run is already in progress and started at most 10 seconds ago, the caller gets
        // onRecordingError and nothing starts. For example, a start at t followed by a call at t+4
        // s is refused, while a call at t+12 s restamps lastStartSense and carries on with the
        // flag still set.
        synchronized (lockInProgress) {
            if (sensingInProgress) {
                // you are already sensing -- but it has been 10 seconds?
                long now = System.currentTimeMillis();
                if (now - lastStartSense <= 10000L) {
                    callback.onRecordingError();
                    return;
                }
                // it has been more than 10 seconds and you are still sensing? something wrong,
                // let it go
                lastStartSense = now;
            } else {
                sensingInProgress = true;
                lastStartSense = System.currentTimeMillis();
            }
        }
        // Crowdsourcing is connected before senseCore, and is disconnected again either when
        // automatic sensing is refused or when the measurement completes.
        if (!isCancelled) {
            SendDataHelper.getInstance().connectCrowdsourcing(false);
            senseCore(isExplicit, duration, locationFirst);
        }
    }

    /**
     * Sense noise core
     * @param isExplicit is true if the measurement was started manually
     * @param duration
     * @param locationfirst
     */
    public synchronized void senseCore(boolean isExplicit, long duration, boolean locationfirst) {
        // Activity and proximity sensing start before the recording, so the proximity change count
        // and last activity read in noiseChanged span it.
        _activityManagerHelper.startService();
        _proxHelper.startService();

        // Location start is posted to the main thread's looper rather than run on the calling
        // thread; it happens later, when that looper processes the message.
        Handler mHandler = new Handler(Looper.getMainLooper());
        Context context1 = context;
        Runnable myRunnable = new Runnable() {
            Context context = context1;

            @Override
            public void run() {
                if (_locationManagerHelper == null) {
                    _locationManagerHelper = LocationManagerHelper.getInstance(context);
                }
                _locationManagerHelper.start();
            }
        };
        mHandler.post(myRunnable);
        // The stop for a cancelled helper is posted to the same main looper, so it runs after the
        // start posted just above, in posting order.
        if (isCancelled) {

            Handler mHandler1 = new Handler(Looper.getMainLooper());
            Context context2 = context;
            Runnable myRunnable1 = new Runnable() {
                Context context = context2;

                @Override
                public void run() {
                    if (_locationManagerHelper == null) {
                        _locationManagerHelper = LocationManagerHelper.getInstance(context);
                    }
                    _locationManagerHelper.stop();
                }
            };
            mHandler1.post(myRunnable1);
            return;
        } else {
            isManual = isExplicit;

            // Only automatic runs go through the preference, experiment and battery checks;
            // explicit runs skip them.
            if (!isExplicit) {
                boolean result = checkBatteryPowerSave();

                Log.d(Tag, "Checking batter settings for power-save mode... Automatic sensing can proceed: "
                        + result);
                // Location, activity and proximity were already started above, and sense
                // connected crowdsourcing, so they are stopped again when automatic sensing is
                // refused, and a new sense may start at once.
                if (result == false) {
                    Handler mHandler1 = new Handler(Looper.getMainLooper());
                    Context context2 = context;
                    Runnable myRunnable1 = new Runnable() {
                        Context context = context2;

                        @Override
                        public void run() {
                            if (_locationManagerHelper == null) {
                                _locationManagerHelper = LocationManagerHelper.getInstance(context);
                            }
                            _locationManagerHelper.stop();
                        }
                    };
                    mHandler1.post(myRunnable1);
                    _activityManagerHelper.stopService();
                    _proxHelper.stopService();
                    SendDataHelper.getInstance().disconnectCrowdsourcing(false);
                    synchronized (lockInProgress) {
                        sensingInProgress = false;
                    }
                    return;
                }
            }

            uiUpdated = false;

            if (_measurementsHelper == null) {
                _measurementsHelper = new MeasurementsHelper(duration);
                _measurementsHelper.addNoiseChangedListener(this);
            } else {
                // An earlier helper is detached before it is stopped, so it can no longer deliver
                // events to this listener, and is then replaced by a new one with the new
                // duration.
                _measurementsHelper.removeNoiseChangedListener(this);
                _measurementsHelper.stop();
                _measurementsHelper = null;
                _measurementsHelper = new MeasurementsHelper(duration);
                _measurementsHelper.addNoiseChangedListener(this);
            }
            // The start time is taken just before recording starts and becomes the measurement's
            // start field in noiseChanged.
            _startTime = DateUtils.getDateInDBFormat(new Date());
            // Start failures reach the caller through onRecordingError rather than being thrown,
            // and clear the shared flag as a recording error does.
            try {
                _measurementsHelper.start();
            } catch (AudioException e) {
                Log.e(Tag, "Audio Exception: " + e.getMessage());
                recordingError();
            } catch (Exception e) {
                Log.e(Tag, "Exception: " + e.getMessage());
                recordingError();
            }
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Stop
     */
    public void stop() {
        // Set first so that noiseChanged ignores any completion event arriving during the shutdown
        // below.
        isCancelled = true;

        //Stop sensing and consuming the microphone
        if (_measurementsHelper != null) {
            _measurementsHelper.stop();
        }
        if (_locationManagerHelper == null) {
            _locationManagerHelper = LocationManagerHelper.getInstance(context);
        }
        // Location stop failures are swallowed so the activity and proximity services still get
        // stopped below.
        try {
            _locationManagerHelper.stop();
        } catch (Exception ex) {

        }

        //Stop activity helper
        _activityManagerHelper.stopService();
        _proxHelper.stopService();
    }

    /**
     * Recording error
     */
    @Override
    public void recordingError() {
        // The callback is told before the shared flag is cleared.
        callback.onRecordingError();
        synchronized (lockInProgress) {
            sensingInProgress = false;
        }
    }

    /**
     * Listener callback, Measurement change type: new values or completed.
     * @param evt
     */
    @Override
    public void noiseChanged(NoiseChangedEvent evt) {
        // Events arriving after stop are dropped, so a cancelled run stores, sends and notifies
        // nothing.
        if (!isCancelled) {

            final MeasurementsHelper measurementsHelper = evt.getMeasurementsHelper();
            if (evt.getType() == Constants.NoiseChangeType.COMPLETED) {

                // -1 is passed as the request id to both insertMeasurement calls below.
                long requestId = -1;

                // An empty LocationObject is kept when there is no last known fix or the lookup
                // throws, so the measurement is still built without a position.
                LocationObject location = new LocationObject();
                if (_locationManagerHelper == null) {
                    _locationManagerHelper = LocationManagerHelper.getInstance(context);
                }
                try {
                    Location bestloc = _locationManagerHelper.getBestLastKnownLocation();

                    if (bestloc != null) {
                        location = LocationObjectHelper.convertToLocationObject(bestloc);
                    }
                } catch (Exception ex) {

                }

                // Location updates are stopped once the best last fix has been read.
                _locationManagerHelper.stop();

                float bias = noiseMonitorDelegateManager.getCurrentBias(context);

                // Bias-corrected level used only for the extreme check below; the measurement
                // stores the raw average and the bias separately. For example, an average of 72 dB
                // with a bias of 2 is classified as 70 dB.
                float noiseLevel = measurementsHelper.getAvgNoise() - bias;
                String measurementType;
                if (isManual) {
                    measurementType = "manual";
                } else {
                    measurementType = "automatic";
                }
                // The nominal duration field is the constant SENSING_DURATION_DEFAULT; the actual
                // recorded time and the subwindow values come from the measurements helper.
                final Measurement myMeasurement =
                        new Measurement(
                                noiseMonitorDelegateManager.getAppVersionName(context),
                                measurementType,
                                measurementsHelper.getAvgNoise(),
                                bias,
                                "dB(A)",
                                location,
                                _startTime,
                                Constants.SENSING_DURATION_DEFAULT,
                                measurementsHelper.getRealRecordingTime(),
                                measurementsHelper.getSubwindowDuration(),
                                measurementsHelper.getSubwindowing_values()
                        );

                //set prox data
                boolean sensorProx = _proxHelper.isProximityActivated();
                // Proximity state, switch count and switch timestamps are read from the shared
                // proximity singleton before its service is stopped below.
                int sensorProxNb = _proxHelper.getChangeCounter(); // number sensed changes
                myMeasurement.setProxSwitchNb(sensorProxNb);
                myMeasurement.setProximity(sensorProx);
                myMeasurement.setProxSwitchTime(_proxHelper.getChangeTimestamps());

                //calculate recognised activity
                ActivityRecognitionIntentService.DataActivity
                        userActivity = ActivityRecognitionIntentService.getLastActivity();
                // Activity fields stay unset when the recognition service has no last activity
                // yet.
                if (userActivity != null) {
                    String sensorActiv = userActivity.getLastActivity();
                    int sensorActivAccur = userActivity.getLastAccuracy();
                    myMeasurement.setRecogActivity(sensorActiv);
                    myMeasurement.setRecogConfidence(sensorActivAccur);
                }

                // The measurement is stored before the extreme check and any sending, so it is in
                // the database even if neither follows.
                MeasurementManager.getInstance()
                        .insertMeasurement(requestId, myMeasurement, true);
                Log.v(Tag, "noiseChanged: added in db, can proceed with saving/sending measurement");

                _activityManagerHelper.stopService();
                _proxHelper.stopService();

                boolean ask = false;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                boolean send = false;

                boolean askNoiseSource = settings.getBoolean("ask_source_preference", true);
                // ask_source_preference defaults to true; the level compared is the bias-corrected
                // noiseLevel, checked against the instant thresholds.
                if (askNoiseSource && Noise.getNoiseType(noiseLevel, Constants.AVERAGE_TYPE.INSTANT) == Constants.NOISE_TYPE.EXTREME) {
                    // Only one measurement can be pending at a time: if one already is, this
                    // extreme measurement goes on to the normal send path instead of asking again.
                    if (MeasurementManager.getInstance().get_currentPendingMeasurement() == null) {
                        MeasurementManager.getInstance().set_currentPendingMeasurement(myMeasurement);
                        MeasurementManager.getInstance()
                                .insertMeasurement(requestId, myMeasurement, false);

                        ask = true;
                        callback.askExtreme();
                    }
                }

                if (!ask) {
                    // send_mode defaults to true; when it is off, the measurement is only stored
                    // and reported to the callback.
                    send = settings.getBoolean("send_mode", true);
                    if (send) {
                        AudioManager audioManager =
                                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        String audioDetails = "Audio is ";
                        audioDetails +=
                                (audioManager.isMusicActive()) ? "on" : "off";
                        audioDetails += " - speaker is ";
                        audioDetails += (audioManager.isSpeakerphoneOn()) ? "on" : "off";
                        audioDetails += " - BT is ";
                        audioDetails += (audioManager.isBluetoothScoOn()) ? "on" : "off";
                        audioDetails += " - A2DP is ";
                        audioDetails += (audioManager.isBluetoothA2dpOn()) ? "on" : "off";
                        audioDetails += " - headset is ";
                        audioDetails += (audioManager.isWiredHeadsetOn()) ? "on" : "off";
                        audioDetails += " - mode is " + audioManager.getMode();
                        // While music plays or the phone is in a call or communication mode, the
                        // measurement is still sent, but its type is changed to invalid; the audio
                        // details string is logged only in that case.
                        if (audioManager.isMusicActive() || audioManager.getMode() == AudioManager.MODE_IN_CALL
                                || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                            Log.d(Tag, "AUDIO INFO " + audioDetails);
                            myMeasurement.setMeasurementType("invalid");

                        }
                        Log.d(Tag, "noiseChanged: sendMeasurementToServer");
                        SendDataHelper.getInstance().sendMeasurementToServer(myMeasurement);
                    }
                }

                Log.d(Tag, "noiseChanged: callback for onChange");
                // onChange runs after storing and any sending, and before the flag is released.
                callback.onChange(MeasurementManager.ChangeType.MeasurementAdded, myMeasurement, !uiUpdated);
                uiUpdated = true;

                // Crowdsourcing is disconnected and the flag cleared last, after which a new sense
                // can start at once.
                SendDataHelper.getInstance().disconnectCrowdsourcing(false);
                Log.d(Tag, "noiseChanged: disconnected crowdsourcing");

                synchronized (lockInProgress) {
                    sensingInProgress = false;
                }
            } else if (evt.getType() == Constants.NoiseChangeType.NEW_VALUES) {
            }
        }
    }

    private void updatePosition(final Location location) {
        Log.d(Tag, "updatePosition, nothing for now");
    }

    /**
     * Decides whether an automatic run may proceed, checking in this order. automatic_sensing off
     * gives false. An experiment in progress re-inserts the last journey measurement, if any, and
     * gives false. powersave_mode off gives true. Otherwise the battery state decides.
     */
    private boolean checkBatteryPowerSave() {
        // check user selection
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean automaticFlag = settings.getBoolean("automatic_sensing", true);
        boolean powerSaveFlag = settings.getBoolean("powersave_mode", false);
        boolean experiementFlag = noiseMonitorDelegateManager.isExperimentationInProgress();

        if (automaticFlag == false) return false;
        if (experiementFlag) {
            //re-inject last journey measure in DB
            if (noiseMonitorDelegateManager.getLastJourneyMeasurement() != null) {
                MeasurementManager.getInstance()
                        .insertMeasurement(-1, noiseMonitorDelegateManager.getLastJourneyMeasurement(), false);
            }

            return false;
        }
        if (powerSaveFlag == false) return true;
        // check battery status is power save mode
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering with a null receiver returns the sticky battery broadcast without
        // subscribing to updates.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // Are we charging / charged?
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = 0;

        // A missing level or scale refuses automatic sensing; otherwise, for example, level 45 on
        // scale 100 gives 45.0 percent.
        if (level != -1 && scale != -1) {
            batteryPct = level / (float) scale;
            batteryPct *= 100;
        } else {
            return false;
        }
        // Charging or full proceeds whatever the level; otherwise the percentage must be strictly
        // above POWER_SAVE_BATTERY_LEVEL_THRESHOLD, so a level equal to it is refused.
        Log.d(Tag, "Battery level: " + batteryPct);

        // in case battery status is charging battery or battery level up pre-defined threshold
        if (isCharging || batteryPct > Constants.POWER_SAVE_BATTERY_LEVEL_THRESHOLD) {
            return true;
        }
        return false;
    }

    /**
     * Appends the current battery percentage to MeasurementManager's battery level list; for
     * example, level 80 on scale 100 adds 80.0.
     */
    private void batteryLevelReport() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        //Get battery level
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = level / (float) scale;
        batteryPct *= 100;
        Log.d(Tag, "Battery level: " + batteryPct);
        MeasurementManager.getInstance().get_batteryLevels().add(batteryPct);

    }
}
