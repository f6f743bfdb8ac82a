/*
 * Exercises the crowdsourcing session through races and outages, using the GoFlowManager singleton
 * and its package-visible flags. The work runs on other threads or relies on background retries,
 * so each test polls with a bounded wait instead of asserting at once. Starting or stopping
 * GoFlowServerStandIn controls whether a server answers.
 */
package com.dalrebex.crowdsource.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.dalrebex.platform.PlatformInfo;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.CrowdsourcingMonitor;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Vector;

import standin.GoFlowServerStandIn;
import standin.ReactNativeHostStandIn;

/**
 * The crowdsourcing client's session, as the application starts, stops and restarts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GoFlowManagerTest {

    @Test
    public void initWhileATerminateWaitsForAFlushKeepsTheSession() throws Exception {
        new ReactNativeHostStandIn().start();
        GoFlowManager manager = GoFlowManager.getSingleton();
        // With a flush marked ongoing, terminate has to wait. The loop below holds init back until
        // terminate has reached that wait, so the two calls really overlap.
        manager.isFlushOngoing = true;
        Thread terminate = new Thread(manager::terminateCrowdsourcing);
        terminate.start();
        while (!manager.terminateWaiting) {
            Thread.sleep(10);
        }
        Thread init = new Thread(() -> {
            try {
                // A GoFlowException from init is swallowed, and the outcome is checked through
                // isInitDone instead.
                manager.initCrowdsourcing(new Object[] {RuntimeEnvironment.getApplication(), new CrowdsourcingMonitor()}, false);
            } catch (GoFlowException e) {
            }
        });
        init.start();
        init.join(5000);
        terminate.join(5000);
        // A thread still alive after its five-second join means init and terminate blocked each
        // other.
        assertFalse("init blocked", init.isAlive());
        assertFalse("terminate blocked", terminate.isAlive());
        assertTrue(manager.isInitDone);
        // Cleared so the flag is not left set on the shared singleton.
        manager.isFlushOngoing = false;
    }

    @Test
    public void connectAfterADisconnectRetriesUntilTheServerIsUp() throws Exception {
        new ReactNativeHostStandIn().start();
        // Disconnects and then connects while no server runs. The one-second sleep lets the first
        // attempts fail before the server comes up.
        SendDataHelper.getInstance().disconnectCrowdsourcing(true);
        SendDataHelper.getInstance().connectCrowdsourcing(true);
        Thread.sleep(1000);
        GoFlowServerStandIn server = GoFlowServerStandIn.start("src/main/assets/goflow.properties");
        try {
            // Polls at most 200 times 100 ms, about 20 s, for the retries to produce a sender
            // client.
            for (int i = 0; i < 200 && GoFlowManager.getSingleton().getSenderClient() == null; i++) {
                Thread.sleep(100);
            }
            assertNotNull(GoFlowManager.getSingleton().getSenderClient());
        } finally {
            server.stop();
        }
    }

    @Test
    public void itemThatCannotBePublishedYetIsKeptForARetry() throws Exception {
        new ReactNativeHostStandIn().start();
        // A Vector, because delayedPush may be called on a different thread from the one polling
        // it below.
        List<Long> delayed = new Vector<>();
        GoFlowPushTask<CSMeasurement> task = new GoFlowPushTask<>("_station", CSMeasurement.class, new GoFlowPushCallback<CSMeasurement>() {
            public void successPush(long reqId) {
            }

            public void failedPush(long reqId) {
            }

            public void delayedPush(long reqId) {
                delayed.add(reqId);
            }
        });
        CSMeasurement data = new CSMeasurement();
        data.setCrowdSourcedValue(new Measurement());
        data.setCrowdSourcedLocation(new Station("_station", 0, 0));
        // Disconnected, with the server down: there is no sender client to publish with.
        GoFlowManager.getSingleton().disconnect();
        // Waits until the sender client is gone, so sendData has nothing to publish with.
        while (GoFlowManager.getSingleton().getSenderClient() != null) {
            Thread.sleep(10);
        }
        long requestId = task.sendData(data);
        // Polls up to 50 times 100 ms for the delayed callback with this request id.
        for (int i = 0; i < 50 && !delayed.contains(requestId); i++) {
            Thread.sleep(100);
        }
        assertTrue(delayed.contains(requestId));
    }

    @Test
    public void deviceWithoutAnAndroidIdGetsAUid() {
        Application application = RuntimeEnvironment.getApplication();
        // Even with ANDROID_ID cleared, getDeviceUID must return a value.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertNotNull(new PlatformInfo(application).getDeviceUID());
    }
}
