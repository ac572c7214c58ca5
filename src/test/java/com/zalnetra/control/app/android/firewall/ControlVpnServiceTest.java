package com.zalnetra.control.app.android.firewall;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.TrafficStats;
import android.net.Uri;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.techservices.net.StartVPN;
import com.zalnetra.control.firewall.base.datamanager.LocalNotification;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationCategory;
import com.zalnetra.control.firewall.common.PeriodsTimeline;
import com.zalnetra.control.firewall.common.QuarantinePolicyDescriptor;
import com.zalnetra.control.firewall.common.SitesDescriptor;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;
import com.zalnetra.control.firewall.common.control.domain.ServerNameMatcherFactory;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser;
import com.zalnetra.control.firewall.data.common.configuration.ConfigurationFileWriter;
import com.zalnetra.control.firewall.data.common.configuration.ConfigurationFiles;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFileReader;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlush;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlushBuilder;
import com.zalnetra.control.firewall.data.status.DeviceStatusUpdateParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.zalnetra.control.app.android.firewall.IpPackets.ACK;
import static com.zalnetra.control.app.android.firewall.IpPackets.FIN;
import static com.zalnetra.control.app.android.firewall.IpPackets.PSH;
import static com.zalnetra.control.app.android.firewall.IpPackets.SYN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the VPN as the app does (StartVPN starts ControlVpnService, which establishes the interface
 * and runs Vpn's packet loop) and plays the apps on the device through the TunDevice stand-in.
 * Every server contacted is started here on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.ShadowBuilder.class, TunDevice.ShadowProtectingVpnService.class})
public class ControlVpnServiceTest {
    // Destination of the test flows, so every relayed connection lands on a socket this test
    // opened on the loopback interface.
    private static final byte[] LOCALHOST = {127, 0, 0, 1};
    /** The DNS server the tunnel configures; the engine intercepts it. */
    private static final byte[] TUNNEL_DNS = {10, (byte) 255, (byte) 255, 57};
    // SECURITY and CAP are passed as the configuration flags of writeConfiguration and
    // DETAILED_USAGE as its privacy flags; tests combine them with |, as in SECURITY | CAP.
    private static final int SECURITY = 1 << 5, CAP = 1 << 2, DETAILED_USAGE = 1;
    // Passed as the contexts argument of every SitesDescriptor that sites builds.
    private static final int ALL_CONTEXTS = 0x1F;

    private final Application context = RuntimeEnvironment.getApplication();
    // Null when no VPN is running; a test that destroys the service itself sets it back to null so
    // stopVpn skips a second destroy.
    private ServiceController<ControlVpnService> service;

    @Before
    public void openDevice() throws Exception {
        TunDevice.open();
    }

