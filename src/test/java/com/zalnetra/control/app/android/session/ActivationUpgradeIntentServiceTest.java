package com.zalnetra.control.app.android.session;

import android.app.Activity;
import android.content.Context;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.zalnetra.control.app.android.ui.activation.SplashScreenActivity;
import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfiguration;
import com.zalnetra.util.crypto.pkcs1.PKCS1PublicKeyCoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.interfaces.RSAPublicKey;

import static org.junit.Assert.assertArrayEquals;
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

        assertEquals(DashboardActivity.class, AppHost.launch().getClass());
        StandInServerRule.runStartedService(ActivationUpgradeIntentService.class);

        BaseConfiguration saved = DeviceKey.load(context);
        assertEquals("LEGACY-KEY-1", saved.getDeviceKey());
        assertEquals(1, saved.getAccountId());
        assertArrayEquals(PKCS1PublicKeyCoder.encode((RSAPublicKey) standIn.server().getAccountKeyPair(1).getPublic()),
                saved.getPkcs1PublicKey());
        ConfigurationManager configuration = new ConfigurationManager(new BasicDeviceInfo(context),
                new VPNDeviceKeySource(context), context.getFilesDir(), Directories.getConfigurationDir(context), false);
        configuration.loadConfiguration(null);
        assertEquals("Example Ltd", configuration.getAccountName());
    }

    @Test
    public void aKeyTheServerRefusesIsMarkedInvalidAndTheAppReturnsToActivation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceKey.save(context, "UNKNOWN-KEY");

        Activity dashboard = AppHost.launch();
        StandInServerRule.runStartedService(ActivationUpgradeIntentService.class);

        assertTrue(DeviceKey.load(context).isInvalidDeviceKey());
        // The dashboard hears the broadcast and restarts the app, which asks for activation again.
        Activity next = AppHost.follow(dashboard);
        assertEquals(SplashScreenActivity.class, next.getClass());
        assertTrue(next.findViewById(R.id.activation_code_value).isShown());
    }
}
