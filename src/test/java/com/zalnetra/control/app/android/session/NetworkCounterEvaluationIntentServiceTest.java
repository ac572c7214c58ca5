/*
 * Tests NetworkCounterEvaluationIntentService and its NetworkCounterEvaluation: the content of the
 * android_dataws_v1 data report, which counter changes lead to a new report, when the service
 * starts ControlVpnService, and how a refused report marks the saved key invalid. Each key is
 * saved as a base configuration built by BaseConfigurationWriter, and reports are read back from
 * the uploads the StandInServerRule server records. The threshold test reuses one evaluation
 * object across four run calls and passes true only on the first.
 */
package com.zalnetra.control.app.android.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.firewall.ControlVpnService;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;
import com.zalnetra.control.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkCounterEvaluationIntentServiceTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    /**
     * Serialises a base configuration for account 1 that carries userKey, then stores the bytes
     * through DeviceKey.saveBaseConfiguration so the app finds a saved key.
     */
    private static void saveKey(String userKey) throws Exception {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        new BaseConfigurationWriter().write(key, 1, userKey, new byte[1], null, false);
        DeviceKey.saveBaseConfiguration(RuntimeEnvironment.getApplication(), key.toByteArray());
    }

    @Test
    public void theDashboardSendsTheDataReportWithTheDevicesCounters() throws Exception {
        saveKey("LEGACY-KEY-1");
        // Robolectric's TrafficStats shadow supplies the counters: 1200 bytes sent over mobile and
        // 98765 bytes received in total.
        ShadowTrafficStats.setMobileTxBytes(1200);
        ShadowTrafficStats.setTotalRxBytes(98765);

        AppHost.launch();
        StandInServerRule.runStartedService(NetworkCounterEvaluationIntentService.class);

        // Exactly one report must arrive. Its query holds the key, the two counters as decimal
        // strings and the app version; fcm_token is checked for presence only, not for a value.
        List<StandInServer.Upload> reports = standIn.server().getUploads("android_dataws_v1");
        assertEquals(1, reports.size());
        Map<String, String> report = reports.get(0).query;
        assertEquals("LEGACY-KEY-1", report.get("user_key"));
        assertEquals("1200", report.get("mobile_tx"));
        assertEquals("98765", report.get("total_rx"));
        assertEquals("3.2.0", report.get("app_version"));
        assertTrue(report.containsKey("fcm_token"));
    }

    @Test
    public void onlyASignificantChangeOfTheCountersIsReported() throws Exception {
        // Providers are started without launching the dashboard, so the reports counted below come
        // from the run calls alone.
        AppHost.startProviders();
        saveKey("LEGACY-KEY-1");
        Context context = RuntimeEnvironment.getApplication();
        // Gives the evaluation an active, connected Wi-Fi network to read.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCounterEvaluationIntentService.NetworkCounterEvaluation evaluation =
                new NetworkCounterEvaluationIntentService.NetworkCounterEvaluation();
        ShadowTrafficStats.setMobileTxBytes(1000000);
        // The first call, with true, is the first of the three reports; the mobile counter here is
        // 1000000.
        evaluation.run(context, true);

        // 200 KiB more sent over the mobile network is not yet significant; one byte more is.
        ShadowTrafficStats.setMobileTxBytes(1000000 + 0x32000);
        // 1000000 + 0x32000 is 1204800, exactly 204800 bytes above the last report, and produces
        // no report.
        evaluation.run(context, false);
        ShadowTrafficStats.setMobileTxBytes(1000000 + 0x32001);
        // 1204801 is one byte past that margin and becomes the second report, as reports.get(1)
        // shows.
        evaluation.run(context, false);
        // A restart resets the counters.
        ShadowTrafficStats.setMobileTxBytes(500);
        // 500 is below the last reported 1204801. The evaluation sends it as the third report
        // rather than ignoring the drop.
        evaluation.run(context, false);

        List<StandInServer.Upload> reports = standIn.server().getUploads("android_dataws_v1");
        assertEquals(3, reports.size());
        assertEquals("1204801", reports.get(1).query.get("mobile_tx"));
        assertEquals("500", reports.get(2).query.get("mobile_tx"));
    }

    @Test
    public void theEvaluationStartsTheVpnUnlessItsStarterDoesSo() {
        // The person gave the VPN its consent during setup.
        ShadowVpnService.setPrepareResult(null);
        // With NO_START_VPN set, handling the intent must start no service at all.
        Robolectric.buildIntentService(NetworkCounterEvaluationIntentService.class,
                new Intent().putExtra(NetworkCounterEvaluationIntentService.NO_START_VPN, true)).create().handleIntent();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Without the extra, the same handling starts ControlVpnService. setPrepareResult(null)
        // above makes VpnService.prepare report that consent was already given.
        Robolectric.buildIntentService(NetworkCounterEvaluationIntentService.class, new Intent()).create().handleIntent();
        assertEquals(ControlVpnService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aReportTheServerRefusesMarksTheSavedKeyInvalid() throws Exception {
        AppHost.startProviders();
        saveKey("UNKNOWN-KEY");
        List<Intent> unrecognized = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        // Collects every ACTION_RECEIVED_DEVICE_UNRECOGNIZED_ERROR broadcast sent through
        // LocalBroadcastManager, so the test can count them.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                unrecognized.add(intent);
            }
        }, new IntentFilter(BaseIntentService.ACTION_RECEIVED_DEVICE_UNRECOGNIZED_ERROR));

        new NetworkCounterEvaluationIntentService.NetworkCounterEvaluation().run(context, true);
        // Runs queued work so the local broadcast is delivered before the assertions.
        AppHost.idle();

        // The refused key is flagged invalid but kept as the saved key, and exactly one
        // unrecognized-device broadcast must have been sent.
        assertTrue(DeviceKey.load(context).isInvalidDeviceKey());
        assertEquals("UNKNOWN-KEY", DeviceKey.load(context).getDeviceKey());
        assertEquals(1, unrecognized.size());
    }
}
