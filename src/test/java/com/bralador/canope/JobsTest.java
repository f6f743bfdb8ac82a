/*
 * Drives the app's jobs end to end through ReactNativeHostStandIn. Each call string runs as a
 * module method, and the events it emits come back as a list of name and payload pairs. Before
 * each test the microphone gets a three-second 1 kHz tone, so recordings measure LEVEL unless a
 * test swaps the samples. The record helper chains a recording and a save, and results are checked
 * through the emitted events or by reading MeasurementManager directly.
 */
package com.bralador.canope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.services.ActivityRecognitionIntentService;
import fr.inria.mimove.quantifiedself.services.AirMeasurementService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

import standin.ReactNativeHostStandIn;
import standin.Tone;

/**
 * Each job of the screens, called as JavaScript calls it through the modules of CanopePackage.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /** A 1 kHz tone of amplitude 10000: 20 log10(10000 / sqrt 2) dB(A). */
    private static final double LEVEL = 76.99;

    /**
     * JUnit builds a new instance for each test, so each test gets its own host, which start()
     * starts.
     */
    private final ReactNativeHostStandIn host = new ReactNativeHostStandIn();

    @Before
    public void start() throws Exception {
        host.start();
        ReactNativeHostStandIn.microphone(Tone.of(1000, 10000, 3));
    }

    @Test
    public void recordAloneEmitsTheLevelOfTheWholeRecording() throws Exception {
        // Loud for the first 1.5 s, 20 dB quieter for the last 1.5 s: the level is their energy mean.
        short[] samples = Tone.of(1000, 10000, 3);
        // Tone.of makes 44100 samples per second, so 66150 samples are 1.5 s. The copy overwrites
        // the second half of the loud tone with the same stretch of a tone ten times weaker.
        System.arraycopy(Tone.of(1000, 1000, 3), 66150, samples, 66150, 66150);
        ReactNativeHostStandIn.microphone(samples);
        WritableMap reminder = only("EventReminder", host.call("SoundRecordManager.startRecord(3, \"\")"));
        assertEquals("noiseMeasurement", reminder.get("name"));
        // A tenth of the amplitude is a hundredth of the power, so the mean power is (1 + 0.01) /
        // 2 of the loud one. That is about -3.0 dB, so the expected level is near 74.0 dB, not the
        // mean of the two dB values.
        assertEquals(LEVEL + 10 * Math.log10((1 + 0.01) / 2), (double) reminder.get("value"), 0.5);
    }

    @Test
    public void recordForAGroupEmitsTheLevel() throws Exception {
        WritableMap reminder = only("EventReminder", host.call("SoundRecordManager.startRecord(3, \"group-1\")"));
        assertEquals(LEVEL, (double) reminder.get("value"), 0.5);
    }

    @Test
    public void groupMeasurementCarriesTheLastRecognisedActivity() throws Exception {
        // This check needs the static last activity to still be null when the test starts, so the
        // value read below can only come from this test's intent.
        assertNull(ActivityRecognitionIntentService.getLastActivity());
        // Running onStartCommand with this intent stores walking with confidence 80 as the last
        // activity. The measurement saved into group-1 then picks it up.
        Robolectric.buildService(ActivityRecognitionIntentService.class, new Intent()
                .putExtra(ActivityRecognitionIntentService.EXTRA_ACTIVITY, "walking")
                .putExtra(ActivityRecognitionIntentService.EXTRA_CONFIDENCE, 80)).create().startCommand(0, 1);

        record("group-1", "parc", "calme");
        Measurement stored = MeasurementManager.getInstance().loadMeasuremntsForExperiment("group-1").get(0);
        assertEquals("walking", stored.getRecogActivity());
        assertEquals(80, stored.getRecogConfidence());
    }

    @Test
    public void calibrationIsKeptApartFromTheMeasurementToSave() throws Exception {
        // The calibration emits its own event, but the save right after stores nothing, so a
        // calibration does not count as the recording a save takes.
        only("EventReminder", host.call("SoundRecordManager.startCalibrationRecord(3)"));
        host.call("SoundRecordManager.saveTBMeasurementAt(\"2026-12-16\", \"CODE42\", \"parc\", \"calme\", \"\", 0)");
        assertTrue(MeasurementManager.getInstance().getAllMeasurements().isEmpty());
    }

    @Test
    public void saveStoresTheLastRecordingWithCodePlaceAndFeeling() throws Exception {
        host.call("SoundRecordManager.saveTBMeasurementAt(\"2026-12-16\", \"CODE42\", \"parc\", \"calme\", \"\", 0)");
        assertTrue(MeasurementManager.getInstance().getAllMeasurements().isEmpty());

        record("", "parc", "calme");
        List<Measurement> stored = MeasurementManager.getInstance().getAllMeasurements();
        assertEquals(1, stored.size());
        // The stored average is the tone's LEVEL, and code, place and feeling from the save call
        // land in the measurement's app data.
        assertEquals(LEVEL, stored.get(0).get_noiseAverage(), 0.5);
        assertEquals("CODE42", stored.get(0).getAppData().get("code"));
        assertEquals("parc", stored.get(0).getAppData().get("place"));
        assertEquals("calme", stored.get(0).getAppData().get("feeling"));
    }

    @Test
    public void saveIntoAGroupStoresUnderItsId() throws Exception {
        record("group-1", "cour", "bruyant");
        List<Measurement> stored = MeasurementManager.getInstance().loadMeasuremntsForExperiment("group-1");
        assertEquals(1, stored.size());
        assertEquals("cour", stored.get(0).getAppData().get("place"));
        // A measurement saved into a group is read back through its group id and is not among
        // those returned by getAllMeasurements.
        assertTrue(MeasurementManager.getInstance().getAllMeasurements().isEmpty());
    }

    @Test
    public void placeStatisticsCountAverageAndFeelings() throws Exception {
        record("", "parc", "calme");
        record("", "parc", "calme");
        // The third recording is 20 dB quieter and spells its place with a capital letter, yet the
        // assertions below count it under parc.
        ReactNativeHostStandIn.microphone(Tone.of(1000, 1000, 3));
        record("", "Parc", "bruyant");

        WritableMap stats = stats(host.call("StatsManager.requestMeasurements([\"parc\", \"ecole\"])"), "placeStats");
        WritableMap parc = (WritableMap) stats.get("parc");
        assertEquals(3, parc.get("numberOfMeasurements"));
        // The average is the plain mean of the three dB values: (2 × 76.99 + 56.99) / 3 ≈ 70.3.
        assertEquals((2 * LEVEL + LEVEL - 20) / 3, (double) parc.get("average"), 0.5);
        assertEquals("calme", parc.get("mostFeeling"));
        assertEquals(2, ((WritableMap) parc.get("feelingDistributions")).get("calme"));
        assertEquals(1, ((WritableMap) parc.get("feelingDistributions")).get("bruyant"));
        // A place that was asked for but never recorded still gets an entry, with a count of zero.
        assertEquals(0, ((WritableMap) stats.get("ecole")).get("numberOfMeasurements"));
    }

    @Test
    public void groupStatisticsTakeOnlyThatGroup() throws Exception {
        record("group-1", "parc", "calme");
        record("group-2", "parc", "bruyant");

        WritableMap stats = stats(host.call("StatsManager.requestJourneyMeasurements(\"group-1\", [\"parc\"])"), "groupStats");
        WritableMap parc = (WritableMap) stats.get("parc");
        assertEquals(1, parc.get("numberOfMeasurements"));
        // group-2 holds the only bruyant measurement, so a count of one with calme as most
        // frequent feeling shows that group-2 was left out.
        assertEquals("calme", parc.get("mostFeeling"));
    }

    @Test
    public void createdGroupsAreListedWithNameIdAndTag() throws Exception {
        host.call("GroupManager.saveGroup(\"Classe A\", \"sortie\", \"CODE42\", \"bruit\")");
        WritableMap group = (WritableMap) groups().get(0);
        assertEquals("Classe A", group.get("name"));
        assertEquals("bruit", group.get("tag"));
        // The app produces the id rather than taking it from the caller, and only its length is
        // checked.
        assertEquals(36, ((String) group.get("id")).length());
    }

    @Test
    public void removeGroupDeletesItAndItsMeasurements() throws Exception {
        host.call("GroupManager.saveGroup(\"Classe A\", \"sortie\", \"CODE42\", \"bruit\")");
        String id = (String) ((WritableMap) groups().get(0)).get("id");
        record(id, "parc", "calme");

        host.call("GroupManager.removeGroup(\"" + id + "\")");
        assertTrue(groups().isEmpty());
        assertTrue(MeasurementManager.getInstance().loadMeasuremntsForExperiment(id).isEmpty());
    }

    @Test
    public void exportListsEachMeasurementAsALine() throws Exception {
        record("", "parc", "calme");
        WritableMap export = only("ExportEvent", host.call("ExportDataManager.requestAllData()"));
        String[] lines = ((String) export.get("value")).split("\n");
        // One measurement gives three lines, with its own on the third. That line is passed as the
        // message, so a failed match shows it.
        assertEquals(3, lines.length);
        // The level appears rounded, 76.99 becoming 77, followed by place, feeling, a time, a date
        // and then CODE42 from the save.
        assertTrue(lines[2], lines[2].matches("0, 77, parc, calme, \\d\\d:\\d\\d:\\d\\d, \\d{4}-\\d\\d-\\d\\d, 0.0, CODE42, "));
    }

    @Test
    public void changeCodeClearsAllMeasurements() throws Exception {
        record("", "parc", "calme");
        record("group-1", "parc", "calme");
        host.call("CodeChangeManager.changeCode()");
        assertTrue(MeasurementManager.getInstance().getAllMeasurements().isEmpty());
        assertTrue(MeasurementManager.getInstance().loadMeasuremntsForExperiment("group-1").isEmpty());
    }

    @Test
    public void measurementServiceHandsOutItselfThroughItsBinder() {
        ServiceController<AirMeasurementService> controller = Robolectric.buildService(AirMeasurementService.class).create();
        AirMeasurementService.MeasurementsServiceBinder binder =
                (AirMeasurementService.MeasurementsServiceBinder) controller.get().onBind(new Intent());
        assertSame(controller.get(), binder.getService());
        // Right after create, with nothing recorded, MeasurementManager has no pending
        // measurement.
        assertNull(MeasurementManager.getInstance().get_currentPendingMeasurement());
    }

    /**
     * The group goes both to startRecord and into the fifth save argument, and an empty string
     * records outside any group. startRecord must emit exactly one EventReminder.
     */
    private void record(String group, String place, String feeling) throws Exception {
        only("EventReminder", host.call("SoundRecordManager.startRecord(3, \"" + group + "\")"));
        host.call("SoundRecordManager.saveTBMeasurementAt(\"2026-12-16\", \"CODE42\", \"" + place + "\", \""
                + feeling + "\", \"" + group + "\", 0)");
    }

    private WritableArray groups() throws Exception {
        // An empty array asks for the groups. The single EventGroups event has the name groups and
        // carries the list as its value.
        WritableMap groups = only("EventGroups", host.call("GroupManager.requestGroups([])"));
        assertEquals("groups", groups.get("name"));
        return (WritableArray) groups.get("value");
    }

    private static WritableMap stats(List<Map.Entry<String, Object>> events, String name) {
        WritableMap stats = only("EventStats", events);
        assertEquals(name, stats.get("name"));
        return (WritableMap) stats.get("value");
    }

    /**
     * Fails unless exactly one event was emitted and it has the given name, then returns its
     * payload as a WritableMap.
     */
    private static WritableMap only(String eventName, List<Map.Entry<String, Object>> events) {
        assertEquals(1, events.size());
        assertEquals(eventName, events.get(0).getKey());
        return (WritableMap) events.get(0).getValue();
    }
}
