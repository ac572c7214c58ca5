/*
 * Builds UDP packets headed up toward the TUN side and hands them to osSupport.processTUNUp.
 * Ordinary payloads are copied into one shared 65584-byte buffer. NXDOMAIN replies are encoded
 * straight into that buffer after its first 48 bytes. The zero-copy path works on the caller's own
 * buffer instead. Every use of the shared buffer locks on it, so concurrent senders cannot
 * interleave.
 */
package com.zalnetra.control.firewall.base;

import com.zalnetra.control.firewall.base.dpi.dns.DNSMessageParser;
import com.zalnetra.control.firewall.base.dpi.dns.DNSQuestion;
import com.zalnetra.control.firewall.common.SocketId;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class UDPWANContext {
    private final OSSupport osSupport;
    // 65536 bytes of payload plus 48 bytes reserved for the IP/UDP headers
    private final ByteBuffer packet = ByteBuffer.wrap(new byte[65584]);

    protected UDPWANContext(final OSSupport osSupport) {
        this.osSupport = osSupport;
    }

    void sendUDPUp(final SocketId socketId, final ByteBuffer bb) throws IOException {
        // Payloads of 65536 bytes or more are dropped silently; 65535 still passes and fits in the
        // buffer after the 48 reserved bytes.
        if (bb.remaining() >= 65536)
            return;

        // The lock serialises all writers of the shared packet buffer, including both NXDOMAIN
        // methods.
        synchronized (packet) {
            IPTCPUDPEncoder.udp(packet, socketId, bb);
            osSupport.processTUNUp(packet);
        }
    }

    //TODO ZERO_COPY берет чужой байт буфер для проксирования
    void sendUDPUpZeroCopy(final SocketId socketId, final ByteBuffer bb) throws IOException {
        if (bb.remaining() >= 65536)
            return;

        // Works on bb itself rather than the shared buffer, so no lock is taken here.
        IPTCPUDPEncoder.udpZeroCopy(socketId, bb);
        osSupport.processTUNUp(bb);
    }

    void sendUDPDNSNxDomainUp(final SocketId socketId, final int id, final int maskedTTL, final DNSQuestion dnsQuestion, final ByteBuffer bb) throws IOException {
        synchronized (packet) {
            ((Buffer) packet).clear();
            ((Buffer) packet).position(48);
            // The reply is encoded from offset 48 onward. Afterwards limit marks its end and
            // position returns to 48, so remaining() equals the reply length: for example, 120
            // bytes written gives position 168, then remaining 120.
            DNSMessageParser.encodeNxDomain(id, maskedTTL, dnsQuestion, bb, packet);
            ((Buffer) packet).limit(packet.position());
            ((Buffer) packet).position(48);
            if (packet.remaining() >= 65536)
                return;

            IPTCPUDPEncoder.udpZeroCopy(socketId, packet);
            osSupport.processTUNUp(packet);
        }
    }
    void sendUDPDNSNxDomainUp(final SocketId socketId, final int id, final int maskedTTL,
                              final ServerNameDecoder decoder, final int queryTypeIndex, final int queryEnd) throws IOException {
        synchronized (packet) {
            ((Buffer) packet).clear();
            ((Buffer) packet).position(48);
            // Same layout as the other overload, but the question comes through decoder,
            // queryTypeIndex and queryEnd instead of a DNSQuestion and source buffer.
            DNSMessageParser.encodeNxDomain(id, maskedTTL, decoder, queryTypeIndex, queryEnd, packet);
            ((Buffer) packet).limit(packet.position());
            ((Buffer) packet).position(48);
            if (packet.remaining() >= 65536)
                return;

            IPTCPUDPEncoder.udpZeroCopy(socketId, packet);
            osSupport.processTUNUp(packet);
        }
    }
 }
