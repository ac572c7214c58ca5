package com.zalnetra.control.firewall.base.datamanager;

import android.content.Context;

import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both the downloads and the reloading managers use this directory, so a second manager sees
     * what the first one stored.
     */
    private final File configurationDir = new File(context.getFilesDir(), "config");

    private ConfigurationManager manager(String userKey) {
        return new ConfigurationManager(new BasicDeviceInfo(context), new BaseConfiguration(userKey),
                context.getFilesDir(), configurationDir, false);
    }

    /** Downloads off the main thread, as the app's services do. */
    private static void fetch(ConfigurationManager manager) throws Exception {
        Thread download = new Thread(() -> {
            try {
                // A failure is rethrown unchecked on the download thread, where it ends that
                // thread but does not fail the test by itself.
                manager.fetchNewConfiguration();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        download.start();
        // The join returns after ten seconds even if the download is still running; the assertions
        // then show whether it finished.
        download.join(10000);
    }

    @Test
    public void aDownloadedConfigurationIsKeptAndLoaded() throws Exception {
        fetch(manager("LEGACY-KEY-1"));

        // A new manager, not the one that downloaded, proves the configuration was kept on disk.
        ConfigurationManager loaded = manager("LEGACY-KEY-1");
        loaded.loadConfiguration(null);
        assertEquals("Example Ltd", loaded.getAccountName());
        assertEquals(1, loaded.getAccountId());
        assertTrue(loaded.getConfigurationFlags().isVpnSecurityEnabled());
        assertTrue(loaded.getPrivacyFlags().isVpnSendDetailedUsageData());
        assertTrue(loaded.getPrivacyFlags().isVpnSendThreatData());
    }

    @Test
    public void aDownloadTheServerRefusesLeavesTheConfigurationInForce() throws Exception {
        fetch(manager("LEGACY-KEY-1"));
        ConfigurationManager refused = manager("UNKNOWN-KEY");

        fetch(refused);

        // The refused download adds no file to the directory.
        assertEquals(1, configurationDir.list().length);
        // The refused manager still reports the account from the earlier download.
        assertEquals("Example Ltd", refused.getAccountName());
    }
}
