/*
 * Drives the harmful-apps scan listener by hand and checks which scans lead to device_update
 * uploads on the server. The first test feeds a scan with one installed app, a failed real scan,
 * the same scan again and then an empty scan, and expects exactly two uploads. The second test
 * shows that an app missing from the package manager is dropped while installed ones are still
 * sent.
 */
package com.zalnetra.control.app.android.firewall;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Tasks;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.session.VerifyAppsListHarmfulAppsListener;
import com.zalnetra.control.firewall.data.status.BadAppSet;
import com.zalnetra.control.firewall.data.status.DeviceStatusUpdateParser;
import com.zalnetra.control.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyAppsManagerTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void harmfulAppsReachTheServerWhenTheirSetChanges() throws Exception {
        StandInServerRule.activate();
        PackageInfo bad = new PackageInfo();
        bad.packageName = "com.example.bad";
        bad.applicationInfo = new ApplicationInfo();
        bad.applicationInfo.packageName = bad.packageName;
        bad.applicationInfo.nonLocalizedLabel = "Bad App";
        // Installing the package lets the listener find its label, which the upload must carry as
        // "Bad App".
        shadowOf(context.getPackageManager()).installPackage(bad);
        // The service is created before Vpn.Holder.getVpn is read, so the listener is built on the
        // running VPN.
        ServiceController<ControlVpnService> vpnService = Robolectric.buildService(ControlVpnService.class).create();
        Vpn vpn = Vpn.Holder.getVpn();
        // The scan listener as the VPN's VerifyAppsManager wires it.
        VerifyAppsListHarmfulAppsListener listener =
                new VerifyAppsListHarmfulAppsListener(vpn, context.getPackageManager(), vpn.getAppQuarantineManager());

        listener.onComplete(Tasks.forResult(scan(bad.packageName)));
        // Play services is absent: a real scan fails and leaves the known set as it was.
        SafetyNet.getClient(context).listHarmfulApps().addOnCompleteListener(listener);
        // Waiting for the failure log makes sure the failed scan has been handled before the
        // repeat scan, so any upload it caused would be counted.
        StandInServerRule.await(() -> ShadowLog.getLogsForTag("VPN.VA").stream()
                .anyMatch(log -> log.msg.equals("Failed to get list of harmful apps")));
        // The repeat of the first set must not upload again, so that the count stays at two after
        // the empty scan.
        listener.onComplete(Tasks.forResult(scan(bad.packageName)));
        listener.onComplete(Tasks.forResult(scan()));

        StandInServerRule.await(() -> standIn.server().getUploads("device_update").size() >= 2);
        List<StandInServer.Upload> updates = standIn.server().getUploads("device_update");
        // The wait is for at least two and the assertion is for exactly two, which shows that
        // neither the failed scan nor the repeat sent an update.
        assertEquals(2, updates.size());
        BadAppSet found = ((DeviceStatusUpdateParser) updates.get(0).content).getBadAppSets().get(0);
        // checkTime comes from getLastScanTimeMs in scan.
        assertEquals(1700000000000L, found.checkTime);
        assertEquals("com.example.bad", found.badApps.get(0).packageName);
        assertEquals("Bad App", found.badApps.get(0).label);
        // The empty scan is still sent, as a set with no apps, because the known set changed from
        // one app to none.
        assertEquals(0, ((DeviceStatusUpdateParser) updates.get(1).content).getBadAppSets().get(0).badApps.size());
        vpnService.destroy();
    }

    @Test
    public void anAppUninstalledSinceTheScanLeavesTheOthersReported() throws Exception {
        StandInServerRule.activate();
        PackageInfo bad = new PackageInfo();
        bad.packageName = "com.example.bad";
        bad.applicationInfo = new ApplicationInfo();
        bad.applicationInfo.packageName = bad.packageName;
        shadowOf(context.getPackageManager()).installPackage(bad);
        ServiceController<ControlVpnService> vpnService = Robolectric.buildService(ControlVpnService.class).create();
        Vpn vpn = Vpn.Holder.getVpn();
        VerifyAppsListHarmfulAppsListener listener =
                new VerifyAppsListHarmfulAppsListener(vpn, context.getPackageManager(), vpn.getAppQuarantineManager());

        // com.example.gone was never installed, so only com.example.bad can be resolved.
        listener.onComplete(Tasks.forResult(scan("com.example.gone", bad.packageName)));

        StandInServerRule.await(() -> standIn.server().getUploads("device_update").size() >= 1);
        BadAppSet found = ((DeviceStatusUpdateParser) standIn.server().getUploads("device_update").get(0).content).getBadAppSets().get(0);
        assertEquals(1, found.badApps.size());
        assertEquals("com.example.bad", found.badApps.get(0).packageName);
        vpnService.destroy();
    }

    /**
     * The result of a harmful-apps scan, as Play services hands it over.
     */
    private static SafetyNetApi.HarmfulAppsResponse scan(String... packages) {
        final List<HarmfulAppsData> found = new ArrayList<>();
        for (String name : packages) {
            // Every entry gets the same 32-byte zero array and the value 4; only the package name
            // differs.
            found.add(new HarmfulAppsData(name, new byte[32], 4));
        }
        return new SafetyNetApi.HarmfulAppsResponse() {
            @Override
            public List<HarmfulAppsData> getHarmfulAppsList() {
                // The list is read-only, so the listener cannot alter the response it is handed.
                return Collections.unmodifiableList(found);
            }

            @Override
            public long getLastScanTimeMs() {
                return 1700000000000L;
            }
        };
    }
}