    @After
    public void stopVpn() throws Exception {
        if (service != null) {
            service.destroy();
        }
        TunDevice.close();
        // The proxy test points zalnetra.server at its own socket, which is closed once that test
        // ends.
        System.clearProperty("zalnetra.server");
        // ShadowTrafficStats keeps its totals in static fields that outlive a test, so the values
        // the usage test sets are put back to UNSUPPORTED.
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "totalTxBytes", TrafficStats.UNSUPPORTED);
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "totalRxBytes", TrafficStats.UNSUPPORTED);
    }

    @Test
    public void tcpConnectionToALoopbackServerCarriesDataBothWaysAndCloses() throws Exception {
        writeConfiguration(7, 0, 0, null, null, null);
        // Port 0 picks a free port, and a backlog of 1 is enough for the single relayed
        // connection; the 10 s timeouts make the test fail instead of hanging when nothing
        // arrives.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            startVpn();
            int port = server.getLocalPort();
            // The app's SYN carries sequence 100 from port 40000, so the SYN-ACK must acknowledge
            // 101.
            TunDevice.send(IpPackets.tcp(40000, LOCALHOST, port, 100, 0, SYN, new byte[0]));
            IpPackets synAck = IpPackets.parse(TunDevice.receive());
            assertEquals(SYN | ACK, synAck.flags);
            assertEquals(101, synAck.ack);
            // The engine's initial sequence number plus one for its SYN is the next byte the app
            // expects from it.
            int seq = synAck.seq + 1;
            TunDevice.send(IpPackets.tcp(40000, LOCALHOST, port, 101, seq, ACK, new byte[0]));
            // Four payload bytes, so the app's next sequence number becomes 105, which the closing
            // FIN below uses.
            TunDevice.send(IpPackets.tcp(40000, LOCALHOST, port, 101, seq, PSH | ACK, bytes("ping")));

            try (Socket peer = server.accept()) {
                peer.setSoTimeout(10000);
                assertEquals("ping", new String(peer.getInputStream().readNBytes(4), StandardCharsets.US_ASCII));
                peer.getOutputStream().write(bytes("pong"));
                // Closing the server's output is what makes the engine send the app a FIN after
                // the relayed data.
                peer.shutdownOutput();

                StringBuilder up = new StringBuilder();
                IpPackets p;
                // The data may arrive in one segment or several, so payloads are gathered up to
                // and including the segment that carries FIN.
                do {
                    p = IpPackets.parse(TunDevice.receive());
                    up.append(new String(p.payload, StandardCharsets.US_ASCII));
                } while ((p.flags & FIN) == 0);
                assertEquals("pong", up.toString());
                // The FIN follows the four bytes of "pong", which began at seq, so it sits at seq
                // + 4.
                assertEquals(seq + 4, p.seq);

                // The app's FIN carries sequence 105 (101 plus "ping") and acknowledges p.seq + 1,
                // since a FIN takes one sequence number; the server must then read end of stream.
                TunDevice.send(IpPackets.tcp(40000, LOCALHOST, port, 105, p.seq + 1, FIN | ACK, new byte[0]));
                assertEquals(-1, peer.getInputStream().read());
                // The manager reports zero TCP streams only once the engine has dropped this one.
                await(() -> manager().getTCPStreamCount() == 0, "stream closed");
            }
        }
    }

    @Test
    public void udpIsRelayedToALoopbackServerAndPingsAreAnswered() throws Exception {
        writeConfiguration(7, 0, 0, null, null, null);
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            startVpn();
            // A datagram from app port 40001, which the server must receive with its payload
            // unchanged.
            TunDevice.send(IpPackets.udp(40001, LOCALHOST, server.getLocalPort(), bytes("hello")));
            DatagramPacket request = new DatagramPacket(new byte[100], 100);
            server.receive(request);
            assertEquals("hello", new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII));
            // The reply goes to the source address the server saw, which is the relay's socket.
            server.send(new DatagramPacket(bytes("world"), 5, request.getSocketAddress()));

            // The reply reaches the app rewritten as coming from the server's address and port and
            // addressed to port 40001.
            IpPackets reply = IpPackets.parse(TunDevice.receive());
            assertEquals(IpPackets.UDP, reply.proto);
            assertArrayEquals(LOCALHOST, reply.src);
            assertEquals(server.getLocalPort(), reply.srcPort);
            assertEquals(40001, reply.dstPort);
            assertEquals("world", new String(reply.payload, StandardCharsets.US_ASCII));

            TunDevice.send(IpPackets.icmpEcho(LOCALHOST, 77, 3));
            byte[] echo = TunDevice.receive();
            // Offsets assume a 20-byte IPv4 header: byte 9 is the protocol, 12 to 15 the source,
            // 20 the ICMP type (0 is echo reply), and 24 and 26 the identifier and sequence echoed
            // back.
            assertEquals(IpPackets.ICMP, echo[9]);
            assertArrayEquals(LOCALHOST, Arrays.copyOfRange(echo, 12, 16));
            assertEquals(0, echo[20]);
            assertEquals(77, ByteBuffer.wrap(echo).getShort(24));
            assertEquals(3, ByteBuffer.wrap(echo).getShort(26));
        }
    }

    @Test
    public void withSecurityOnABlockedNameGetsNxDomainAndAnAlertWhileAnAllowedOneIsForwarded() throws Exception {
        // blocked.example is on the security blacklist and allowed.example on the whitelist, with
        // the SECURITY flag set.
        writeConfiguration(7, SECURITY, 0, null, Arrays.asList(
                sites(SitesDescriptor.TYPE_SECURITY_BLACKLIST, "blocked.example"),
                sites(SitesDescriptor.TYPE_SECURITY_WHITELIST, "allowed.example")), null);
        try (DatagramSocket dns = dnsServer()) {
            startVpn();

            // A query to the tunnel's DNS address; the answer must come back from that same
            // address to the querying port.
            TunDevice.send(IpPackets.udp(40002, TUNNEL_DNS, 53, dnsQuery(1, "blocked.example")));
            IpPackets nx = IpPackets.parse(TunDevice.receive());
            assertArrayEquals(TUNNEL_DNS, nx.src);
            assertEquals(40002, nx.dstPort);
            // The first two bytes echo query id 1, and the low four bits of byte 3 are the DNS
            // response code, where 3 means NXDOMAIN.
            assertEquals(1, ByteBuffer.wrap(nx.payload).getShort(0));
            assertEquals(3, nx.payload[3] & 0x0F);
            // The alert is written to a file in the background, so it is polled for and read back
            // as category plus site.
            await(() -> alerts().contains(LocalNotificationCategory.SECURITY_BLOCK + " blocked.example"), "site-blocked alert");

            // The allowed name goes out to the network's DNS server, here the socket from
            // dnsServer.
            TunDevice.send(IpPackets.udp(40003, TUNNEL_DNS, 53, dnsQuery(2, "allowed.example")));
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            dns.receive(query);
            // Answer built from the query: flags 0x8180 mark a recursive reply with no error,
            // offset 6 sets one answer, and the 16 added bytes hold a record naming offset 12
            // through pointer 0xC00C, type A, class IN, TTL 60 and the 4-byte address 192.0.2.7.
            byte[] answer = Arrays.copyOf(query.getData(), query.getLength() + 16);
            ByteBuffer.wrap(answer).putShort(2, (short) 0x8180).putShort(6, (short) 1).position(query.getLength())
                    .putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4)
                    .put(new byte[] {(byte) 192, 0, 2, 7});
            dns.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));

            IpPackets relayed = IpPackets.parse(TunDevice.receive());
            assertEquals(40003, relayed.dstPort);
            // The engine must relay the server's answer to port 40003 byte for byte.
            assertArrayEquals(answer, relayed.payload);
        }
    }

    @Test
    public void usageIsCountedPerContextAndCappedAndWrittenOnStop() throws Exception {
        // One usage policy for the DEFAULT context with a 1000-byte limit, the CAP flag, and
        // DETAILED_USAGE in the privacy flags.
        writeConfiguration(7, CAP, DETAILED_USAGE, Arrays.asList(
                new UsagePolicyDescriptor(UsagePolicyDescriptor.DEFAULT, null, 0, 0, PeriodsTimeline.DEFAULT_MONTH_TIMELINE, 1000, true, -1, -1)),
                null, null);
        // The device's own traffic totals, which include the VPN's.
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "totalTxBytes", 1000000);
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "totalRxBytes", 1000000);
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            startVpn();
            TunDevice.send(IpPackets.udp(40004, LOCALHOST, server.getLocalPort(), bytes("hello")));
            // Waiting for the small datagram first means it is counted before the large one is
            // sent.
            server.receive(new DatagramPacket(new byte[100], 100));
            // 3000 bytes more pass the 1000-byte hard cap of the default context (a mobile network).
            TunDevice.send(IpPackets.udp(40004, LOCALHOST, server.getLocalPort(), new byte[3000]));
            // The cap alert names no site, so its text ends in "null".
            await(() -> alerts().contains(LocalNotificationCategory.POLICY_CAP_REACHED + " null"), "cap alert");
            // The hard cap then blocks the flow that passed it.
            String blocked = context.getString(R.string.user_notification_block_title);
            // notificationTitle reads the notification with id 257; its title changing to the
            // block title shows the flow was stopped.
            await(() -> blocked.equals(notificationTitle()), "block notice");
        }
        // Destroying the service here lets the test read the usage files written on stop.
        service.destroy();
        service = null;

        BasicNetworkUsageParser usage = new BasicNetworkUsageParser();
        long tx = 0;
        boolean capEvent = false;
        // Records tagged 15 are summed and must each belong to the default context; a record
        // tagged 13 in that context is what the test counts as the cap event.
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), "bdu/vpn_usage"))) {
            usage.read(in);
            while (usage.hasNext()) {
                usage.next();
                if (usage.tagId == 15) {
                    assertEquals(UsagePolicyDescriptor.DEFAULT, usage.contextId);
                    tx += usage.txBytes;
                }
                capEvent |= usage.tagId == 13 && usage.contextId == UsagePolicyDescriptor.DEFAULT;
            }
        }
        // Each datagram counts its payload plus 28 header bytes (20 of IPv4, 8 of UDP): 5 + 28 =
        // 33 for "hello" and 3000 + 28 = 3028 for the large one.
        assertEquals(33 + 3028, tx);
        assertTrue(capEvent);

        long siteTx = 0;
        // The files under du must give the same total: entry 2 * i of each site i is added for
        // every flush read.
        for (File f : new File(context.getFilesDir(), "du").listFiles()) {
            DataUsageFileReader reader = new DataUsageFileReader();
            DataUsageFlushBuilder records = new DataUsageFlushBuilder();
            try (InputStream in = new FileInputStream(f)) {
                reader.start(in, records);
                while (reader.readRecord()) {
                    DataUsageFlush flush = records.getDataUsageFlush();
                    // A null flush adds nothing.
                    for (int i = 0; flush != null && i < flush.sitesCounters.size; i++) {
                        siteTx += flush.sitesCounters.bcounters[2 * i];
                    }
                }
            }
        }
        assertEquals(33 + 3028, siteTx);
    }

    @Test
    public void pastAHardCapTrafficIsBlockedButNameLookupsStillGoOut() throws Exception {
        // SECURITY and CAP together, with the same 1000-byte default cap and only allowed.example
        // on the whitelist.
        writeConfiguration(7, SECURITY | CAP, 0, Arrays.asList(
                new UsagePolicyDescriptor(UsagePolicyDescriptor.DEFAULT, null, 0, 0, PeriodsTimeline.DEFAULT_MONTH_TIMELINE, 1000, true, -1, -1)),
                Arrays.asList(sites(SitesDescriptor.TYPE_SECURITY_WHITELIST, "allowed.example")), null);
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket dns = dnsServer()) {
            startVpn();
            // 3000 bytes in one datagram pass the cap at once.
            TunDevice.send(IpPackets.udp(40006, LOCALHOST, server.getLocalPort(), new byte[3000]));
            await(() -> alerts().contains(LocalNotificationCategory.POLICY_CAP_REACHED + " null"), "cap alert");

            TunDevice.send(IpPackets.udp(40007, TUNNEL_DNS, 53, dnsQuery(3, "allowed.example")));
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            dns.receive(query);
            // Past the cap, the lookup still reaches the DNS server exactly as the app built it.
            assertArrayEquals(dnsQuery(3, "allowed.example"), Arrays.copyOf(query.getData(), query.getLength()));
        }
    }

    @Test
    public void theAccountsHttpProxyIsTheServerTheSettingNamesAndItsReplyIsNotPassedUp() throws Exception {
        writeConfiguration(100437, 0, 0, null, null, null);
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(10000);
            // zalnetra.server names the local socket, so the proxy connection comes back to this
            // test; stopVpn clears the property.
            System.setProperty("zalnetra.server", "127.0.0.1:" + proxy.getLocalPort());
            startVpn();
            // The proxy is switched on through the manager binder after the VPN has started.
            manager().setHTTPProxyEnabled(true);
            // On a mobile network this account connects through the proxy; port 9 is never dialled.
            TunDevice.send(IpPackets.tcp(40008, LOCALHOST, 9, 100, 0, SYN, new byte[0]));
            IpPackets synAck = IpPackets.parse(TunDevice.receive());
            // The handshake with the app completes before the proxy is expected to see a
            // connection.
            TunDevice.send(IpPackets.tcp(40008, LOCALHOST, 9, 101, synAck.seq + 1, ACK, new byte[0]));
            try (Socket peer = proxy.accept()) {
                peer.setSoTimeout(10000);
                // The engine first sends the proxy a CONNECT for the app's destination: 32 bytes,
                // ended by an empty line.
                assertEquals("CONNECT 127.0.0.1:9 HTTP/1.1\r\n\r\n", new String(peer.getInputStream().readNBytes(32), StandardCharsets.US_ASCII));
                peer.getOutputStream().write(bytes("HTTP/1.1 200 OK\r\n\r\npong"));
                // The proxy's 200 status line and blank line stay with the engine, and only the
                // bytes after them reach the app.
                assertEquals("pong", new String(IpPackets.parse(TunDevice.receive()).payload, StandardCharsets.US_ASCII));
            }
        }
    }

    @Test
    public void aScoreBelowThePolicyMinimumQuarantinesTheDeviceAndAGoodOneLiftsIt() throws Exception {
        // The 50 in this policy lies between the two scores tried below.
        writeConfiguration(7, 0, 0, null, null, new QuarantinePolicyDescriptor(false, 50, 0));
        startVpn();
        ControlVpnManagerInterface manager = manager();

        // A score of 30 quarantines the device and posts the quarantine notice under id 257.
        manager.checkDeviceQuarantine(30, 0);
        assertTrue(manager.isQuarantined());
        assertEquals(context.getString(R.string.user_notification_quarantine_title), notificationTitle());

        // A score of 90 lifts the quarantine, and the same notification id now carries the
        // unquarantine title.
        manager.checkDeviceQuarantine(90, 0);
        assertFalse(manager.isQuarantined());
        assertEquals(context.getString(R.string.user_notification_unquarantine_title), notificationTitle());
    }

    @Test
    public void startingAndStoppingTheVpnNotifies() throws Exception {
        writeConfiguration(7, 0, 0, null, null, null);
        startVpn();
        // The running notice is the service's foreground notification, not the one under id 257.
        assertEquals("Acme Shield VPN is Running",
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        service.destroy();
        service = null;
        // Once the service is destroyed, id 257 holds the stopped notice.
        assertEquals(context.getString(R.string.user_notification_vpn_stopped_title), notificationTitle());
    }

    @Test
    public void aRevokedVpnStopsAndLeavesNoPackageReceiver() throws Exception {
        writeConfiguration(7, 0, 0, null, null, null);
        startVpn();

        // onRevoke is the VpnService callback for the system taking the VPN away; after destroy,
        // no receiver for package-added broadcasts may remain.
        service.get().onRevoke();
        service.destroy();
        service = null;
        assertFalse(shadowOf(context).hasReceiverForIntent(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app"))));
    }

    @Test
    public void thePacketDumpStartedFromTheDebugTabRecordsPacketsBothWaysUntilStopped() throws Exception {
        writeConfiguration(7, 0, 0, null, null, null);
        startVpn();
        File dump = new File(context.getFilesDir(), "vpn.log");
        ControlVpnManagerInterface manager = manager();
        // The manager reports the dump's file name while it runs and null once it has stopped.
        manager.startPacketDump("vpn.log", Uri.fromFile(dump));
        assertEquals("vpn.log", manager.getPacketDumpFile());

        // One echo request and its reply are the only packets that pass while the dump runs.
        TunDevice.send(IpPackets.icmpEcho(LOCALHOST, 1, 1));
        TunDevice.receive();
        manager.stopPacketDump();
        assertEquals(null, manager.getPacketDumpFile());

        List<String> lines = Files.readAllLines(dump.toPath());
        // The request's bytes are on the second line and the reply's on the fourth.
        assertEquals(4, lines.size());
        // 45 is IPv4 with a 20-byte header, and 0x1c = 28 is that header plus an 8-byte echo.
        assertTrue(lines.get(1).startsWith("000000 45 00 00 1c"));
        assertTrue(lines.get(1).contains(" c6 12 00 00 7f 00 00 01 08 00 "));
        // The reply swaps the two addresses and carries type 00, echo reply.
        assertTrue(lines.get(3).contains(" 7f 00 00 01 c6 12 00 00 00 00 "));
    }

    // StartVPN only asks for the service to start; creating it and handing it the start intent, as
    // the host would, is done here by hand.
    private void startVpn() {
        // VpnService.prepare gives null here: the user has already given consent.
        StartVPN.startOrPrepareVPN(context);
        Intent intent = shadowOf(context).getNextStartedService();
        service = Robolectric.buildService(ControlVpnService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The binder the dashboard's tabs call, as bound through ControlVpnManagerInterfaceConnection.
     */
    private static ControlVpnManagerInterface manager() {
        // Each call sets up a new ControlVpnManager and wraps the binder its onBind returns.
        return ControlVpnManagerInterface.Stub.asInterface(Robolectric.setupService(ControlVpnManager.class).onBind(new Intent()));
    }

    /**
     * A stand-in DNS server on 127.0.0.1:53, made the active network's DNS server.
     */
    private DatagramSocket dnsServer() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getLoopbackAddress());
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        DatagramSocket dns = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 53));
        dns.setSoTimeout(10000);
        return dns;
    }

    private String notificationTitle() {
        // Null until the app has posted a notification under id 257.
        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(257);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * The alerts in files/notifications, read as AlertsLoader reads them: "CATEGORY site" each.
     */
    private List<String> alerts() {
        List<String> result = new ArrayList<>();
        // listFiles gives null while the directory is missing, which counts as no alerts.
        File[] files = Directories.getNotificationsDir(context).listFiles();
        for (File f : files == null ? new File[0] : files) {
            // A file that fails to parse is skipped, and await reads the directory again on its
            // next poll.
            try (InputStream in = new FileInputStream(f)) {
                DeviceStatusUpdateParser parser = new DeviceStatusUpdateParser();
                parser.read(in);
                for (LocalNotification n : parser.getLocalNotifications()) {
                    result.add(n.getCategory() + " " + n.getSite());
                }
            } catch (Exception e) {
                // a file still being written
            }
        }
        return result;
    }

    /**
     * Lands a configuration in the config directory as a download does, through the project's
     * own writer.
     */
    private void writeConfiguration(long accountId, int configurationFlags, int privacyFlags,
            List<UsagePolicyDescriptor> policies, List<SitesDescriptor> sites, QuarantinePolicyDescriptor quarantine) throws Exception {
        File dir = Directories.getConfigurationDir(context);
        // A fresh test may not have the directory yet.
        dir.mkdirs();
        ConfigurationFiles files = new ConfigurationFiles(dir);
        // fixup runs only after the writer is closed, so it sees the complete file.
        File file = files.nextFile();
        try (OutputStream out = new FileOutputStream(file)) {
            ConfigurationFileWriter writer = new ConfigurationFileWriter();
            writer.open(out);
            // Positional arguments set the account id, both flag words, the policies, site lists
            // and quarantine policy; the other literals are the same for every test.
            writer.add(accountId, "Account", "user", 1L, "device", configurationFlags, privacyFlags, 0L, 0L,
                    System.currentTimeMillis(), 256, null, null, policies, sites, null, null, null, quarantine, null);
            writer.close();
        }
        files.fixup(file);
    }

    private static SitesDescriptor sites(int type, String name) {
        // One site list per call, matched by a server-name matcher generated from the name.
        return new SitesDescriptor(name, type, ALL_CONTEXTS, 0L,
                Collections.singletonList(new ServerNameMatcherFactory().generate(name)), null, null);
    }

    private static byte[] dnsQuery(int id, String name) {
        // 12-byte header, the name as labels in name.length() + 2 bytes, and 4 bytes of type and
        // class; "blocked.example" gives 12 + 17 + 4 = 33 = 18 + 15.
        ByteBuffer b = ByteBuffer.allocate(18 + name.length());
        // id, flags 0x0100 asking for recursion, one question, and zero answer, authority and
        // additional counts.
        b.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            b.put((byte) label.length()).put(bytes(label));
        }
        // A zero byte ends the name, then type A and class IN, both 1.
        return b.put((byte) 0).putShort((short) 1).putShort((short) 1).array();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static void await(BooleanSupplierWithException condition, String what) throws Exception {
        // Polls every 20 ms for up to 10 s; unlike StandInServerRule.await it does not idle the
        // main looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // Lets a condition throw checked exceptions, as the binder calls and file reads in these
    // checks can.
    private interface BooleanSupplierWithException {
        boolean getAsBoolean() throws Exception;
    }
}
