/*
 * Checks what ActivationUpgradeIntentService does with a device key saved as the user key alone,
 * once the app has launched with that key. The first test expects the launch to open
 * DashboardActivity, then checks that the service keeps the key and that the StandInServerRule
 * server recorded an activation on account one. The second test expects a key the server refuses
 * to be flagged invalid, and the dashboard to hand control back to SplashScreenActivity, which
 * shows the activation code field. In both tests the key is saved before the launch and the
 * service runs after it.
 */
package com.zalnetra.control.app.android.session;

import android.app.Activity;
import android.content.Context;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.zalnetra.control.app.android.ui.activation.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivationUpgradeIntentServiceTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theDashboardUpgradesAKeySavedWithoutPublicKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The form an older version saved: the user key alone.
        DeviceKey.save(context, "LEGACY-KEY-1");

        // A saved key must make the launch land on DashboardActivity; the upgrade service is run
        // only after that launch.
        assertEquals(DashboardActivity.class, AppHost.launch().getClass());
        StandInServerRule.runStartedService(ActivationUpgradeIntentService.class);

        // The stored user key must come out of the upgrade unchanged.
        assertEquals("LEGACY-KEY-1", DeviceKey.load(context).getDeviceKey());
        // The server side must have recorded the activation against account one.
        standIn.assertActivatedOnAccountOne();
    }

    @Test
    public void aKeyTheServerRefusesIsMarkedInvalidAndTheAppReturnsToActivation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceKey.save(context, "UNKNOWN-KEY");

        Activity dashboard = AppHost.launch();
        StandInServerRule.runStartedService(ActivationUpgradeIntentService.class);

        // A refused key is flagged through DeviceKey rather than deleted, so load() still returns
        // a record to test.
        assertTrue(DeviceKey.load(context).isInvalidDeviceKey());
        // The dashboard hears the broadcast and restarts the app, which asks for activation again.
        Activity next = AppHost.follow(dashboard);
        // AppHost.follow returns the activity the dashboard moved to after the broadcast.
        assertEquals(SplashScreenActivity.class, next.getClass());
        // The activation code field must be shown, not merely present in the layout.
        assertTrue(next.findViewById(R.id.activation_code_value).isShown());
    }
}
