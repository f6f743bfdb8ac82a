package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.bralador.canope.CanopePackage;
import com.dalrebex.crowdsource.core.GoFlowManager;
import com.dalrebex.crowdsource.storage.CSDatabase;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.persistency.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the React Native host: the part of React Native and of Android that the JS screens
 * and the system would play, and no more. Robolectric creates the MainApplication of the manifest;
 * this class grants the manifest's permissions, gives the device an ANDROID_ID, sends the sticky
 * connectivity broadcast, resumes an Activity as the current one, takes the modules from
 * CanopePackage, calls their @ReactMethods from JavaScript-like lines such as {@code SoundRecordManager.startRecord(3, "")}, keeps the main
 * looper running and prints every emitted event. Its microphone is a 16-bit mono 44100 Hz WAV
 * file, or samples that a test hands it, fed through Robolectric's ShadowAudioRecord.
 *
 * Run: main(script, wav) runs this class through JUnitCore, since Robolectric needs its runner.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHostStandIn {

    /** How long the main looper must stay without a new event before a call counts as done. */
    private static final long QUIET_MS = 1000;
    private static final Pattern CALL = Pattern.compile("^\\s*(\\w+)\\.(\\w+)\\((.*)\\)\\s*;?\\s*$");

    private final Map<String, NativeModule> modules = new HashMap<>();
    private DeviceEventManagerModule.RCTDeviceEventEmitter emitter;

    public static void main(String[] args) {
        System.setProperty("host.script", args[0]);
        System.setProperty("host.wav", args[1]);
        Result result = JUnitCore.runClasses(ReactNativeHostStandIn.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the script of the command line, printing each call and the events that it emitted. */
    @Test
    public void run() throws Exception {
        String script = System.getProperty("host.script");
        if (script == null) {
            return;
        }
        start();
        microphone(readWav(new File(System.getProperty("host.wav"))));
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String groupId = "";
        for (String line : Files.readAllLines(new File(script).toPath())) {
            if (line.trim().isEmpty() || line.trim().startsWith("//")) {
                continue;
            }
            // As the screens do, a call may name the group that the last group list showed first.
            line = line.replace("$groupId", groupId);
            System.out.println("> " + line.trim());
            for (Map.Entry<String, Object> event : call(line)) {
                System.out.println("  " + event.getKey() + " " + gson.toJson(event.getValue()));
                if (event.getKey().equals("EventGroups")) {
                    WritableArray groups = (WritableArray) ((WritableMap) event.getValue()).get("value");
                    groupId = groups.isEmpty() ? "" : (String) ((WritableMap) groups.get(0)).get("id");
                }
            }
        }
        // The sends run in the crowdsourcing client's threads: wait until its store holds none.
        CSDatabase sends = GoFlowManager.getSingleton().entryDB;
        int pending = 0;
        for (int i = 0; i < 300 && sends != null; i++) {
            synchronized (sends) {
                pending = sends.getOlderIDs(Long.MAX_VALUE).length;
            }
            if (pending == 0) {
                break;
            }
            Thread.sleep(100);
        }
        if (pending > 0) {
            System.out.println(pending + " sends still pending: is the GoFlow server up?");
        }
    }

    /** Plays the system's part, then creates the modules as React Native does. */
    public void start() throws Exception {
        // Robolectric keeps the statics of one test for the next, where Android would start a new
        // process: the shared database handler is dropped, and MeasurementManager, which holds a
        // handler open after its first insert, fetches it again, so this application's database opens.
        Field databaseHandler = DatabaseHandler.class.getDeclaredField("sInstance");
        databaseHandler.setAccessible(true);
        databaseHandler.set(null, null);
        Field openHandlers = MeasurementManager.class.getDeclaredField("openHandlers");
        openHandlers.setAccessible(true);
        openHandlers.set(null, 0);

        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.onHostResume(activity);
        emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        for (NativeModule module : new CanopePackage().createNativeModules(reactContext)) {
            modules.put(module.getName(), module);
        }
        idle();
    }

    /**
     * Every AudioRecord made from now on reads these samples from the start, then silence. Robolectric
     * asks for a source on every read, so each record keeps its own.
     */
    public static void microphone(short[] samples) {
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new WeakHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private int position = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = position < samples.length ? samples[position++] : 0;
                }
                return sizeInShorts;
            }
        }));
    }

    /**
     * Calls one @ReactMethod as JavaScript would, with the arguments converted to its parameter
     * types, and returns the events that it emitted.
     */
    public List<Map.Entry<String, Object>> call(String line) throws Exception {
        Matcher matcher = CALL.matcher(line);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a call: " + line);
        }
        NativeModule module = modules.get(matcher.group(1));
        JsonArray args = JsonParser.parseString("[" + matcher.group(3) + "]").getAsJsonArray();
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(matcher.group(2)) && candidate.isAnnotationPresent(ReactMethod.class)
                    && candidate.getParameterCount() == args.size()) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No such @ReactMethod: " + line);
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(args.get(i), method.getParameterTypes()[i]);
        }
        int before = emitter.events.size();
        method.invoke(module, values);
        idle();
        return new ArrayList<>(emitter.events.subList(before, emitter.events.size()));
    }

    private static Object convert(JsonElement arg, Class<?> type) {
        if (arg.isJsonNull()) {
            return null;
        } else if (type == Integer.class || type == int.class) {
            return arg.getAsInt();
        } else if (type == Float.class || type == float.class) {
            return arg.getAsFloat();
        } else if (type == Double.class || type == double.class) {
            return arg.getAsDouble();
        } else if (type == ReadableArray.class) {
            ReadableArray array = new ReadableArray();
            for (JsonElement element : arg.getAsJsonArray()) {
                array.add(element.getAsString());
            }
            return array;
        }
        return arg.getAsString();
    }

    /** Runs the main looper until no new event has come for QUIET_MS. */
    public void idle() throws InterruptedException {
        int seen = emitter.events.size();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            if (emitter.events.size() != seen) {
                seen = emitter.events.size();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }

    /** The samples of a 16-bit mono 44100 Hz WAV file. */
    public static short[] readWav(File wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat format = in.getFormat();
            if (format.getSampleSizeInBits() != 16 || format.getChannels() != 1 || format.getSampleRate() != 44100f) {
                throw new IllegalArgumentException("Needs 16-bit mono 44100 Hz: " + format);
            }
            ByteBuffer bytes = ByteBuffer.wrap(in.readAllBytes())
                    .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            short[] samples = new short[bytes.remaining() / 2];
            bytes.asShortBuffer().get(samples);
            return samples;
        }
    }
}
