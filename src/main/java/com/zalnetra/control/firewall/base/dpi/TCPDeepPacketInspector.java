package com.zalnetra.control.firewall.base.dpi;

import com.zalnetra.control.firewall.base.dpi.http.HTTPInspector;
import com.zalnetra.control.firewall.base.dpi.tls.TLSInspector;
import com.zalnetra.control.firewall.common.ByteRingBuffer;
import com.zalnetra.control.firewall.common.DPIStatus;
import com.zalnetra.control.firewall.common.DPIStatusBlock;
import com.zalnetra.control.firewall.common.SitesDescriptor;
import com.zalnetra.control.firewall.common.SocketId;
import com.zalnetra.control.firewall.common.TLSSecurity;
import com.zalnetra.control.firewall.common.id.ServerIdEncoder;
import com.zalnetra.control.firewall.common.id.ServerIdFlags;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Runs HTTP and TLS inspection over the same stream bytes and reports a verdict once either
 * succeeds or both give up.
 */
public final class TCPDeepPacketInspector extends DeepPacketInspector {
	// Number of inspectors that must give up before DPI is considered done
	private static final int INSPECTOR_COUNT = 2;
	
	// Inspectors
	private final TLSInspector tls = new TLSInspector();
	private final HTTPInspector http = new HTTPInspector();
	
	// Results
	private boolean isTLS;
		
	/**
	 * Clears both inspectors and the TLS flag so the instance can inspect another stream.
	 */
	public void reset(TLSSecurity tlsSecurity) {
		tls.reset(tlsSecurity);
		http.reset();
		isTLS = false;
	}
	
	/**
	 * Process outbound TCP stream buffer looking for TLS records and HTTP
	 * requests. Returns null while the outcome is not yet determined.
	 */
	public DPIStatus processOutbound(ByteBuffer buffer) {
		// Each inspector reads from pos0, so the position is restored before TLS and again before
		// returning, leaving the caller's buffer untouched.
		int pos0 = buffer.position();
		int done = 0;
		
		http.process(buffer);

		((Buffer) buffer).position(pos0);		
		tls.processOutbound(buffer);
		
		((Buffer) buffer).position(pos0);		
		DPIStatus tlsStatus = tls.getStatus();
		if (tlsStatus != null) {
			done++;
			// A valid TLS verdict takes precedence over HTTP.
			if (tlsStatus.isValid()) {
				isTLS = true;
				return tlsStatus;
			}
		}

		if (http.isDone()) {
			if (http.isHTTP()) {
				return DPIStatusAllow.DONE_VALID;
			}
			done++;
		}
		
		// DONE_INVALID only when both inspectors gave up; otherwise undetermined.
		return (done == INSPECTOR_COUNT ? DPIStatusAllow.DONE_INVALID :
			null);
	}
	
	/**
	 * Process inbound TCP stream buffer looking for TLS records. Returns null
	 * while the outcome is not yet determined.
	 */
	public DPIStatus processInbound(ByteBuffer buffer) {
		int pos0 = buffer.position();
		int done = 0;

		// Only TLS sees inbound data; the HTTP result comes from earlier outbound calls.
		tls.processInbound(buffer);

		((Buffer) buffer).position(pos0);		
		DPIStatus tlsStatus = tls.getStatus();
		if (tlsStatus != null) {
			done++;
			if (tlsStatus.isValid()) {
				isTLS = true;
				return tlsStatus;
			}
		}
		if (http.isDone()) {
			if (http.isHTTP()) {
				return DPIStatusAllow.DONE_VALID;
			}
			done++;
		}

		return (done == INSPECTOR_COUNT ? DPIStatusAllow.DONE_INVALID :
			null);
	}
	
	@Override
	public void encodeServerId(ServerIdEncoder idEncoder, SocketId socketAddress) {
		if (isTLS) {
			ByteRingBuffer ring = tls.getNameRingBuffer(); 
			idEncoder.encodeTLS(socketAddress, tls.getTLSVersion(),
				tls.getCipherSuite(), tls.hasEncryptedClientHello(), ring);
		} else {
			boolean wellknown = true;
			// The authority is preferred over Host; with neither, the generic
			// PROTO_TCP_UNSPECIFIED encoding is used.
			if (http.isDone() && http.isHTTP()) {
				ByteRingBuffer authority = (http.hasAuthority() ? 
					http.getAuthorityRingBuffer() : http.hasHost() ?
						http.getHostRingBuffer() : null);
				if (authority != null) {
					idEncoder.encodeHTTP(http.isConnect() ?
						ServerIdFlags.PROTO_HTTP_PROXY : ServerIdFlags.PROTO_HTTP,
					socketAddress, authority);
					wellknown = false;
				}
			}
			if (wellknown) {
				idEncoder.encode(ServerIdFlags.PROTO_TCP_UNSPECIFIED, socketAddress, null);
			}
		}
	}

	public boolean isTLS() {
		return isTLS;
	}
	
	public DPIStatusBlock checkTLS(SitesDescriptor.TLSVerificationRule rules[]) {
		// Null when the stream is not TLS or no rules are given.
		return (isTLS && rules != null) ? tls.test(rules) : null; 
	}

}
