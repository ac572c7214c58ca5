/*
 * Checks that the app's device admin receiver reports each of its three admin events to the server
 * and answers a disable request with the app's own warning. The test first stores a base
 * configuration and starts the providers, so that reports have a device key to go out with. It
 * then sends the enabled, disable-requested and disabled broadcasts in the order a person causes
 * them, idling after each so every one is handled before the next. Finally it waits on the standIn
 * server for the reports and compares their event types.
 */
package com.zalnetra.control.app.android.techservices.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;
import com.zalnetra.control.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZalnetraDeviceAdminReceiverTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void adminChangesAreReportedAndADisableRequestShowsTheWarning() throws Exception {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // Builds a base configuration in memory with the same writer the app uses, so that the
        // receiver's reports have a stored key behind them.
        new BaseConfigurationWriter().write(key, 1, "LEGACY-KEY-1", new byte[1], null, false);
        DeviceKey.saveBaseConfiguration(context, key.toByteArray());
        AppHost.startProviders();

        // The system's broadcasts to the app's device admin, in the order a person causes them.
        context.sendBroadcast(admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        AppHost.idle();
        final CharSequence[] warning = new CharSequence[1];
        // An ordered broadcast runs the result receiver after the admin receiver, so that receiver
        // sees the result extras the admin receiver set, including the disable warning.
        context.sendOrderedBroadcast(admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // getResultExtras(true) creates an empty bundle if none was set, so a
                        // missing warning reads as null and fails the assertion below rather than
                        // throwing.
                        warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
                    }
                }, null, 0, null, null);
        AppHost.idle();
        assertEquals(context.getString(R.string.zalnetra_admin_disable_requested), warning[0]);
        context.sendBroadcast(admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        AppHost.idle();

        // Reports upload asynchronously, so the test polls until exactly three uploads have
        // reached the "android_dataws_v1" endpoint before reading them.
        StandInServerRule.await(() -> standIn.server().getUploads("android_dataws_v1").size() == 3);
        List<String> events = new ArrayList<>();
        for (StandInServer.Upload report : standIn.server().getUploads("android_dataws_v1")) {
            events.add(report.query.get("event_type"));
        }
        // Sorting makes the check independent of the order in which the three reports arrive.
        events.sort(null);
        assertEquals("[CDAR.onDisableRequested, CDAR.onDisabled, CDAR.onEnabled]", events.toString());
    }

    private Intent admin(String action) {
        return new Intent(action).setComponent(new ComponentName(context, ZalnetraDeviceAdminReceiver.class));
    }
}
