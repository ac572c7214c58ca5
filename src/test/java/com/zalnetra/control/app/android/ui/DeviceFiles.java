package com.zalnetra.control.app.android.ui;

import android.content.Context;

import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.firewall.base.datamanager.LocalNotification;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationCategory;
import com.zalnetra.control.firewall.common.AppDescriptor;
import com.zalnetra.control.firewall.common.PeriodId;
import com.zalnetra.control.firewall.common.PeriodsTimeline;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageWriter;
import com.zalnetra.control.firewall.data.common.configuration.ConfigurationFileWriter;
import com.zalnetra.control.firewall.data.common.configuration.ConfigurationFiles;
import com.zalnetra.control.firewall.data.status.DeviceStatusUpdateWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes the files an activated device keeps, with the writers the app and its server use.
 */
public final class DeviceFiles {

    static final long DEVICE_ID = 4711;

    private DeviceFiles() {
    }

    /** The base configuration that activation stores (as BaseRegistrationIntentService does). */
    static void activate(Context context) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BaseConfigurationWriter().write(out, 7, "device-key", new byte[]{1}, "127.0.0.1", false);
        DeviceKey.saveBaseConfiguration(context, out.toByteArray());
    }

    /** A downloaded configuration, kept under the name ConfigurationManager gives it. */
    public static void configure(Context context, int flags, List<UsagePolicyDescriptor> policies,
                          List<AppDescriptor> apps) throws IOException {
        File dir = Directories.getConfigurationDir(context);
        dir.mkdirs();
        ConfigurationFiles files = new ConfigurationFiles(dir);
        File file = files.nextFile();
        ConfigurationFileWriter writer = new ConfigurationFileWriter();
        writer.open(new FileOutputStream(file));
        // Header fields in the parser's order: flags, privacy flags, account id, device id,
        // security and compliance blocks, last update, data usage adjustment (256 = none);
        // the strings are account name, user name and device name.
        writer.add(7, "Example Corp", null, DEVICE_ID, "Test phone", flags, 0, 0, 0,
                System.currentTimeMillis(), 256, null, null, policies, null, null, null, apps, null, null);
        writer.close();
        files.fixup(file);
    }

    /** A monthly data policy for a zone, limited to limitBytes. */
    static UsagePolicyDescriptor monthlyPolicy(int zone, long limitBytes) {
        return new UsagePolicyDescriptor(zone, null, 0, 0, PeriodsTimeline.DEFAULT_MONTH_TIMELINE,
                limitBytes, false, -1, -1);
    }

    /** files/bdu/vpn_usage with one usage record of the current period, as the VPN writes it. */
    static void usage(Context context, int zone, long bytes, long serverChecks, long securityBlocks)
            throws IOException {
        File dir = new File(context.getFilesDir(), "bdu");
        dir.mkdirs();
        BasicNetworkUsageWriter writer = new BasicNetworkUsageWriter();
        writer.open(new FileOutputStream(new File(dir, "vpn_usage")));
        long now = System.currentTimeMillis();
        writer.addVPNStatistics(PeriodId.getPeriodId(now), zone, 1, now, 0, null, bytes / 2,
                bytes - bytes / 2, 0, 0, true, 0, serverChecks, securityBlocks, 0);
        writer.close();
    }

    /** One alert file in files/notifications, as LocalNotificationManager writes it. */
    static void alert(Context context, LocalNotificationCategory category, long timestamp, String site)
            throws IOException {
        File dir = Directories.getNotificationsDir(context);
        dir.mkdirs();
        DeviceStatusUpdateWriter writer = new DeviceStatusUpdateWriter();
        writer.open(new FileOutputStream(File.createTempFile("zalnetra_", "ntf", dir)), null);
        writer.addAlert(new LocalNotification(category, timestamp, site, false, true));
        writer.close();
    }
}
