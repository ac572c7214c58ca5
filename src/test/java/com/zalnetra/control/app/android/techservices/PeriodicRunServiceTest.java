/*
 * Tests the hourly PeriodicRunService job from end to end. Creating ControlVpnService schedules a
 * persisted, one-hour job for PeriodicRunService. When that job runs, it sends a data report with
 * the saved key, starts ControlVpnService and updates the open dashboard's apps list. The test
 * launches the dashboard with one configured app, then adds a second app and a VPN usage file and
 * drains the services already started. It then calls onStartJob and waits for the job to finish
 * and for the list to show two entries.
 */
package com.zalnetra.control.app.android.techservices;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.firewall.ControlVpnService;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.zalnetra.control.app.android.ui.DeviceFiles;
import com.zalnetra.control.firewall.common.AppDescriptor;
import com.zalnetra.control.firewall.common.PeriodId;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeriodicRunServiceTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theVpnSchedulesTheHourlyRunWhichReportsStartsTheVpnAndRefreshesTheDashboard() throws Exception {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        new BaseConfigurationWriter().write(key, 1, "LEGACY-KEY-1", new byte[1], null, false);
        DeviceKey.saveBaseConfiguration(context, key.toByteArray());
        List<AppDescriptor> apps = new ArrayList<>();
        apps.add(new AppDescriptor("Chat", "https://store.example/chat", "com.example.chat", null, null, null));
        // Flags 0 and only the Chat app, so the apps list starts with one entry.
        DeviceFiles.configure(context, 0, null, apps);
        // The person gave the VPN its consent during setup.
        ShadowVpnService.setPrepareResult(null);
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();
        ListView appsList = dashboard.findViewById(R.id.apps_list_view);
        assertEquals(1, appsList.getAdapter().getCount());

        ServiceController<ControlVpnService> vpn = Robolectric.buildService(ControlVpnService.class).create();
        // get(0) takes the first pending job; the test expects PeriodicRunService's job there once
        // the VPN is created.
        JobInfo job = context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(new ComponentName(context, PeriodicRunService.class), job.getService());
        // 60 × 60 × 1000 ms is one hour.
        assertEquals(60 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        // The VPN is destroyed before the job runs, so the job's own start of ControlVpnService
        // can be observed.
        vpn.destroy();

        // Meanwhile a configuration with a second app arrived and the VPN wrote its usage.
        apps.add(new AppDescriptor("Mail", "https://store.example/mail", "com.example.mail", null, null, null));
        DeviceFiles.configure(context, 0, null, apps);
        usage();
        // getNextStartedService removes each intent it returns, so this empty loop discards every
        // start made so far; the check at the end then sees only starts made by the job.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // Services the dashboard started.
        }

        // The scheduler runs the job.
        PeriodicRunService service = Robolectric.buildService(PeriodicRunService.class).create().get();
        // onStartJob returning true means the work goes on after it returns; the test then waits
        // for jobFinished.
        assertTrue(service.onStartJob(null));
        StandInServerRule.await(() -> shadowOf(service).getIsJobFinished());
        // The dashboard's list must grow to two entries as the job runs, with no relaunch.
        StandInServerRule.await(() -> appsList.getAdapter().getCount() == 2);

        // The job finished and asked to be rescheduled.
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        assertEquals("LEGACY-KEY-1", standIn.server().getUploads("android_dataws_v1").get(0).userKey);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ControlVpnService.class.getName(), started.getComponent().getClassName());
    }

    private void usage() throws Exception {
        // Creates files/bdu and writes one VPN statistics record to vpn_usage there.
        File dir = new File(context.getFilesDir(), "bdu");
        dir.mkdirs();
        BasicNetworkUsageWriter writer = new BasicNetworkUsageWriter();
        writer.open(new FileOutputStream(new File(dir, "vpn_usage")));
        long now = System.currentTimeMillis();
        // PeriodId.getPeriodId(now) places the record in the current period.
        writer.addVPNStatistics(PeriodId.getPeriodId(now), 0, 1, now, 0, null, 1000, 1000, 0, 0, true, 0, 0, 0, 0);
        // The file is closed before the job starts.
        writer.close();
    }
}
