/*
 * Starts a GoFlowServerStandIn whose configured password contains accented characters, then builds
 * a ServerManagerClient with the same settings. The test passes if the constructor returns without
 * throwing within the 20 s timeout, and the server is stopped either way.
 */
package com.dalrebex.revent.client;

import java.util.Properties;

import org.junit.Test;

import standin.GoFlowServerStandIn;

/**
 * The client logs in to the GoFlow server (its stand-in) before it sends anything.
 */
public class LoginTest {

    @Test(timeout = 20000)
    public void passwordWithAccentsLogsIn() throws Exception {
        Properties config = new Properties();
        config.setProperty("GOFLOW_URL", "http://localhost:8766/goflow");
        config.setProperty("GF_APPID", "canope");
        config.setProperty("GF_USERID", "canope_app");
        config.setProperty("GF_USERPWD", "crème brûlée");
        GoFlowServerStandIn server = new GoFlowServerStandIn(config);
        try {
            new ServerManagerClient("http://localhost:8766/goflow", "canope", "canope_app", "crème brûlée");
        } finally {
            server.stop();
        }
    }
}
