package com.zalnetra.control.app.android.firewall;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

/**
 * Test stand-in for the TUN device, which Robolectric does not provide: VpnService.Builder.establish
 * hands the service one end of a connected loopback datagram pair, and the test plays the apps on
 * the device at the other end. Each datagram is one IP packet.
 */
public final class TunDevice {
    private static DatagramChannel tun;
    private static DatagramSocket apps;

    private TunDevice() {
    }

    /**
     * Opens the pair before the service starts; the returned socket is the apps' end.
     */
    public static DatagramSocket open() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tun = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        apps = new DatagramSocket(new InetSocketAddress(loopback, 0));
        apps.setSoTimeout(10000);
        tun.connect(apps.getLocalSocketAddress());
        apps.connect(tun.getLocalAddress());
        return apps;
    }

    /**
     * Closes the device's end, then wakes the service's read of it, which then fails and ends the
     * packet loop.
     */
    public static void close() throws IOException {
        tun.close();
        apps.send(new DatagramPacket(new byte[1], 1));
        apps.close();
    }

    public static void send(byte[] packet) throws IOException {
        apps.send(new DatagramPacket(packet, packet.length));
    }

    /**
     * The next packet the service writes to the device; fails after 10 s.
     */
    public static byte[] receive() throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
        apps.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    /**
     * Takes the interface settings without checking them (their String forms need an Android-only
     * address parser) and establishes the stand-in.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws ReflectiveOperationException {
            Field fd = tun.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            return new ParcelFileDescriptor((FileDescriptor) fd.get(tun));
        }
    }

    /**
     * Lets the service protect its UDP sockets, as it does its TCP ones under Robolectric.
     */
    @Implements(VpnService.class)
    public static class ShadowProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
