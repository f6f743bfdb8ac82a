/*
 * Measures ambient sound from the microphone as 16-bit mono PCM at 44100 Hz, read on a background
 * thread into a buffer sized for the sensing duration. Once the buffer is full, the samples pass
 * through a recursive filter, and their RMS is turned into decibels by Noise.pcmToDB. The one-shot
 * mode (start) also computes levels per 0.125 s subwindow and then detaches itself. The continuous
 * mode (startContinuous) clears the buffer and raises COMPLETED for every full window. Events are
 * posted to listeners on the main thread. The recording thread runs while this instance's helper
 * list is non-empty, so stop, which removes the helper, ends it.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.exceptions.AudioException;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.NoiseChangedListener;

import java.nio.ShortBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeasurementsHelper {
    private static final String Tag = "MeasurementsHelper";
    public TelephonyManager _TelephonyManager;
    private long _lastUpdate;
    private Thread _recordingThread;
    private int _updateInterval;
    private long sumPCM;
    private int anzPCM;
    private int _minBufferSize;
    private boolean completed = false;
    /**
     * Starts as true, so noiseChanged ignores everything until start or startContinuous clears it.
     */
    private boolean stopped = true;
    private float avgNoise;
    private String noiseUnit;
    private double subwindowDuration;
    private float[] subwindowing_values;
    private AudioRecord _recorder;
    // Read on the recording thread while the main thread adds or removes listeners
    private List<NoiseChangedListener> noiseChangedListeners = new CopyOnWriteArrayList<NoiseChangedListener>();
    /**
     * Posts listener calls to the main looper, so listeners never run on the recording thread for
     * noise events.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int _channel = AudioFormat.CHANNEL_IN_MONO;
    private int _format = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Samples per second. The same rate configures the recorder, sizes the buffer in the
     * constructor and sizes subwindows.
     */
    private int _rate = 44100;
    private int _source = AudioSource.MIC;
    /**
     * The recording loop keeps reading while this list is non-empty. Only this instance is ever
     * added to it here.
     */
    private List<MeasurementsHelper> _measurementsHelperList = new CopyOnWriteArrayList<MeasurementsHelper>();
    private boolean _clientsConnected = false;
    /**
     * Guards creating and releasing the recorder, which happen on the caller thread and the
     * recording thread respectively.
     */
    private Object stopSync = new Object();


    /**
     * Holds exactly one window of samples. Its capacity is fixed by the constructor, and it is
     * dropped after a one-shot measurement completes.
     */
    private ShortBuffer totalBuffer;
    private Calendar startRecordingTime;
    private Calendar endRecordingTime;
    private long realRecordingTime;
    private long subwindow_sumPCM;

    /**
     * The duration is in milliseconds. The float division keeps fractions, so 1500 ms gives 1.5 ×
     * 44100 = 66150 samples, and 5000 ms gives 220500.
     */
    public MeasurementsHelper(long sensingDuration) {

        Log.d(Tag, "sensingDuration=" + sensingDuration);
        int bufferSize = (int) (this._rate * (sensingDuration / 1000f));
        Log.d(Tag, "bufferSize=" + bufferSize);
        totalBuffer = ShortBuffer.allocate(bufferSize);

    }

    public void addNoiseChangedListener(NoiseChangedListener listener) {
        noiseChangedListeners.add(listener);
    }

    public void removeNoiseChangedListener(NoiseChangedListener listener) {
        noiseChangedListeners.remove(listener);
    }

    public float getAvgNoise() {
        return avgNoise;
    }

    public String getNoiseUnit() {
        return noiseUnit;
    }

    public float[] getSubwindowing_values() {
        return subwindowing_values;
    }

    public double getSubwindowDuration() {
        return subwindowDuration;
    }

    public long getRealRecordingTime() {
        return realRecordingTime;
    }

    /**
     * Computes y[i] = Σ B[k]·x[i−k] − Σ_{k≥1} A[k]·y[i−k]. Because A[0] is 1, no division is
     * needed. Each output depends on earlier outputs, so the loop must run in index order. Samples
     * before the start count as zero, so y[0] = B[0]·x[0].
     */
    private double[] applyAWeightingFilter(double[] pcmValsInit) {

        double[] weightedVals = new double[pcmValsInit.length];

        double[] A =
                new double[]{1, -4.0195761811158315, 6.189406442920692, -4.4531989035441155,
                        1.4208429496218764, -0.14182547383030436, 0.004351177233495079};
        double[] B =
                new double[]{0.2557411252042574, -0.5114822504085144, -0.25574112520425807, 1.0229645008170318, -0.2557411252042592, -0.5114822504085141,
                        0.2557411252042573};

        for (int i = 0; i < pcmValsInit.length; i++) {
            weightedVals[i] = convolutionSum(B, pcmValsInit, i, 0) - convolutionSum(A, weightedVals, i, 1);
        }

        return weightedVals;
    }

    /**
     * Sums factors[k]·vals[n−k] for k from startIndex up to the last factor, skipping terms that
     * would reach before index 0. For example, with n = 1 and startIndex 0 the result is f0·v1 +
     * f1·v0.
     */
    public double convolutionSum(double[] factors, double[] vals, int n, int startIndex) {
        double result = 0;
        for (int k = startIndex; k < factors.length; k++) {
            if (n >= k) {
                result = result + factors[k] * vals[n - k];
            }
        }

        return result;
    }

    /**
     * COMPLETED is recorded at once on the calling thread, but listeners run later on the main
     * thread. New values are dropped for each listener if stop() happened in between; the
     * COMPLETED or CANCELLED that ends the measurement is not.
     */
    private void noiseChanged(final Constants.NoiseChangeType type) {
        if (!this.stopped) {
            // completed is set before the post, so a stop() right after this call sends no second
            // ending event.
            if (type == Constants.NoiseChangeType.COMPLETED)
                this.completed = true;
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    NoiseChangedEvent e = new NoiseChangedEvent(MeasurementsHelper.this, type);
                    for (NoiseChangedListener listener : noiseChangedListeners) {
                        if (!stopped || type != Constants.NoiseChangeType.NEW_VALUES) {
                            listener.noiseChanged(e);
                        }
                    }
                }
            });
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Removing this helper from the list ends the recording loop after its current read. The loop
     * releases the recorder once the list is empty. The listeners are told before the helper
     * counts as stopped, as noiseChanged ignores a stopped helper.
     */
    public void stop() {
        this.removeMeasurementsHelper(this);
        if (!this.completed) {
            if (anzPCM >= 2000) {
                noiseChanged(Constants.NoiseChangeType.COMPLETED);
            } else {
                noiseChanged(Constants.NoiseChangeType.CANCELLED);
            }
        }
        this.stopped = true;
    }

    /**
     * stopped is cleared before registering so the first events are not ignored. The audio
     * settings are loaded first because the recorder and the read buffer are sized from
     * _minBufferSize. A recorder failure surfaces here as AudioException.
     */
    public void start() throws AudioException {

        Log.d(Tag, "start recording");

        anzPCM = 0;
        sumPCM = 0;
        this.completed = false;
        this.totalBuffer.clear();
        this.stopped = false;
        loadAudioSettings();
        this.subwindowDuration = 0.125;
        addMeasurementsHelper(this);
    }

    public MeasurementsHelper getMeasurement(int duration) {
        // The constructor takes the duration in milliseconds and counts the samples itself.
        return new MeasurementsHelper(duration);
    }

    private void addMeasurementsHelper(MeasurementsHelper m) throws AudioException {
        this._measurementsHelperList.add(m);
        if (this._measurementsHelperList.size() != 0) {
            if (!this.isRecording())
                this.record();
        }
    }

    private boolean isRecording() {
        return (this._recordingThread != null && this._recordingThread.isAlive());
    }

    public void removeMeasurementsHelper(MeasurementsHelper m) {
        this._measurementsHelperList.remove(m);
    }

    public void loadAudioSettings() {
        // Error results are only logged. The recorder is still built from this value afterwards.
        this._minBufferSize = AudioRecord.getMinBufferSize(this._rate, this._channel, this._format);

        if (this._minBufferSize == AudioRecord.ERROR || this._minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(Tag, "Bad value error");
        }
    }

    /**
     * An existing initialised recorder is reused. A new one gets twice the minimum buffer. If it
     * fails to initialise, it is released and AudioException reaches the caller of start or
     * startContinuous. Recording starts only if the recorder is stopped.
     */
    private void setUpRecorder() throws AudioException {
        synchronized (stopSync) {
            if (this._recorder == null || this._recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                this._recorder = new AudioRecord(this._source, this._rate, this._channel, this._format, this._minBufferSize * 2);
                if (this._recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    this._recorder.release();
                    throw new AudioException();
                }
            }

            if (this._recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                this._recorder.startRecording();
            }
        }
    }

    /**
     * Nulling the recorder also ends the recording loop, whose condition checks for it.
     */
    private void stopRecorder() {
        synchronized (stopSync) {
            if (this._recorder != null) {
                if (this._recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    this._recorder.stop();
                }
                this._recorder.release();
                this._recorder = null;
            }
        }
    }

    /**
     * The recorder is set up on the caller's thread so that setup failures are thrown to the
     * caller before any thread starts.
     */
    private void record() throws AudioException {
        if (!this.isRecordingThreadAlive()) {
            this.setUpRecorder();
            this._recordingThread = new Thread() {
                @Override
                public void run() {
                    recording();
                }
            };
            this._recordingThread.start();
        }
    }

    /**
     * Each read asks for up to _minBufferSize samples. Positive counts go to every listed helper,
     * a count of zero simply loops again, and a negative count reports an error and ends the loop.
     */
    private void recording() {
        startRecordingTime = Calendar.getInstance();
        short tempBuffer[] = new short[this._minBufferSize];

        while (this._measurementsHelperList.size() != 0 && this._recorder != null) {
            int anz = this._recorder.read(tempBuffer, 0, this._minBufferSize);
            if (anz > 0) {
                for (MeasurementsHelper m : this._measurementsHelperList) {
                    m.newPCM(tempBuffer, anz);
                }
            } else if (anz < 0) {
                for (MeasurementsHelper m : this._measurementsHelperList) {
                    m.recordingError();
                }
                // The loop ends with helpers still listed, so the recorder is released here.
                this.stopRecorder();
                break;
            }
        }
        // The list empties after stop() or after a one-shot completion, and the recorder is then
        // released here.
        if (this._measurementsHelperList.size() == 0) {
            this.stopRecorder();
        }
    }

    /**
     * Runs on the recording thread, not posted, so listeners receive recording errors on that
     * thread.
     */
    private void recordingError() {
        for (NoiseChangedListener listener : noiseChangedListeners) {
            if (!stopped) {
                listener.recordingError();
            }
        }
    }

    private boolean isRecordingThreadAlive() {
        return (this._recordingThread != null && this._recordingThread.isAlive());
    }

    /**
     * Only what still fits is stored. With 1000 samples remaining and a read of 3528, 1000 are
     * kept, the rest are dropped, and the buffer is full.
     */
    private void newPCM(short[] pcm, int anz) {

        int length = Math.min(this.totalBuffer.remaining(), anz);
        this.totalBuffer.put(pcm, 0, length);

        if (this.totalBuffer.remaining() != 0) {
            noiseChanged(Constants.NoiseChangeType.NEW_VALUES);
        } else {
            endRecordingTime = Calendar.getInstance();
            // Wall-clock time from the start of the recording thread until the buffer filled.
            realRecordingTime = endRecordingTime.getTimeInMillis() - startRecordingTime.getTimeInMillis();

            // The buffer is full here, so the whole backing array holds valid samples.
            short[] pcmBuffer = this.totalBuffer.array();
            double pcmValsInit[] = new double[pcmBuffer.length];
            for (int i = 0; i < pcmBuffer.length; i++) {
                pcmValsInit[i] = (pcmBuffer[i]);
            }

            double pcmVals[] = applyAWeightingFilter(pcmValsInit);

            sumPCM = 0;
            for (double s : pcmVals) {
                double squarePCM = s * s;
                sumPCM += squarePCM;
            }
            // This is the RMS of the filtered window. For example, the samples 3 and −4 give (9 +
            // 16) / 2 = 12.5, whose square root is about 3.54, and that value goes to pcmToDB.
            this.avgNoise = Noise.pcmToDB((float) Math.sqrt(sumPCM / (1f * pcmVals.length)));

            // 0.125 s × 44100 gives 5512 samples. A 220500-sample buffer yields 40 subwindows, and
            // the last 20 samples fall in no subwindow.
            int n_samples_subwindow = (int) (this._rate * this.subwindowDuration);
            int window_nb = this.totalBuffer.capacity() / n_samples_subwindow;

            this.subwindowing_values = new float[window_nb];

            for (int windowsCounter = 0; windowsCounter < window_nb; windowsCounter++) {

                for (int windowSizeCounter = 0; windowSizeCounter < n_samples_subwindow; windowSizeCounter++) {
                    int index = n_samples_subwindow * windowsCounter + windowSizeCounter;
                    double pcmValue = pcmVals[index];
                    double windowSquarePCM = pcmValue * pcmValue;
                    subwindow_sumPCM += windowSquarePCM;
                }

                subwindowing_values[windowsCounter] = Noise.pcmToDB((float) Math.sqrt(subwindow_sumPCM / (1f * n_samples_subwindow)));
                // The running sum is a field, so it must be reset before the next subwindow.
                subwindow_sumPCM = 0;
            }

            this.totalBuffer.clear();
            // A completed one-shot helper keeps no buffer, so start or startContinuous cannot be
            // called on it again.
            this.totalBuffer = null;
            // Leaving the list ends the recording loop after this read, and the loop then releases
            // the recorder.
            this.removeMeasurementsHelper(this);
            noiseChanged(Constants.NoiseChangeType.COMPLETED);
        }
    }

    /**
     * Same as start, except that subwindowDuration is not set and subwindow levels are not
     * computed.
     */
    public void startContinuous() throws AudioException {
        anzPCM = 0;
        sumPCM = 0;
        this.completed = false;
        this.totalBuffer.clear();
        this.stopped = false;
        loadAudioSettings();
        addMeasurementsHelperContinous(this);
    }

    private void addMeasurementsHelperContinous(MeasurementsHelper m) throws AudioException {
        this._measurementsHelperList.add(m);
        if (this._measurementsHelperList.size() != 0) {
            if (!this.isRecording())
                this.recordContinuous();
        }
    }

    private void recordContinuous() throws AudioException {
        if (!this.isRecordingThreadAlive()) {
            this.setUpRecorder();
            this._recordingThread = new Thread() {
                @Override
                public void run() {
                    recordingContinous();
                }
            };
            this._recordingThread.start();
        }
    }

    /**
     * This loop keeps running across windows until stop() removes the helper from the list.
     */
    private void recordingContinous() {
        startRecordingTime = Calendar.getInstance();
        short tempBuffer[] = new short[this._minBufferSize];

        while (this._measurementsHelperList.size() != 0 && this._recorder != null) {
            int anz = this._recorder.read(tempBuffer, 0, this._minBufferSize);
            if (anz > 0) {
                for (MeasurementsHelper m : this._measurementsHelperList) {
                    m.newPCMContinuous(tempBuffer, anz);
                }
            } else if (anz < 0) {
                for (MeasurementsHelper m : this._measurementsHelperList) {
                    m.recordingError();
                }
                // The loop ends with helpers still listed, so the recorder is released here.
                this.stopRecorder();
                break;
            }
        }
        if (this._measurementsHelperList.size() == 0) {
            this.stopRecorder();
        }
    }

    /**
     * No NEW_VALUES events are raised in this mode. Samples in a read beyond what fits are
     * dropped, so consecutive windows are not contiguous.
     */
    private void newPCMContinuous(short[] pcm, int anz) {
        int length = Math.min(this.totalBuffer.remaining(), anz);
        this.totalBuffer.put(pcm, 0, length);

        // Only evaluate once the buffer is full; it is then reset for the next window
        if (this.totalBuffer.remaining() == 0) {
            endRecordingTime = Calendar.getInstance();
            // startRecordingTime is set once per thread, so in this mode the value grows with
            // every window instead of covering a single one.
            realRecordingTime = endRecordingTime.getTimeInMillis() - startRecordingTime.getTimeInMillis();

            short[] pcmBuffer = this.totalBuffer.array();
            double pcmValsInit[] = new double[pcmBuffer.length];
            for (int i = 0; i < pcmBuffer.length; i++) {
                pcmValsInit[i] = (pcmBuffer[i]);
            }

            double pcmVals[] = applyAWeightingFilter(pcmValsInit);

            sumPCM = 0;
            for (int i = 0; i < pcmVals.length; i++) {
                double squarePCM = (pcmVals[i] * pcmVals[i]);
                sumPCM += squarePCM;
            }
            this.avgNoise = Noise.pcmToDB((float) Math.sqrt(sumPCM / (1f * pcmVals.length)));
            this.totalBuffer.clear();
            // The helper stays in the list, so recording continues into the next window. completed
            // stays true, so a later stop() posts no ending event.
            noiseChanged(Constants.NoiseChangeType.COMPLETED);
        }
    }
}
