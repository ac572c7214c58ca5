package com.zalnetra.control.app.android.techservices.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZalnetraDeviceAdminReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void disableRequestShowsTheWarning() {
        final CharSequence[] warning = new CharSequence[1];
        Intent request = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)
                .setComponent(new ComponentName(context, ZalnetraDeviceAdminReceiver.class));
        context.sendOrderedBroadcast(request, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
            }
        }, null, 0, null, null);
        AppHost.idle();

        assertEquals(context.getString(R.string.zalnetra_admin_disable_requested), warning[0]);
    }
}
