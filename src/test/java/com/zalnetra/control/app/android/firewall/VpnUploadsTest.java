/*
 * Starts the VPN service before each test, triggers one upload path on the running VPN, then waits
 * for the upload on the matching endpoint. It checks the decoded content against what the app
 * stored or sent. The paths covered are the usage summary and detailed usage, device status
 * events, the heartbeat and a site classification query. awaitUploads polls the server, and the
 * service is destroyed after each test.
 */
package com.zalnetra.control.app.android.firewall;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.firewall.base.datamanager.ClassificationManager;
import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.base.datamanager.DataUsageManager;
import com.zalnetra.control.firewall.base.datamanager.GlobalClassification;
import com.zalnetra.control.firewall.base.datamanager.HostClassification;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationManager;
import com.zalnetra.control.firewall.common.DPIStatusBlock;
import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.common.id.ServerIdEncoder;
import com.zalnetra.control.firewall.common.id.ServerIdFlags;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;
import com.zalnetra.control.firewall.common.id.ServerNameEncoder;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlush;
import com.zalnetra.control.firewall.data.status.BadAppSet;
import com.zalnetra.control.firewall.data.status.DeviceStatusUpdateParser;
import com.zalnetra.control.firewall.data.status.SecurityBlock;
import com.zalnetra.control.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the running VPN sends to the server arrives there and decodes, with the project's parsers,
 * to what the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnUploadsTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<ControlVpnService> vpnService;
    private Vpn vpn;
    /**
     * Read once before the service starts; each test compares the userKey or user_key of its
     * uploads with it.
     */
    private String userKey;

    @Before
    public void activateAndStartTheVpn() throws Exception {
        StandInServerRule.activate();
        userKey = DeviceKey.load(context).getDeviceKey();
        vpnService = Robolectric.buildService(ControlVpnService.class).create();
        // Vpn.Holder.getVpn is read after create, so the tests reach the VPN the service started.
        vpn = Vpn.Holder.getVpn();
    }

    @After
    public void stopTheVpn() {
        vpnService.destroy();
    }

    /**
     * Waits until the endpoint has at least count uploads, then returns the whole list, which may
     * hold more than count.
     */
    private List<StandInServer.Upload> awaitUploads(String endpoint, int count) throws InterruptedException {
        StandInServerRule.await(() -> standIn.server().getUploads(endpoint).size() >= count);
        return standIn.server().getUploads(endpoint);
    }

    @Test
    public void sendingDataUploadsTheUsageSummaryAndTheDetailedUsage() throws Exception {
        // These 5000 sent bytes must reappear in the detailed record's
        // androidCounters.totalTxBytes.
        ShadowTrafficStats.setTotalTxBytes(5000);

        vpn.sendDataNow();

        StandInServer.Upload summary = awaitUploads("android_vpn_summary", 1).get(0);
        StandInServer.Upload detailed = awaitUploads("android_vis", 1).get(0);
        assertEquals(userKey, summary.userKey);
        BasicNetworkUsageParser.BasicVPNStatistics sent = (BasicNetworkUsageParser.BasicVPNStatistics)
                ((List<?>) summary.content).get(0);
        BasicNetworkUsageParser stored = new BasicNetworkUsageParser();
        // The summary is compared with the usage record kept on disk in bdu/vpn_usage, not with
        // fixed values.
        stored.read(new FileInputStream(new File(context.getFilesDir(), "bdu/vpn_usage")));
        // Skips entries until the first usage record; the other tags are not compared.
        do {
            stored.next();
        } while (stored.tagId != BasicNetworkUsageParser.TAG_USAGERECORD);
        assertEquals(stored.uid, sent.uid);
        assertEquals(stored.periodId, sent.periodId);
        assertEquals(stored.contextId, sent.contextId);
        assertEquals(stored.rxTetheringBytes, sent.rxTetheringBytes);
        assertEquals(userKey, detailed.userKey);
        // The detailed record must belong to the same uid as the first entry of the summary.
        DataUsageFlush record = (DataUsageFlush) ((List<?>) detailed.content).get(0);
        assertEquals(sent.uid, record.basicInfo.uid);
        assertEquals(5000, record.androidCounters.totalTxBytes);
    }

    @Test
    public void everySendingOfDataUploadsTheDetailedUsage() throws Exception {
        // After each call the test waits for a running total, which shows that every call adds one
        // upload: the third call must bring android_vis to three.
        for (int sent = 1; sent <= 3; sent++) {
            vpn.sendDataNow();
            awaitUploads("android_vis", sent);
        }
    }

    @Test
    public void anUnchangedNetworkAddsNoUsageRecord() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Each registered network callback hears the already active network as newly available,
        // which leaves the network unchanged.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }

        vpn.sendDataNow();

        // Exactly one record is expected, so the repeated network must not have started a second
        // usage record.
        assertEquals(1, ((List<?>) awaitUploads("android_vis", 1).get(0).content).size());
    }

    @Test
    public void securityBlocksAndBadAppsArriveAsDeviceStatus() throws Exception {
        // The server id is encoded from the reversed name example.malware, so its bytes can be
        // compared with the id the server decodes.
        ServerNameDecoder name = new ServerNameDecoder();
        new ServerNameEncoder().fromReversedName("example.malware").set(name);
        ServerIdEncoder encoder = new ServerIdEncoder();
        encoder.encode(ServerIdFlags.PROTO_TCP_UNSPECIFIED, name);
        EncodedServerId host = encoder.getTmpEncodedServerId().copy();

        // The two events have distinct times, 1234 and 5678, so each decoded update can be matched
        // to its event.
        vpn.getDeviceStatusManager().addSecurityBlockEvent(1234L, host, new DPIStatusBlock(DPIStatusBlock.Type.TLS_VERSION, 0x301));
        vpn.getDeviceStatusManager().addVerifyAppEvent(5678L,
                Collections.singletonList(new BadAppSet.BadApp("com.example.bad", "Bad", new byte[32], 4)));

        // The security block is expected in the first upload and the bad-app set in the second,
        // the order in which the events were added.
        List<StandInServer.Upload> updates = awaitUploads("device_update", 2);
        assertEquals(userKey, updates.get(0).userKey);
        SecurityBlock block = ((DeviceStatusUpdateParser) updates.get(0).content).getSecurityBlocks().get(0);
        assertArrayEquals(host.getBytes(), block.serverId);
        assertEquals(DPIStatusBlock.Type.TLS_VERSION, block.blockInfo.type);
        // The block's type and int value must come through encoding unchanged.
        assertEquals(0x301, block.blockInfo.intData);
        BadAppSet badApps = ((DeviceStatusUpdateParser) updates.get(1).content).getBadAppSets().get(0);
        assertEquals(5678L, badApps.checkTime);
        assertEquals("com.example.bad", badApps.badApps.get(0).packageName);
    }

    @Test
    public void theHeartbeatReportsTheVpnState() throws Exception {
        // The heartbeat arrives as query parameters, so its fields are read from the query map.
        vpn.sendHeartbeat(true, "A.Vpn.loop");

        Map<String, String> heartbeat = awaitUploads("android_dataws_v1", 1).get(0).query;
        assertEquals(userKey, heartbeat.get("user_key"));
        assertEquals("true", heartbeat.get("vpn_running"));
        assertEquals("A.Vpn.loop", heartbeat.get("event_type"));
    }

    @Test
    public void aSiteQueryIsAnsweredByTheServerAndThenFromTheCache() throws Exception {
        // The managers the VPN builds, built the way it builds them.
        Vpn.AndroidOSSupport osSupport = vpn.new AndroidOSSupport(context, vpn.service, new VPNNotificationsManager(context));
        // These managers are built directly, so this test owns the DataUsageManager whose cache it
        // inspects.
        ConfigurationManager configuration = new ConfigurationManager(osSupport, new VPNDeviceKeySource(context),
                context.getFilesDir(), Directories.getConfigurationDir(context), true);
        DataUsageManager dataUsageManager = new DataUsageManager(osSupport, configuration,
                new LocalNotificationManager(osSupport, configuration, Directories.getNotificationsDir(context)));
        ServerNameDecoder name = new ServerNameDecoder();
        new ServerNameEncoder().fromReversedName("example.malware").set(name);
        List<GlobalClassification> answers = new ArrayList<>();

        // A global-scope query for example.malware. classified is called when the server's answer
        // arrives, and the wait below depends on that call.
        dataUsageManager.addClassificationQuery(new ClassificationManager.ClassificationManagerQuery() {
            @Override
            public ServerNameDecoder getName() {
                return name;
            }

            @Override
            public boolean isGlobalScope() {
                return true;
            }

            @Override
            public void classified(HostClassification hostClassification) {
                answers.add(hostClassification.getGlobalClassification());
            }
        });
        StandInServerRule.await(() -> !answers.isEmpty());

        // The server classifies example.malware as DENY_ALWAYS.
        assertEquals(GlobalClassification.DENY_ALWAYS, answers.get(0));
        HostClassification cached = new HostClassification();
        // The second lookup is complete at once while the server still shows a single site_query,
        // so its answer came from the cache.
        dataUsageManager.getDNSQueryClassification(name, cached);
        assertFalse(cached.isIncomplete());
        // Two security category blocks came with the server's answer.
        assertEquals(2, cached.getSecurityCategoryBlocks());
        assertEquals(1, standIn.server().getUploads("site_query").size());
    }
}
