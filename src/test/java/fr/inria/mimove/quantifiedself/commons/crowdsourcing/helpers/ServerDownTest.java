/*
 * Saves a measurement while no server runs and checks that it waits in the entry database. Then it
 * starts the server and expects the measurement to arrive.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalrebex.crowdsource.core.GoFlowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GoFlowServerStandIn;
import standin.ReactNativeHostStandIn;
import standin.Tone;

/**
 * The application starts while the GoFlow server is down (surefire gives each test class a new JVM,
 * so the client has never connected before).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {

    @Test
    public void measurementSavedWhileTheServerIsDownIsSentOnceItIsUp() throws Exception {
        ReactNativeHostStandIn host = new ReactNativeHostStandIn();
        host.start();
        ReactNativeHostStandIn.microphone(Tone.of(1000, 10000, 3));
        host.call("SoundRecordManager.startRecord(3, \"\")");
        host.call("SoundRecordManager.saveTBMeasurementAt(\"2026-12-16\", \"CODE42\", \"lac\", \"paisible\", \"\", 0)");
        // With the largest possible bound, the entry database must return exactly one id: the
        // measurement held back while no server answered.
        assertEquals(1, GoFlowManager.getSingleton().entryDB.getOlderIDs(Long.MAX_VALUE).length);

        GoFlowServerStandIn server = GoFlowServerStandIn.start("src/main/assets/goflow.properties");
        try {
            // No further call is made, so the resend has to happen by itself, with the feeling
            // reaching the server within 20 s of its start.
            assertNotNull(server.await("\\\"feeling\\\":\\\"paisible\\\"", 20000));
        } finally {
            server.stop();
        }
    }
}
