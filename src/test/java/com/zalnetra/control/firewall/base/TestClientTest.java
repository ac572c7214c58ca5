/*
 * Runs TestClient against a TestClientPeer that serves on a free local port in a background
 * thread, then counts the client's log lines under tag TCLIENT.
 */
package com.zalnetra.control.firewall.base;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * TestClient logs through android.util.Log, so it runs under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class TestClientTest {

    @Test
    public void clientGetsEveryRoundBackFromThePeer() throws Exception {
        // Port 0 lets the system choose a free port, and try-with-resources closes the listening
        // socket afterwards.
        try (ServerSocket server = TestClientPeer.open(0)) {
            new Thread(() -> TestClientPeer.serve(server)).start();

            TestClient.main(new String[] { "127.0.0.1", Integer.toString(server.getLocalPort()) });

            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("TCLIENT");
            // The client logs three lines per round plus two more; the second-to-last line reports
            // success.
            assertEquals(TestClient.ROUNDS * 3 + 2, log.size());
            assertTrue(log.get(log.size() - 2).msg.endsWith(": done OK"));
        }
    }
}
