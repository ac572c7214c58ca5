/*
 * Checks that installing a package triggers PackageInstalledBroadcastReceiver, registered by a
 * running ControlVpnService, to rerun the harmful app scan. When Play services is absent the scan
 * fails, and the malware flag in SecuritySettings must stay TRUE. The test polls the receiver's
 * log tag up to 100 times, 20 ms apart. In finally it resets the flag to null and destroys the
 * VPN, so neither outlasts the test.
 */
package com.zalnetra.control.app.android.techservices;

import android.content.Intent;
import android.net.Uri;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.firewall.ControlVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PackageInstalledBroadcastReceiverTest {

    @Test
    public void installRechecksAndWithoutPlayServicesKeepsTheMalwareFlag() throws Exception {
        // The running VPN registers the receiver.
        ServiceController<ControlVpnService> vpn = Robolectric.buildService(ControlVpnService.class).create();
        // Set before the broadcast, so a scan that cleared the flag could be told apart from one
        // that failed.
        SecuritySettings.getInstance().setHasMalware(Boolean.TRUE);
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.installed")));
            // Waits at most about 2 seconds (100 × 20 ms) for the receiver's first log line,
            // running queued main-thread work each round.
            for (int i = 0; i < 100 && ShadowLog.getLogsForTag("PackageInstalledBroadcastReceiver").isEmpty(); i++) {
                AppHost.idle();
                Thread.sleep(20);
            }

            // Play services, the host of SafetyNet, is absent: the scan fails and the flag stays.
            assertTrue(ShadowLog.getLogsForTag("PackageInstalledBroadcastReceiver").get(0).msg
                    .startsWith("Failed to process list of harmful apps"));
            assertEquals(Boolean.TRUE, SecuritySettings.getInstance().hasMalware());
        } finally {
            SecuritySettings.getInstance().setHasMalware(null);
            vpn.destroy();
        }
    }
}
