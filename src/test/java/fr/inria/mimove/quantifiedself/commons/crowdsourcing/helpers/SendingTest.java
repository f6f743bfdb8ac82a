/*
 * Checks what reaches GoFlowServerStandIn after jobs run through ReactNativeHostStandIn. One
 * server is started from the app's goflow.properties before the class and stopped after it, so all
 * tests share it, while each test gets its own host and microphone tone. assertSent waits for one
 * sent event and then looks for further substrings in it.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GoFlowServerStandIn;
import standin.ReactNativeHostStandIn;
import standin.Tone;

/**
 * What the jobs save is sent to the GoFlow server (its stand-in) over RabbitMQ.
 */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    private static GoFlowServerStandIn server;
    private final ReactNativeHostStandIn host = new ReactNativeHostStandIn();

    @BeforeClass
    public static void startServer() throws Exception {
        server = GoFlowServerStandIn.start("src/main/assets/goflow.properties");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void start() throws Exception {
        host.start();
        ReactNativeHostStandIn.microphone(Tone.of(1000, 10000, 3));
    }

    @Test
    public void savedMeasurementIsSentWithPlaceAndFeeling() throws Exception {
        host.call("SoundRecordManager.startRecord(3, \"\")");
        host.call("SoundRecordManager.saveTBMeasurementAt(\"2026-12-16\", \"CODE42\", \"jardin\", \"serein\", \"\", 0)");
        // The expected parts contain escaped quotes, so the measurement's JSON arrives as a string
        // nested inside the event content. Without a group the type is manual.
        assertSent("\\\"feeling\\\":\\\"serein\\\"", "\\\"place\\\":\\\"jardin\\\"", "\\\"measurementType\\\":\\\"manual\\\"");
    }

    @Test
    public void measurementSavedIntoAGroupIsSentWithItsId() throws Exception {
        host.call("SoundRecordManager.startRecord(3, \"group-7\")");
        host.call("SoundRecordManager.saveTBMeasurementAt(\"2026-12-16\", \"CODE42\", \"cour\", \"agite\", \"group-7\", 0)");
        // With a group id, the measurement carries it as experimentId and its type becomes
        // experimentation.
        assertSent("\\\"experimentId\\\":\\\"group-7\\\"", "\\\"place\\\":\\\"cour\\\"", "\\\"measurementType\\\":\\\"experimentation\\\"");
    }

    @Test
    public void calibrationIsSentWithItsReference() throws Exception {
        host.call("SoundRecordManager.startCalibrationRecord(3)");
        host.call("SoundRecordManager.saveBiasReference(80.5)");
        // saveBiasReference sends the calibration with the given reference as _referenceAverage.
        assertSent("\\\"_referenceAverage\\\":80.5", "\\\"measurementType\\\":\\\"calibration\\\"");
    }

    @Test
    public void createdGroupIsSentWithNameAndTag() throws Exception {
        host.call("GroupManager.saveGroup(\"Classe B\", \"visite\", \"CODE42\", \"musee\")");
        // The app generates the group id, so it is read back from the first event of
        // requestGroups.
        WritableArray groups = (WritableArray) ((WritableMap) host.call("GroupManager.requestGroups([])").get(0).getValue()).get("value");
        String id = (String) ((WritableMap) groups.get(0)).get("id");
        assertSent("\\\"experimentId\\\":\\\"" + id + "\\\"", "\\\"name\\\":\\\"Classe B\\\"", "\\\"hashtags\\\":[\\\"musee\\\"]");
    }

    /** The server got one event whose content holds each of the parts. */
    static void assertSent(String first, String... others) throws InterruptedException {
        // Waits up to 20 s for an event matching the first part and gets null if none comes. The
        // other parts are then looked for only in that same event's content.
        String content = server.await(first, 20000);
        assertNotNull("nothing sent with " + first, content);
        for (String part : others) {
            assertTrue(content, content.contains(part));
        }
    }
}
