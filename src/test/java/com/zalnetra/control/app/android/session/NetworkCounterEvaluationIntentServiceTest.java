package com.zalnetra.control.app.android.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;
import com.zalnetra.control.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkCounterEvaluationIntentServiceTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    private static void saveKey(String userKey) throws Exception {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        new BaseConfigurationWriter().write(key, 1, userKey, new byte[1], null, false);
        DeviceKey.saveBaseConfiguration(RuntimeEnvironment.getApplication(), key.toByteArray());
    }

    @Test
    public void theDashboardSendsTheDataReportWithTheDevicesCounters() throws Exception {
        saveKey("LEGACY-KEY-1");
        ShadowTrafficStats.setMobileTxBytes(1200);
        ShadowTrafficStats.setTotalRxBytes(98765);

        AppHost.launch();
        StandInServerRule.runStartedService(NetworkCounterEvaluationIntentService.class);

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
    public void aReportTheServerRefusesMarksTheSavedKeyInvalid() throws Exception {
        AppHost.startProviders();
        saveKey("UNKNOWN-KEY");
        List<Intent> unrecognized = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                unrecognized.add(intent);
            }
        }, new IntentFilter(BaseIntentService.ACTION_RECEIVED_DEVICE_UNRECOGNIZED_ERROR));

        new NetworkCounterEvaluationIntentService.NetworkCounterEvaluation().run(context, true);
        AppHost.idle();

        assertTrue(DeviceKey.load(context).isInvalidDeviceKey());
        assertEquals("UNKNOWN-KEY", DeviceKey.load(context).getDeviceKey());
        assertEquals(1, unrecognized.size());
    }
}
