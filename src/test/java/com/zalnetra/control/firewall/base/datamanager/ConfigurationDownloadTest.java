/*
 * Checks that a configuration file written the way a download leaves it is read back correctly by
 * ConfigurationManager. Each test builds its content with ConfigurationFileWriter into the file
 * returned by ConfigurationFiles.nextFile and calls fixup. Only then does it call
 * loadConfiguration. The first test reads back the account and device names, flags, a domestic
 * usage policy and an IPv4 blacklist. The second feeds a ClassificationManager built on the loaded
 * configuration. It then applies the same server-name update twice and checks that the security
 * category blocks taken from the configured list stay at 6 after each refresh.
 */
package com.zalnetra.control.firewall.base.datamanager;

import android.content.Context;

import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.firewall.common.ConfigurationFlags;
import com.zalnetra.control.firewall.common.InternalControlType;
import com.zalnetra.control.firewall.common.PeriodRestarts;
import com.zalnetra.control.firewall.common.SitesDescriptor;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;
import com.zalnetra.control.firewall.common.control.domain.ServerNameMatcher;
import com.zalnetra.control.firewall.common.control.ipv4.IPv4Utils;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;
import com.zalnetra.control.firewall.common.id.ServerNameEncoder;
import com.zalnetra.control.firewall.data.common.configuration.ConfigurationFileWriter;
import com.zalnetra.control.firewall.data.common.configuration.ConfigurationFiles;
import com.zalnetra.control.firewall.data.site.ServerNameClassification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationDownloadTest {

    @Test
    public void downloadedConfigurationIsLoaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File configurationDir = Directories.getConfigurationDir(context);
        // The manager reads from the same configuration directory that the file is written into
        // below.
        ConfigurationManager manager = new ConfigurationManager(new BasicDeviceInfo(context), null, null, configurationDir, false);

        ConfigurationFlags flags = new ConfigurationFlags();
        flags.setVpnSecurityEnabled(true);
        flags.setZalnetraMDMEnabledAndroid(true);
        // The limit of 1000000, the hard-cap flag, the warning level of 80 and the network
        // identifier "310260" are what the assertions on the loaded zone expect back.
        UsagePolicyDescriptor domestic = new UsagePolicyDescriptor(UsagePolicyDescriptor.DOMESTIC, new String[] { "310260" }, 0, 0,
                new PeriodRestarts(PeriodRestarts.DAY_BASE_RESTART_INCREMENT, new int[] { 0 }), 1000000L, true, 80, -1);
        SitesDescriptor blocked = new SitesDescriptor("Blocked", SitesDescriptor.TYPE_SECURITY_BLACKLIST,
                SitesDescriptor.SCOPE_DEFAULT | SitesDescriptor.SCOPE_WIFI, 0, null,
                Collections.singletonList(IPv4Utils.createMatcher("203.0.113.0/24")), null);

        // A download lands as ConfigurationManager.fetchNewConfiguration leaves it: nextFile, then fixup.
        ConfigurationFiles files = new ConfigurationFiles(configurationDir);
        File download = files.nextFile();
        ConfigurationFileWriter writer = new ConfigurationFileWriter();
        writer.open(new FileOutputStream(download));
        writer.add(42, "Acme", "user", 7, "Pixel", flags.getFlags(), 0, 0, 0, 0, 256, null, null,
                Collections.singletonList(domestic), Collections.singletonList(blocked), null, null, null, null, null);
        writer.close();
        // Loading happens only after fixup, in the same order a real download follows.
        files.fixup(download);

        // The file is read from disk; nothing is handed to the manager directly.
        manager.loadConfiguration(null);

        assertEquals("Acme", manager.getAccountName());
        assertEquals("Pixel", manager.getDeviceName());
        assertTrue(manager.getConfigurationFlags().isVpnSecurityEnabled());
        assertTrue(manager.getConfigurationFlags().isZalnetraMDMEnabledAndroid());
        // Zone descriptors are indexed by their type constant, so DOMESTIC selects the policy
        // written above.
        UsagePolicyDescriptor zone = manager.getPolicyZoneDescriptors()[UsagePolicyDescriptor.DOMESTIC];
        assertEquals(1000000L, zone.getLimit());
        assertTrue(zone.isHardCap());
        assertEquals(80, zone.getWarnLevel());
        assertArrayEquals(new String[] { "310260" }, zone.getNetworkIdentifiers());
        // The expected value carries category 2 in contexts 0 and 1 at once, the list having been
        // given two scope bits.
        int blacklisted = InternalControlType.shiftToContext(2, 0) | InternalControlType.shiftToContext(2, 1);
        assertEquals(blacklisted, manager.getIPv4Classification(IPv4Utils.parseDotAddress("203.0.113.77")));
        // An address outside every listed range classifies as 0.
        assertEquals(0, manager.getIPv4Classification(IPv4Utils.parseDotAddress("198.51.100.1")));
    }

    @Test
    public void configuredCategoriesOutliveAServerRefresh() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File configurationDir = Directories.getConfigurationDir(context);
        ConfigurationManager manager = new ConfigurationManager(new BasicDeviceInfo(context), null, null, configurationDir, false);
        // The host is built from its reversed name, and the same encoded name feeds both the
        // matcher and the server update.
        ServerNameEncoder host = new ServerNameEncoder().fromReversedName("example.malware");
        SitesDescriptor blocked = new SitesDescriptor("Blocked", SitesDescriptor.TYPE_SECURITY_BLACKLIST, SitesDescriptor.SCOPE_WIFI, 4,
                Collections.singletonList(new ServerNameMatcher(host.copyName(), host.getLength(), false)), null, null);
        ConfigurationFiles files = new ConfigurationFiles(configurationDir);
        // The second test writes its file in the same order as the first: nextFile, write, fixup,
        // then load.
        File download = files.nextFile();
        ConfigurationFileWriter writer = new ConfigurationFileWriter();
        writer.open(new FileOutputStream(download));
        writer.add(42, "Acme", "user", 7, "Pixel", 0, 0, 6, 0, 0, 256, null, null,
                null, Collections.singletonList(blocked), null, null, null, null, null);
        writer.close();
        files.fixup(download);
        manager.loadConfiguration(null);
        ClassificationManager classifications = new ClassificationManager(manager, null);
        // Classification is looked up in network context 0.
        classifications.setNetworkContextParameters(0);
        ServerNameDecoder name = new ServerNameDecoder();
        // The decoder is filled from the encoder, so the lookups below ask about the same host.
        host.set(name);
        long now = System.currentTimeMillis();
        // The server classification expires one minute after the current time, so it is still live
        // for both lookups.
        ArrayList<ServerNameClassification> update = new ArrayList<>(Collections.singletonList(
                new ServerNameClassification(host.copyName(), 0, now + 60000, 2, 0)));
        HostClassification result = new HostClassification();

        // The same update list and time are applied twice, standing for two server refreshes.
        classifications.addServerNameClassification(now, update);
        classifications.getHostNameClassification(name, true, result);
        // Before any second refresh, the blocks already come to 6.
        assertEquals(6, result.getSecurityCategoryBlocks());
        classifications.addServerNameClassification(now, update);
        classifications.getHostNameClassification(name, true, result);

        // After the second refresh, the value is still 6, so the configured categories survive it.
        assertEquals(6, result.getSecurityCategoryBlocks());
    }
}
