package com.zalnetra.control.app.android.techservices;

import android.content.ComponentName;
import android.os.Environment;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.firewall.ControlVpnManager;
import com.zalnetra.control.app.android.firewall.ControlVpnService;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.zalnetra.control.app.android.ui.DebugFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @After
    public void clearSetting() {
        System.clearProperty("zalnetra.server");
    }

    @Test
    public void diagnosticsFromTheDebugTabReachTheServerTheSettingNames() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AtomicInteger accepted = new AtomicInteger();
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        server.accept().close();
                        accepted.incrementAndGet();
                    }
                } catch (Exception closed) {
                }
            });
            acceptor.start();
            System.setProperty("zalnetra.server", "127.0.0.1:" + server.getLocalPort());

            // The host runs the VPN and binds the dashboard to its manager.
            ServiceController<ControlVpnService> vpn = Robolectric.buildService(ControlVpnService.class).create();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), ControlVpnManager.class),
                    Robolectric.buildService(ControlVpnManager.class).create().get().onBind(null));
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            DebugFragment debug = new DebugFragment();
            dashboard.getSupportFragmentManager().beginTransaction().add(android.R.id.content, debug).commitNow();
            debug.getView().findViewById(R.id.debug_diagnostics_button).performClick();
            for (int i = 0; i < 200 && !"Diagnostics completed.".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                AppHost.idle();
            }

            File[] reports = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
            assertEquals(1, reports.length);
            String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(report, report.contains("Trying to connect to google.com port 80"));
            assertEquals(10, report.split("  \\.\\. connected to /127\\.0\\.0\\.1").length - 1);
            assertEquals(10, report.split(" from VPN\n  \\.\\. connected to ").length - 1);
            assertEquals(20, accepted.get());
            assertTrue(Diagnostics.ping(RuntimeEnvironment.getApplication()));
            vpn.destroy();
        }
    }
}
