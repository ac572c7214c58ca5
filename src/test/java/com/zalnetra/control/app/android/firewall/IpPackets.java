/*
 * Builds raw IPv4 packets for ICMP echo, UDP and TCP, and parses packets back into their fields.
 * Each builder calls ip, which writes the 20-byte IP header and leaves the buffer positioned for
 * the transport header. parse reads the same layout back: it takes the ports and the TCP fields,
 * and a payload bounded by the IP total length.
 */
package com.zalnetra.control.app.android.firewall;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Builds the IPv4 packets an app on the device sends into the tunnel, from the tunnel address
 * 198.18.0.0, and reads the ones the service writes back. Checksums are left 0; the engine does
 * not check them.
 */
final class IpPackets {
    static final int ICMP = 1, TCP = 6, UDP = 17;
    static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;

    final int proto, srcPort, dstPort, seq, ack, flags;
    final byte[] src, dst, payload;

    private IpPackets(byte[] packet) {
        ByteBuffer b = ByteBuffer.wrap(packet);
        // Header length is the low nibble counted in 4-byte words, so 0x45 gives 5 * 4 = 20 bytes.
        int ipEnd = (b.get(0) & 15) * 4;
        proto = b.get(9);
        src = Arrays.copyOfRange(packet, 12, 16);
        dst = Arrays.copyOfRange(packet, 16, 20);
        srcPort = b.getShort(ipEnd) & 0xFFFF;
        dstPort = b.getShort(ipEnd + 2) & 0xFFFF;
        // TCP data starts after the data-offset nibble in 4-byte words. A SYN from tcp has offset
        // byte 96, so its data starts 6 * 4 = 24 bytes in. UDP and ICMP use a fixed 8-byte header.
        int dataStart = proto == TCP ? ipEnd + ((b.get(ipEnd + 12) >> 4) & 15) * 4 : ipEnd + 8;
        seq = proto == TCP ? b.getInt(ipEnd + 4) : 0;
        ack = proto == TCP ? b.getInt(ipEnd + 8) : 0;
        flags = proto == TCP ? b.get(ipEnd + 13) & 0x3F : 0;
        // The payload ends at the IP total length, so any bytes in the array past it are dropped.
        payload = Arrays.copyOfRange(packet, dataStart, b.getShort(2) & 0xFFFF);
    }

    static IpPackets parse(byte[] packet) {
        return new IpPackets(packet);
    }

    static byte[] udp(int srcPort, byte[] dst, int dstPort, byte[] data) {
        ByteBuffer b = ip(UDP, dst, 8 + data.length);
        b.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + data.length)).putShort((short) 0);
        return b.put(data).array();
    }

    /**
     * A segment with a 20-byte header; a SYN also carries the MSS option.
     */
    static byte[] tcp(int srcPort, byte[] dst, int dstPort, int seq, int ack, int flags, byte[] data) {
        int header = (flags & SYN) != 0 ? 24 : 20;
        ByteBuffer b = ip(TCP, dst, header + data.length);
        b.putShort((short) srcPort).putShort((short) dstPort).putInt(seq).putInt(ack);
        // header << 2 puts the word count in the top nibble: 20 gives 0x50 and 24 gives 0x60. The
        // trailing int zeroes the checksum and the urgent pointer.
        b.put((byte) (header << 2)).put((byte) flags).putShort((short) 65535).putInt(0);
        if (header == 24) {
            b.put((byte) 2).put((byte) 4).putShort((short) 1400);
        }
        return b.put(data).array();
    }

    static byte[] icmpEcho(byte[] dst, int id, int seq) {
        ByteBuffer b = ip(ICMP, dst, 8);
        return b.put((byte) 8).put((byte) 0).putShort((short) 0).putShort((short) id).putShort((short) seq).array();
    }

    private static ByteBuffer ip(int proto, byte[] dst, int length) {
        // dst must be 4 bytes, because the buffer is sized for exactly a 20-byte header plus
        // length.
        ByteBuffer b = ByteBuffer.allocate(20 + length);
        b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + length)).putInt(0);
        b.put((byte) 64).put((byte) proto).putShort((short) 0);
        return b.put(new byte[] {(byte) 198, 18, 0, 0}).put(dst);
    }
}
