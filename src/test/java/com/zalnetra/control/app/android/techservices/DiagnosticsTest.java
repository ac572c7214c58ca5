package com.zalnetra.control.app.android.techservices;

import android.content.Context;
import android.os.Environment;

import com.google.android.material.tabs.TabLayout;
import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.firewall.ControlVpnService;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    // The fixed hosts and addresses of the diagnostics are pointed at it.
    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    @Test
    public void diagnosticsFromTheDebugTabConnectDirectlyAndFromTheVpn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        new BaseConfigurationWriter().write(key, 1, "LEGACY-KEY-1", new byte[1], null, false);
        DeviceKey.saveBaseConfiguration(context, key.toByteArray());
        // The VPN service is created before the dashboard launches and destroyed at the end of the
        // test.
        ServiceController<ControlVpnService> vpn = Robolectric.buildService(ControlVpnService.class).create();
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();
        ((TabLayout) dashboard.findViewById(R.id.dashboard_tab_layout)).getTabAt(4).select();
        // Tab 4 is selected and queued work is run before the debug tab's button is clicked.
        AppHost.idle();

        dashboard.findViewById(R.id.debug_diagnostics_button).performClick();
        // The diagnostics finish asynchronously, so the test waits for the completion toast before
        // reading the file.
        StandInServerRule.await(() -> "Diagnostics completed.".equals(ShadowToast.getTextOfLatestToast()));

        File[] reports = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("Trying to connect to google.com port 80\n"));
        // Splitting on the pattern and subtracting one counts its occurrences, because the text
        // goes on after each match.
        assertEquals(10, report.split("  \\.\\. connected to /127\\.0\\.0\\.1").length - 1);
        assertEquals(10, report.split(" from VPN\n  \\.\\. connected to ").length - 1);
        assertTrue(Diagnostics.ping(context));
        vpn.destroy();
    }
}
