package com.zalnetra.control.firewall.base.dpi.tls;

import com.zalnetra.control.firewall.base.dpi.DPIStatusAllow;
import com.zalnetra.control.firewall.common.ByteRingBuffer;
import com.zalnetra.control.firewall.common.DPIStatus;
import com.zalnetra.control.firewall.common.DPIStatusBlock;
import com.zalnetra.control.firewall.common.SitesDescriptor;
import com.zalnetra.control.firewall.common.TLSSecurity;

import java.nio.ByteBuffer;

/**
 * Performs the following inspection:
 * <ul>
 *   <li>The TLS version to match {@code TLSSecurity}.</li>
 *   <li>The cipher suite to match {@code TLSSecurity}.</li>
 *   <li>If compression is used while {@code TLSSecurity} disables it.</li>
 *   <li>Checks if an Encrypted Client Hello is sent.</li>
 *   <li>If the server certificate matches the given certificate verification rules.</li>
 * </ul>
 */
public final class TLSInspector {
    /**
     * The {@code TLSSecurity} to process all bytes with.
     */
    TLSSecurity tlsSecurity = TLSSecurity.ALL_ALLOWED;

    private final ClientHandshakeInspector clientInspector = new ClientHandshakeInspector();
    private final ServerHandshakeInspector serverInspector = new ServerHandshakeInspector();

    /**
     * Reset needs to be called for every new flow received and TLS {@code tlsSecurity} recheck is needed.
     *
     * @param tlsSecurity the tlsSecurity to apply for this TLS inspection
     */
    public void reset(final TLSSecurity tlsSecurity) {
        this.tlsSecurity = tlsSecurity;
        clientInspector.reset();
        serverInspector.reset();
    }

    /**
     * Process client data bytes
     *
     * @param buffer the buffer to processOutbound
     */
    public void processOutbound(final ByteBuffer buffer) {
        clientInspector.process(buffer);
    }

    /**
     * Process server data bytes
     *
     * @param buffer the buffer to processInbound
     */
    public void processInbound(final ByteBuffer buffer) {
        serverInspector.process(buffer);
    }

    /**
     * An aggregated TLS status report of this inspection.
     *
     * @return a {@code DPIStatusAllow} if it either in an invalid state or done aka {@code DPIStatusAllow#DONE_INVALID}, or {@code DPIStatusAllow#DONE_VALID}
     * A {@code DPIStatusBlock} if not allowed to transmit or Null if inspection has not decided yet.
     */
    public DPIStatus getStatus() {
        final DPIStatus clientStatus = clientInspector.getStatus();
        final DPIStatus serverStatus = serverInspector.getStatus();
        if (clientStatus == DPIStatusAllow.DONE_INVALID || serverStatus == DPIStatusAllow.DONE_INVALID) {
            return DPIStatusAllow.DONE_INVALID;
        }

        if (clientStatus instanceof DPIStatusBlock) {
            return clientStatus;
        }
        if (serverStatus instanceof DPIStatusBlock) {
            return serverStatus;
        }

        if (this.tlsSecurity != null && serverInspector.hadServerHello) {
            // TLS version & Cipher suite & compressing
            if (!this.tlsSecurity.isTLSVersionAllowed(serverInspector.tlsVersion)) {
                return new DPIStatusBlock(DPIStatusBlock.Type.TLS_VERSION, serverInspector.tlsVersion);
            }
            if (!this.tlsSecurity.isCipherSuiteAllowed(serverInspector.cipherSuite)) {
                return new DPIStatusBlock(DPIStatusBlock.Type.CIPHER_SUITE, serverInspector.cipherSuite);
            }
            if (this.tlsSecurity.isCompressionDisabled() && serverInspector.compressionMethod != 0) {
                return new DPIStatusBlock(DPIStatusBlock.Type.COMPRESSION_METHOD, serverInspector.compressionMethod);
            }
        }

        return clientStatus != null && serverStatus != null
                ? DPIStatusAllow.DONE_VALID
                : null;
    }

    /**
     * The name of the server.
     * Taken from the SNI of {@code clientInspector} or else from the
     * {@code serverInspector}'s certificate name.
     *
     * @return a {@code ByteRingBuffer} if found or null if there is no name or the flow has not been to TLS inspected yet
     */
    public ByteRingBuffer getNameRingBuffer() {
        final ByteRingBuffer sni = clientInspector.getSNIRingBuffer();
        return sni == null ? serverInspector.getNameRingBuffer() : sni;
    }

    /**
     * The TLS protocol version for this flow, as sent by the server.
     *
     * @return The TLS protocol version (for example 0x0303 for TLS 1.2 and 0x0304 for TLS 1.3).
     */
    public int getTLSVersion() {
        return this.serverInspector.tlsVersion;
    }

    /**
     * The cipher-suite for this flow, as chosen by the server.
     *
     * @return The cipher-suite identifier.
     */
    public int getCipherSuite() {
        return this.serverInspector.cipherSuite;
    }

    /**
     * Checks if this handshake has a Encrypted Client Hello (TLS 1.3) sent by the client.
     *
     * @return {@code true} if an Encrypted Client Hello was detected or {@code false} if not detected
     */
    public boolean hasEncryptedClientHello() {
        return this.clientInspector.hadEncryptedClientHello();
    }

    /**
     * Check's if {@code descriptorElements} match any of the site/server certificate descriptors.
     *
     * @param descriptorElements an array of certificate verification rules
     * @return a {@code DPIStatusBlock} if not allowed. {@code null} if they are allowed
     */
    public DPIStatusBlock test(final SitesDescriptor.TLSVerificationRule[] descriptorElements) {
        return this.serverInspector.test(descriptorElements);
    }
}
